/*
 * Configures a Submit that cancels a room exit, using the URL CANCEL_EXIT_ROOM and a JSON body
 * built from param, then registers success and fail handlers. On a "0000" status the success
 * handler closes successDialog if there is one, shows the cancel result, reloads a list through
 * activity.getSingle, clears activity.exitRoomList, disables the enter button and calls
 * activity.exchangeMode. Any non-empty message is toasted whatever the status, and loadingDialog
 * is dismissed on both success and failure.
 */
package com.meltavan.zhly.exitroom

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.meltavan.tool.ani.LoadingDialog
import com.meltavan.tool.http.Submit
import com.meltavan.tool.toast
import com.meltavan.zhly.CANCEL_EXIT_ROOM
import com.meltavan.zhly.Param
import com.meltavan.zhly.R
import com.meltavan.zhly.toParamString

class ExitRoomActivityCancelExitRoomClosure(
    val activity: ExitRoomActivity,
    val param: Param,
    val successDialog: AlertDialog?,
    val list: ArrayList<ExitRoomActivity.ExitOrder>,
    val form: ExitRoomAdapter.RoomInfo,
    val loadingDialog: LoadingDialog?
): (Submit) -> Unit {
    override fun invoke(submit: Submit) {
        submit.url = CANCEL_EXIT_ROOM
        submit.jsonParam = toParamString(param)
        submit.success { response ->
            if ((response["status"] as String) == "0000") {
                if (successDialog != null) {
                    successDialog.dismiss()
                }
                // With exactly one exit order the cancel view gets form's stay name, time and room
                // number; any other count, zero included, passes three empty strings.
                if (list.size == 1) {
                    activity.showCancelExitRoom(
                        form.stayName,
                        form.stayTime,
                        form.roomNumber
                    )
                } else {
                    activity.showCancelExitRoom("", "", "")
                }
                // Whether successDialog was supplied picks the list to reload: null reloads
                // e_r_out_list, otherwise e_r_list, both with the activity's current exitState.
                if (successDialog == null) {
                    activity.getSingle(
                        activity.findViewById(R.id.e_r_out_list),
                        activity.exitState
                    )
                } else {
                    activity.getSingle(
                        activity.findViewById(R.id.e_r_list),
                        activity.exitState
                    )
                }
                //状态变换清空退房人数
                activity.exitRoomList.clear()
                // The button is disabled and given the transparent background together, so its
                // state and look match after the selection is cleared.
                activity.findViewById<TextView>(R.id.e_r_enter).isEnabled = false
                activity.findViewById<TextView>(R.id.e_r_enter).background = activity.resources.getDrawable(
                    R.drawable.transparent_main_raid
                )
                activity.exchangeMode()
            }
            if ((response["message"] as String) != "") {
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
