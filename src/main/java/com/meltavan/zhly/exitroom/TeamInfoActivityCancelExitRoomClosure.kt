/*
 * Submit callback that posts the Param as JSON to CANCEL_EXIT_ROOM; on status "0000" it dismisses
 * the dialog, empties the activity's exitRoomList and reloads team info, otherwise it toasts the
 * server's message.
 */
package com.meltavan.zhly.exitroom

import androidx.appcompat.app.AlertDialog
import com.meltavan.tool.http.Submit
import com.meltavan.tool.toast
import com.meltavan.zhly.CANCEL_EXIT_ROOM
import com.meltavan.zhly.Param
import com.meltavan.zhly.toParamString

class TeamInfoActivityCancelExitRoomClosure(
    val activity: TeamInfoActivity,
    val param: Param,
    val dialog: AlertDialog?
) : (Submit) -> Unit {
    override fun invoke(submit: Submit) {
        submit.url = CANCEL_EXIT_ROOM
        submit.jsonParam = toParamString(param)
        submit.success { result ->
            if (result["status"] as String == "0000") {
                // The safe call skips dismissal when no dialog was passed.
                dialog?.dismiss()
                activity.exitRoomList.clear()
                activity.getTeamInfo()
            } else
                toast(result["message"] as String, activity)
        }
    }
}
