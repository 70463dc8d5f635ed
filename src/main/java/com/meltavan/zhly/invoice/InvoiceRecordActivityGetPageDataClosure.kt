/*
 * Sets up a Submit request that sends the Param as JSON to GET_INVOICE_RECORD. On status "0000" it
 * turns each returned map into an InvoiceRecordItem and appends it to the activity's list. It then
 * tells the ListView's adapter to redraw and writes a totals line. Success and failure both
 * dismiss the optional loading dialog.
 */
package com.meltavan.zhly.invoice

import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import com.meltavan.tool.ani.LoadingDialog
import com.meltavan.tool.http.Submit
import com.meltavan.zhly.GET_INVOICE_RECORD
import com.meltavan.zhly.Param
import com.meltavan.zhly.R
import com.meltavan.zhly.toParamString

internal class InvoiceRecordActivityGetPageDataClosure : (Submit) -> Unit {
    private val activity: InvoiceRecordActivity
    private val param: Param
    private val dialog: LoadingDialog?

    constructor(activity: InvoiceRecordActivity, param: Param, dialog: LoadingDialog?) : super() {
        this.activity = activity
        this.param = param
        this.dialog = dialog
    }

    override fun invoke(submit: Submit) {
        submit.url = GET_INVOICE_RECORD
        submit.jsonParam = toParamString(param)
        submit.success {
            if (it["status"] as String == "0000") {
                // Items are added after the existing ones, not in their place. Each field goes
                // through toString(), so a missing key becomes the text "null".
                @Suppress("UNCHECKED_CAST")
                (it["list"] as ArrayList<Map<String, Any?>>).forEach { map ->
                    activity.list.add(
                            InvoiceRecordAdapter.InvoiceRecordItem(
                                    map["cjsj"].toString(),
                                    map["ddze"].toString(),
                                    map["zfzt"].toString(),
                                    map["kpzt"].toString(),
                                    map["quantity"].toString(),
                                    map["ddbh"].toString(),
                                    map["pdfurl"].toString()
                            )
                    )
                }
                (activity.findViewById<ListView>(R.id.i_r_list)!!.adapter as BaseAdapter).notifyDataSetChanged()
                // Puts fixed labels around the size, amountReceived and invoicedAmount values. A
                // missing value is printed as null.
                val s = "订单数量" + (it["size"] as String?) + "   已收金额" + (it["amountReceived"] as String?) + "元   开票金额" + (it["invoicedAmount"] as String?) + "元"
                activity.findViewById<TextView>(R.id.i_r_total_text)!!.text = s
            }
            dialog?.dismiss()
        }
        // On failure the dialog is dismissed and the list and totals text are left unchanged.
        submit.fail {
            dialog?.dismiss()
        }
    }
}
