/*
 * Configures a Submit for an exit-room request whose URL is read from useRef when invoke runs,
 * with a body from param. A "0000" status shows the success view, then reloads the team list when
 * activity.isTeam is set, or else the e_r_list single list. Other statuses toast the server
 * message, and loadingDialog is dismissed on success and failure alike.
 */
package com.meltavan.zhly.exitroom

import com.meltavan.tool.ani.LoadingDialog
import com.meltavan.tool.http.Submit
import com.meltavan.tool.toast
import com.meltavan.zhly.Param
import com.meltavan.zhly.R
import com.meltavan.zhly.toParamString
import java.util.concurrent.atomic.AtomicReference

class ExitRoomActivityExitRoomClosure(
    val activity: ExitRoomActivity,
    val useRef: AtomicReference<String?>,
    val param: Param,
    val loadingDialog: LoadingDialog?
): (Submit) -> Unit {
    override fun invoke(submit: Submit) {
        submit.url = useRef.get() as String
        submit.jsonParam = toParamString(param)
        submit.success { response ->
            if ((response["status"] as String) == "0000") {
                activity.showExitSuccess()
                if(activity.isTeam) {
                    activity.getTeam()
                }else{
                    activity.getSingle(activity.findViewById(R.id.e_r_list), activity.exitState)
                }
            } else {
                toast(response["message"] as String, activity)
            }
            if (loadingDialog != null) {
                loadingDialog.dismiss()
            }
        }
        submit.fail {
            if(loadingDialog != null){
                loadingDialog.dismiss()
            }
        }
    }
}
