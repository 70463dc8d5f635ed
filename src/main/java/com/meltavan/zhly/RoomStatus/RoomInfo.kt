/*
 * Holds a room record and the shared guest list read by GuestInfoActivity.
 */
package com.meltavan.zhly.RoomStatus

data class RoomInfo(var xczp: String,var dbjg: String,var dbxsd: String,var index: Int = -1)

var rzxxBeanList: ArrayList<RzxxBean> = ArrayList()
