/*
 * Builds a Submit request that posts Param to UP_APP and compares the returned bbh with the
 * installed version name. If they differ, it shows the update prompt with url and the sfqz flag
 * and reports download progress to upPro. If they match, it continues to face login.
 */
package com.meltavan.zhly.login

import com.meltavan.tool.http.Submit
import com.meltavan.tool.system.getVersionName
import com.meltavan.zhly.Param
import com.meltavan.zhly.UP_APP
import com.meltavan.zhly.toParamString

internal class LoginActivityUpAppClosure(val activity: LoginActivity, val pa: Param) : (Submit) -> Unit {
    override fun invoke(submit: Submit) {
        submit.url = UP_APP
        submit.jsonParam = toParamString(pa)
        submit.success {
            // A status other than "0000" neither shows the prompt nor proceeds to face login.
            if (it.get("status") as String == "0000") {
                if (it.get("bbh") as String != getVersionName(activity)) {
                    activity.showUpApp(it.get("url") as String, it.get("sfqz") as String){
                        // Here it is the Int progress value passed to this lambda, not the
                        // SuccessData reply.
                        activity.upPro(it)
                    }
                }else {
                    activity.faceLogin()
                }
            }
        }
    }
}
