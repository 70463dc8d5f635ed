/*
 * Builds the login request on the given Submit: it reads phone and password from the two input
 * fields, adds the device id and the id from DeviceIdUtils, and posts the JSON text as the "data"
 * field to LOGIN. The success handler routes on the reply's status, and a failed request shows a
 * network error toast.
 */
package com.meltavan.zhly.login

import android.widget.EditText
import com.meltavan.tool.http.Submit
import com.meltavan.tool.toast
import com.meltavan.zhly.LOGIN
import com.meltavan.zhly.R
import com.vallerex.common.util.DeviceIdUtils
import org.json.JSONObject

internal class LoginActivityLoginSubmitClosure(val activity: LoginActivity) : (Submit) -> Unit {
    override fun invoke(submit: Submit) {
        submit.url = LOGIN
        // phone and password are quoted so that user input cannot break the JSON
        submit.minus(
            "data", "{" +
                    "\"phone\":" + JSONObject.quote(activity.findViewById<EditText>(R.id.login_phone_et).text.toString()) + "," +
                    "\"password\":" + JSONObject.quote(activity.findViewById<EditText>(R.id.login_pwd_et).text.toString()) + "," +
                    "\"deviceId\":\"" + activity.uid + "\"," +
                    "\"nfcId\":\"" + DeviceIdUtils.getDeviceId(activity.application) + "\"" +
                    "}"
        )
        submit.success {
            // Statuses "0000" and "0004" both lead to loginSuccess, and "0005" and "0007" both
            // lead to toPay. Any other status shows the reply's message.
            when (it.get("status") as String) {
                "0000" -> activity.loginSuccess(it)
                "0004" -> activity.loginSuccess(it)
                "0005" -> activity.toPay(it)
                "0007" -> activity.toPay(it)
                else -> toast(it.get("message") as String, activity)
            }
        }
        submit.fail { toast("网络错误", activity) }
    }
}
