/*
 * Sets up a Submit that loads room types from GET_ROOM_TYPE using pa. When the status is "0000",
 * it appends the fjlx of each lxxx entry to outer.roomTypeList and refreshes the room-type
 * spinner's adapter. Other statuses are ignored, and no fail handler is set.
 */
package com.meltavan.zhly.teamstay

import android.view.View
import android.widget.BaseAdapter
import android.widget.Spinner
import com.meltavan.tool.http.Submit
import com.meltavan.tool.http.SuccessData
import com.meltavan.zhly.GET_ROOM_TYPE
import com.meltavan.zhly.Param
import com.meltavan.zhly.R
import com.meltavan.zhly.toParamString

/**
 * 页面：TeamStayActivity
 * 方法：initNav（获取房间类型）
 */
internal class TeamStayActivityInitNavClosure(
    val outer: TeamStayActivity,
    val pa: Param
) : Function1<Submit, Unit> {
    override fun invoke(submit: Submit) {
        submit.run {
            url = GET_ROOM_TYPE
            jsonParam = pa.toParamString()
            success { data: SuccessData ->
                data.run {
                    val status = get("status") as String
                    when(status) {
                        "0000" -> {
                            // Each entry must be a Map, or the cast throws. A missing fjlx becomes
                            // the text "null", because Kotlin's toString on null returns that.
                            for (item in get("lxxx") as ArrayList<*>) {
                                val m = item as Map<*, *>
                                // Entries are appended to whatever the list already holds.
                                outer.roomTypeList.add(
                                    m["fjlx"].toString()
                                )
                            }
                            // The spinner's adapter is cast to BaseAdapter, and
                            // notifyDataSetChanged makes the spinner redraw from its data.
                            val roomInclude = outer.findViewById<View>(R.id.t_s_nav_room_include)
                            val spinner = roomInclude.findViewById<Spinner>(R.id.nav_room_type_sp)
                            (spinner.adapter as BaseAdapter)
                                .notifyDataSetChanged()
                        }
                        else -> {}
                    }
                }
            }
        }
    }
}
