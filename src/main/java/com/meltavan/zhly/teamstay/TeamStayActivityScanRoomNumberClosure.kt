/*
 * Builds the room-number request for TeamStayActivity, sending the given Param as a JSON string.
 * On a success reply with status "0000", it rebuilds the activity's roomList and roomIdList from
 * the "rooms" entries and tells the room grid's adapter to redraw. Any other status is silently
 * ignored, and no fail handler is set.
 */
package com.meltavan.zhly.teamstay

import android.view.View
import android.widget.BaseAdapter
import android.widget.GridView
import com.meltavan.tool.http.Submit
import com.meltavan.tool.http.SuccessData
import com.meltavan.zhly.GET_ROOM_NUMBERS
import com.meltavan.zhly.Param
import com.meltavan.zhly.R
import com.meltavan.zhly.toParamString

/**
 * 页面：TeamStayActivity
 * 方法：scanRoomNumber
 */
internal class TeamStayActivityScanRoomNumberClosure(
    val outer: TeamStayActivity,
    val pa: Param
) : Function1<Submit, Unit> {
    override fun invoke(submit: Submit) {
        submit.run {
            url = GET_ROOM_NUMBERS
            jsonParam = pa.toParamString()
            success { data: SuccessData ->
                data.run {
                    val status = get("status") as String
                    when(status) {
                        "0000" -> {
                            // Both lists are cleared and then filled in the same loop, so index i
                            // in roomList (fjbm) matches index i in roomIdList (roomid). Appends
                            // must stay paired.
                            outer.roomIdList.clear()
                            outer.roomList.clear()
                            // "rooms" must be an ArrayList of maps, or the casts throw. A missing
                            // key yields null, which toString turns into the text "null".
                            for (item in get("rooms") as ArrayList<*>) {
                                val m = item as Map<*, *>
                                outer.roomList.add(
                                    m["fjbm"].toString()
                                )
                                outer.roomIdList.add(
                                    m["roomid"].toString()
                                )
                            }
                            // The grid is reached through the include layout, and its adapter must
                            // be a BaseAdapter for the refresh cast to succeed.
                            val roomInclude = outer.findViewById<View>(R.id.t_s_nav_room_include)
                            val roomGrid = roomInclude.findViewById<GridView>(R.id.nav_room_grid)
                            (roomGrid.adapter as BaseAdapter).notifyDataSetChanged()
                        }
                        else -> {}
                    }
                }
            }
        }
    }
}
