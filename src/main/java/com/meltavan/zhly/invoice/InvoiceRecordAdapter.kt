/*
 * Binds InvoiceRecordItem entries to item_invoice_record rows, showing time, amount and two state
 * labels. Each state string is used as an index into a string-array resource. A click on a row's
 * delete view is passed to deleteCall with that row's position.
 */
package com.meltavan.zhly.invoice

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.meltavan.zhly.R
import java.util.ArrayList

class InvoiceRecordAdapter(
        val activity: Activity,
        val list: ArrayList<InvoiceRecordItem>,
        val deleteCall: (Int) -> Unit
) : BaseAdapter() {

    /**
     * Both arrays are loaded once, at construction. payState and invoiceState must parse as
     * integers within these arrays' bounds, or getView throws.
     */
    val payStates: Array<String> = activity.resources.getStringArray(R.array.pay_states)
    val invoiceStates: Array<String> = activity.resources.getStringArray(R.array.invoice_states)

    override fun getItem(position: Int): Any {
        return list[position]
    }

    override fun getItemId(position: Int): Long {
        return list.size.toLong()
    }

    override fun getCount(): Int {
        return list.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = activity.layoutInflater.inflate(R.layout.item_invoice_record, parent, false)
        view.findViewById<TextView>(R.id.ir_time).text = list[position].time
        view.findViewById<TextView>(R.id.ir_amount).text = list[position].amount
        view.findViewById<TextView>(R.id.ir_pay_state).text = payStates[list[position].payState.toInt()]
        view.findViewById<TextView>(R.id.ir_invoice_state).text = invoiceStates[list[position].invoiceState.toInt()]
        // The listener keeps the position from when the row was bound, and deleteCall receives
        // that index.
        view.findViewById<TextView>(R.id.ir_del).setOnClickListener {
            deleteCall(position)
        }
        return view
    }

    /**
     * Every field is text. number, id and url are carried but not displayed by this adapter.
     */
    data class InvoiceRecordItem(
            var time: String,
            var amount: String,
            var payState: String,
            var invoiceState: String,
            var number: String,
            var id: String,
            var url: String
    )
}
