/*
 * Sets up a Submit request that sends the given Param as JSON to FRESH_INVOICE_RECORD. On success
 * with status "0000" it asks the activity to load page data with two empty arguments. Whether the
 * request succeeds or fails, the optional loading dialog is then dismissed.
 */
package com.meltavan.zhly.invoice

import com.meltavan.tool.ani.LoadingDialog
import com.meltavan.tool.http.Submit
import com.meltavan.zhly.FRESH_INVOICE_RECORD
import com.meltavan.zhly.Param
import com.meltavan.zhly.toParamString

internal class InvoiceRecordActivityFreshDataClosure : (Submit) -> Unit {
    private val activity: InvoiceRecordActivity
    private val param: Param
    private val dialog: LoadingDialog?

    constructor(activity: InvoiceRecordActivity, param: Param, dialog: LoadingDialog?) : super() {
        this.activity = activity
        this.param = param
        this.dialog = dialog
    }

    override fun invoke(submit: Submit) {
        submit.url = FRESH_INVOICE_RECORD
        submit.jsonParam = toParamString(param)
        submit.success {
            // reload the first page once the refresh succeeded
            if (it["status"] as String == "0000") {
                activity.getPageData("", "")
            }
            // This runs whatever the status is, so a reply other than "0000" still clears the
            // loading dialog.
            dialog?.dismiss()
        }
        submit.fail {
            dialog?.dismiss()
        }
    }
}
