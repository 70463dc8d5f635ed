/*
 * Posts the Param as JSON to TEAM_INFO; on status "0000" it rebuilds the activity's showList from
 * the ryxx array and refreshes the t_i_list adapter, while other statuses do nothing.
 */
package com.meltavan.zhly.exitroom

import android.widget.BaseAdapter
import android.widget.ListView
import com.meltavan.tool.http.Submit
import com.meltavan.zhly.Param
import com.meltavan.zhly.R
import com.meltavan.zhly.TEAM_INFO
import com.meltavan.zhly.toParamString

class TeamInfoActivityGetTeamInfoClosure(
    val activity: TeamInfoActivity,
    val param: Param
) : (Submit) -> Unit {
    override fun invoke(submit: Submit) {
        submit.url = TEAM_INFO
        submit.jsonParam = toParamString(param)
        submit.success { result ->
            if (result["status"] as String == "0000") {
                // Cleared first so a reload replaces the rows rather than appending to them.
                activity.showList.clear()
                val list = result["ryxx"] as ArrayList<Map<*, *>>
                // toString gives "null" for a missing key, and only an sfjn of exactly "1" yields
                // true.
                list.forEach { map ->
                    val roomInfo = ExitRoomAdapter.RoomInfo(
                        map["fjbm"].toString(),
                        map["xm"].toString(),
                        map["rzsj"].toString(),
                        map["ddlsh"].toString(),
                        map["sfjn"].toString() == "1",
                        map["zjhm"].toString()
                    )
                    activity.showList.add(roomInfo)
                }
                //刷新
                val adapter = activity.findViewById<ListView>(R.id.t_i_list).adapter as BaseAdapter
                // Called once, after all rows are added.
                adapter.notifyDataSetChanged()
            }
        }
    }
}
