package com.meltavan.zhly.RoomStatus

var rzxxBeanList: ArrayList<RzxxBean> = ArrayList()
