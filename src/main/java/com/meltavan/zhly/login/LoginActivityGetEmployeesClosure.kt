/*
 * Builds a Submit request that posts the given Param to ALL_PHOTO and acts on the reply for
 * LoginActivity. On status "0000" it refills the shared cyryzps list with the zpxx value of each
 * piclist entry and stores updatetime. It then sends the user to the add-face dialog if there are
 * no photos, to the main screen on first run, or to face login otherwise. Both the failure path
 * and the end of the success path dismiss the optional loading dialog.
 */
package com.meltavan.zhly.login

import com.meltavan.tool.ani.LoadingDialog
import com.meltavan.tool.cache.HAS_FACE
import com.meltavan.tool.cache.HAS_INIT_APP
import com.meltavan.tool.cache.loadSPBoolean
import com.meltavan.tool.cache.saveSPBoolean
import com.meltavan.tool.http.Submit
import com.meltavan.tool.http.SuccessData
import com.meltavan.tool.toast
import com.meltavan.zhly.ALL_PHOTO
import com.meltavan.zhly.Param
import com.meltavan.zhly.camera2.FaceLoginActivity
import com.meltavan.zhly.camera2.cyryzps
import com.meltavan.zhly.camera2.updatetime
import com.meltavan.zhly.toParamString

internal class LoginActivityGetEmployeesClosure(
    val activity: LoginActivity,
    val pa: Param,
    val subLog: LoadingDialog?
) : (Submit) -> Unit {
    override fun invoke(submit: Submit) {
        submit.url = ALL_PHOTO
        submit.jsonParam = toParamString(pa)
        submit.success(fun(it: SuccessData) {
            // Any other status shows the server message and returns early, so cyryzps, updatetime
            // and HAS_INIT_APP are left unchanged.
            if (it.get("status") as String == "0000") {
                // The list is cleared first so that it holds only this reply's photos. An empty
                // piclist therefore leads to the add-face branch below.
                cyryzps.clear()
                val piclist = it.get("piclist") as ArrayList<Map<String, Any?>>
                for (map in piclist) {
                    cyryzps.add(map["zpxx"].toString())
                }
                updatetime = it.get("updatetime") as String
            } else {
                toast(it.get("message") as String, activity)
                subLog?.dismiss()
                return
            }
            if (cyryzps.size == 0) {
                // If the activity is already destroyed, both the dialog and the HAS_FACE=false
                // write are skipped.
                if (!activity.isDestroyed) {
                    activity.showAddFaceDialog()
                    saveSPBoolean(false, activity, HAS_FACE)
                }
            } else {
                if (!loadSPBoolean(HAS_INIT_APP, activity)) {
                    activity.LoginSuccessToMain()
                } else {
                    activity.toFaceLogin(FaceLoginActivity.ONEBYANY)
                }
            }
            // This runs after routing, so a first-run reply with photos still goes to the main
            // screen rather than to face login.
            if (!loadSPBoolean(HAS_INIT_APP, activity)) {
                saveSPBoolean(true, activity, HAS_INIT_APP)
            }
            subLog?.dismiss()
        })
        submit.fail {
            toast("网络错误", activity)
            subLog?.dismiss()
        }
    }
}
