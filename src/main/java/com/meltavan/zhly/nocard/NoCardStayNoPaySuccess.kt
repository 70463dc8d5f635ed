/*
 * A "0000" status opens PayResultActivity flagged as NoCardStay. Otherwise a non-cancelable dialog
 * shows the server message, and its button closes both the dialog and the activity. The loading
 * dialog is dismissed in both cases.
 */
package com.meltavan.zhly.nocard

import android.content.Intent
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.meltavan.tool.http.SuccessData
import com.meltavan.zhly.R
import com.meltavan.zhly.setOnNotFastClick

/** 成功返回
 */
class NoCardStayNoPaySuccess(private val request: NoCardStayActivityNoCardStayNoPayClosure) : (SuccessData) -> Unit {
    override fun invoke(it: SuccessData) {
        if ((it["status"] as String).equals("0000")) {
            request.activity.startActivity(Intent(request.activity, PayResultActivity::class.java).apply { putExtra("FLAG", PayResultActivity.PayType.NoCardStay) })
        } else {
            // Declared before the view so the click handler can capture it; builder.show() assigns
            // it before the dialog can be clicked.
            var kickOutLog: AlertDialog? = null
            val builder = AlertDialog.Builder(request.activity)
            val remindView = request.activity.layoutInflater.inflate(R.layout.dialog_kick_out, null, false).apply {
                findViewById<TextView>(R.id.kick_log_msg).text = it["message"] as CharSequence?
                findViewById<TextView>(R.id.kick_log_enter).setOnNotFastClick {
                    kickOutLog?.dismiss()
                    request.activity.finish()
                }
            }
            builder.setView(remindView)
            kickOutLog = builder.show()
            kickOutLog.setCancelable(false)
        }
        request.subLog?.dismiss()
    }
}
