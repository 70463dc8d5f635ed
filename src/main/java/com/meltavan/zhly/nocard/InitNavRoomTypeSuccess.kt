/*
 * On a "0000" status, appends each entry's "fjlx" value from the "lxxx" list to the activity's
 * room type list, then tells the room type spinner's adapter to redraw.
 */
package com.meltavan.zhly.nocard

import android.view.View
import android.widget.BaseAdapter
import android.widget.Spinner

import com.meltavan.tool.http.SuccessData
import com.meltavan.zhly.R

/** 获取房间类型成功后刷新下拉框
 */
class InitNavRoomTypeSuccess(private val request: NoCardStayActivityInitNavClosure) : (SuccessData) -> Unit {
    override fun invoke(it: SuccessData) {
        // Any other status leaves the list and the spinner unchanged.
        if (it["status"] as String == "0000") {
            (it["lxxx"] as ArrayList<Map<Any?, Any?>>).forEach { m ->
                request.activity.roomTypeList.add(m["fjlx"].toString())
            }
            val navRoom = request.activity.findViewById<View>(R.id.n_c_nav_room_include)
            (navRoom.findViewById<Spinner>(R.id.nav_room_type_sp).adapter as BaseAdapter).notifyDataSetChanged()
        }
    }
}
