package com.meltavan.zhly.RoomStatus

//在住旅客
class RzxxBean {
    var xm = ""
    var ddlsh = ""
    var sfjn = ""
    var roomid = ""
}
