/*
 * Sets up a Submit to send the given params as JSON to the room-number endpoint and handles the
 * reply. On success it rebuilds the activity's roomList and roomIdList together, so index i in
 * each describes the same room, then refreshes the room grid.
 */
package com.meltavan.zhly.nocard

import android.view.View
import android.widget.BaseAdapter
import android.widget.GridView
import com.meltavan.tool.http.Submit
import com.meltavan.zhly.GET_ROOM_NUMBERS
import com.meltavan.zhly.Param
import com.meltavan.zhly.R
import com.meltavan.zhly.toParamString

class NoCardStayActivityScanRoomNumberClosure(
    private val activity: NoCardStayActivity,
    private val pa: Param) : (Submit) -> Unit {
    override fun invoke(submit: Submit) {
        submit.url = GET_ROOM_NUMBERS

        submit.jsonParam = pa.toParamString()

        submit.success { data ->
            val status = data["status"] as String?

            if (status == "0000") {
                // Only status "0000" gets here; any other status leaves the old lists and grid
                // unchanged.
                activity.roomIdList.clear()
                activity.roomList.clear()
                val list = data["rooms"] as ArrayList<Map<String, String>>
                for (item in list) {
                    activity.roomList.add("${item["fjbm"]}")
                    activity.roomIdList.add("${item["roomid"]}")
                }
                val layView = activity.findViewById<View>(R.id.n_c_nav_room_include)
                val roomGridView = layView.findViewById<GridView>(R.id.nav_room_grid)
                // The cast requires the grid's adapter to be a BaseAdapter; notifying it redraws
                // the grid from the refilled lists.
                val adapt = roomGridView.adapter as BaseAdapter
                adapt.notifyDataSetChanged()
            }
        }
    }
}
