package com.meltavan.zhly.RoomStatus

//房态：房间及其在住旅客
class RoomStatusBean {
    var roomid = ""
    var fjbm = ""
    var fjlx = ""
    var fjzt = ""
    var rzrs = ""
    var rxzz = ArrayList<RzxxBean>()
}
