/*
 * Configures a Submit that loads team records from EXIT_ROOM_NUMBERS_TEAM. On a "0000" status it
 * replaces activity.showList with one RoomInfo per tdxx entry, then redraws the e_r_list adapter.
 */
package com.meltavan.zhly.exitroom

import android.widget.BaseAdapter
import android.widget.ListView
import com.meltavan.tool.http.Submit
import com.meltavan.zhly.EXIT_ROOM_NUMBERS_TEAM
import com.meltavan.zhly.Param
import com.meltavan.zhly.R
import com.meltavan.zhly.toParamString

class ExitRoomActivityGetTeamClosure(
    val activity: ExitRoomActivity,
    val param: Param
): (Submit) -> Unit{
    override fun invoke(submit: Submit) {
        submit.url = EXIT_ROOM_NUMBERS_TEAM
        submit.jsonParam = toParamString(param)
        submit.success { response ->
            if ((response["status"] as String) == "0000") {
                activity.showList.clear()
                for (room in response["tdxx"] as ArrayList<Map<String, Any>>) {
                    // Team rows reuse RoomInfo. The first value is the tdrs count with "人"
                    // appended, so 3 becomes "3人". The boolean is always false, and the last value
                    // is an empty string.
                    activity.showList.add(
                        ExitRoomAdapter.RoomInfo(
                            room["tdrs"].toString() + "人",
                            room["tdmc"].toString(),
                            room["rzsj"].toString(),
                            room["tdid"].toString(),
                            false,
                            ""
                        )
                    )
                }
                (activity.findViewById<ListView>(R.id.e_r_list).adapter as BaseAdapter).notifyDataSetChanged()
            }
        }
    }
}
