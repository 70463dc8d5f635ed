/*
 * Posts the Param as JSON to EXIT_ROOM_SINGLE; status "0000" makes the activity show exit success,
 * and any other status toasts the server's message.
 */
package com.meltavan.zhly.exitroom

import com.meltavan.tool.http.Submit
import com.meltavan.tool.toast
import com.meltavan.zhly.EXIT_ROOM_SINGLE
import com.meltavan.zhly.Param
import com.meltavan.zhly.toParamString

class TeamInfoActivityExitRoomClosure(
    val activity: TeamInfoActivity,
    val param: Param
) : (Submit) -> Unit {
    override fun invoke(submit: Submit) {
        submit.url = EXIT_ROOM_SINGLE
        submit.jsonParam = toParamString(param)
        // Only the success callback is set here; no failure handler is registered.
        submit.success { result ->
            if (result["status"] as String == "0000")
                activity.showExitSuccess()
            else
                toast(result["message"] as String, activity)
        }
    }
}
