/*
 * Configures a Submit that loads room records from EXIT_ROOM_NUMBERS into one of the activity's
 * two lists. On a "0000" status, each entry of the response's lkxx array becomes a RoomInfo, and
 * the adapter of the given listView is then told to redraw. loadDialog, if present, is dismissed
 * on success and failure alike.
 */
package com.meltavan.zhly.exitroom

import android.app.Dialog
import android.widget.BaseAdapter
import android.widget.ListView
import com.meltavan.tool.http.Submit
import com.meltavan.zhly.EXIT_ROOM_NUMBERS
import com.meltavan.zhly.Param
import com.meltavan.zhly.toParamString

class ExitRoomActivityGetSingleClosure(
    val activity: ExitRoomActivity,
    val param: Param,
    val exitState: String,
    val listView: ListView,
    val loadDialog: Dialog?
): (Submit) -> Unit { //exitState 0: 在住 1: 离店
    override fun invoke(submit: Submit){
        submit.url = EXIT_ROOM_NUMBERS
        submit.jsonParam = toParamString(param)
        submit.success { response ->
            if ((response["status"] as String) == "0000") {
                // Only the exact string "0" fills showList. For example, "1" or any other value
                // fills outList.
                if (exitState == "0") {
                    // Clearing first makes each successful response replace the earlier contents
                    // instead of appending to them, and an empty lkxx leaves the list empty.
                    activity.showList.clear()
                    // Values are turned into text with toString, so a missing key becomes the text
                    // "null". The boolean is true only when sfjn reads "1".
                    for (room in response["lkxx"] as ArrayList<Map<String, Any>>) {
                        activity.showList.add(
                            ExitRoomAdapter.RoomInfo(
                                room["fjbm"].toString(),
                                room["xm"].toString(),
                                room["rzsj"].toString(),
                                room["ddlsh"].toString(),
                                room["sfjn"].toString() == "1",
                                room["zjhm"].toString(),
                                room["zjlx"].toString()
                            )
                        )
                    }
                } else {
                    activity.outList.clear()
                    for (room in response["lkxx"] as ArrayList<Map<String, Any>>) {
                        activity.outList.add(
                            ExitRoomAdapter.RoomInfo(
                                room["fjbm"].toString(),
                                room["xm"].toString(),
                                room["rzsj"].toString(),
                                room["ddlsh"].toString(),
                                room["sfjn"].toString() == "1",
                                room["zjhm"].toString(),
                                room["zjlx"].toString()
                            )
                        )
                    }
                }
                (listView.adapter as BaseAdapter).notifyDataSetChanged()
            }
            if(loadDialog != null) {
                loadDialog.dismiss()
            }
        }
        submit.fail {
            if(loadDialog != null) {
                loadDialog.dismiss()
            }
        }
    }
}
