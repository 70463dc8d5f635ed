/*
 * Handles the reply to the no-card stay payment. Status "0000" reports the payment as NoCardStay,
 * closes the loading dialog and finishes the activity. Any other status shows the server's message
 * in a dialog that can't be cancelled.
 */
package com.meltavan.zhly.nocard

import androidx.appcompat.app.AlertDialog
import com.meltavan.tool.http.SuccessData
import com.meltavan.zhly.R
import com.meltavan.zhly.setOnNotFastClick
import kotlinx.android.synthetic.main.dialog_kick_out.view.*

internal class PayActivityNoCardStaySuccessClosure(private val closure: PayActivityNoCardStayClosure) : (SuccessData) -> Unit {

    override fun invoke(result: SuccessData) {

        if (result["status"] as String == "0000") {
            closure.activity.paySuccess(PayResultActivity.PayType.NoCardStay)
            closure.subLog?.dismiss()
            closure.activity.finish()
        } else {
            // Declared before the builder so the button lambda can dismiss the dialog, which is
            // assigned only when show() returns.
            var dialog: AlertDialog? = null
            val builder = AlertDialog.Builder(closure.activity)
            val view = closure.activity.layoutInflater.inflate(R.layout.dialog_kick_out, null, false)
            view.kick_log_msg.text = result["message"] as String
            view.kick_log_enter.setOnNotFastClick {
                dialog?.dismiss()
                closure.activity.finish()
            }
            builder.setView(view)
            dialog = builder.show()
            // With cancel turned off, only the button closes the dialog, and pressing it also
            // finishes the activity.
            dialog.setCancelable(false)
        }

        // Runs after both branches, so the loading dialog is closed on failure too.
        closure.subLog?.dismiss()
    }

}
