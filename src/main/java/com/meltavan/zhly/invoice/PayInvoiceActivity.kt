/*
 * Collects an invoice amount, a quantity and remarks, and shows the unit price (amount divided by
 * quantity) in a read-only field as either input changes. Two text watchers share that price field
 * and re-read both inputs from the views on every edit, so neither watcher keeps its own copy of
 * the values. Either of the two action buttons first runs check(). If it passes, the button packs
 * the current field texts into a Serializable PayInvoiceInfo and starts the next screen with it
 * under the "ORDER" extra.
 */
package com.meltavan.zhly.invoice

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.meltavan.tool.toast
import com.meltavan.tool.widget.decimal
import com.meltavan.zhly.R
import java.io.Serializable
import java.text.DecimalFormat

class PayInvoiceActivity : AppCompatActivity() {
    /**
     * Serializable so it can travel as an Intent extra. Every field holds raw view text, not
     * parsed numbers.
     */
    data class PayInvoiceInfo(
        var amount: String, var number: String, var price: String, var remark: String,
        var orderNo: String, var payCode: String
    ) : Serializable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_invoice)

        findViewById<View>(R.id.p_i_bar).findViewById<ImageView>(R.id.bar_left_back).setOnClickListener {
            finish()
        }
        findViewById<View>(R.id.p_i_bar).findViewById<TextView>(R.id.bar_name).text =
            resources.getString(R.string.pay_invoice)

        findViewById<EditText>(R.id.p_i_amount).decimal(2, 8)

        // The amount watcher caps the value and refreshes the unit price. It divides only when
        // both inputs parse and the quantity is above zero, so a blank or zero quantity leaves the
        // old price in place.
        findViewById<EditText>(R.id.p_i_amount).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val number = findViewById<EditText>(R.id.p_i_number).text.toString().toDoubleOrNull()
                val amount = findViewById<EditText>(R.id.p_i_amount).text.toString().toDoubleOrNull()
                if (amount != null && amount >= 100000)
                    // setText runs this watcher again with the capped text. For example, typing
                    // 120000 with quantity 4 becomes 99999.99, and the nested call shows
                    // 24999.9975 as "25000.00".
                    findViewById<EditText>(R.id.p_i_amount).setText("99999.99")
                if (number != null && amount != null && number > 0)
                    findViewById<TextView>(R.id.p_i_unit_price).text =
                        doubleToString(findViewById<EditText>(R.id.p_i_amount).text.toString().toDouble() / number)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        findViewById<EditText>(R.id.p_i_number).addTextChangedListener(object : TextWatcher {
            // Same price update as the amount watcher, but with no cap, since only the amount has
            // a limit.
            override fun afterTextChanged(s: Editable?) {
                val number = findViewById<EditText>(R.id.p_i_number).text.toString().toDoubleOrNull()
                val amount = findViewById<EditText>(R.id.p_i_amount).text.toString().toDoubleOrNull()
                if (amount != null && number != null && number > 0)
                    findViewById<TextView>(R.id.p_i_unit_price).text =
                        doubleToString(amount / findViewById<EditText>(R.id.p_i_number).text.toString().toDouble())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        findViewById<TextView>(R.id.p_i_pay_invoice).setOnClickListener {
            if (check()) {
                val i = Intent(this, HotelPayActivity::class.java)
                // The unit price is taken from the displayed text, so it is the value the watchers
                // last formatted.
                i.putExtra(
                    "ORDER",
                    PayInvoiceInfo(
                        findViewById<EditText>(R.id.p_i_amount).text.toString(),
                        findViewById<EditText>(R.id.p_i_number).text.toString(),
                        findViewById<TextView>(R.id.p_i_unit_price).text.toString(),
                        findViewById<EditText>(R.id.p_i_remarks).text.toString(),
                        "",
                        ""
                    )
                )
                startActivity(i)
            }
        }

        findViewById<TextView>(R.id.p_i_now_invoice).setOnClickListener {
            if (check()) {
                val i = Intent(this, InvoiceCodeActivity::class.java)
                // This button builds the same payload as the pay button and differs only in the
                // target activity.
                i.putExtra(
                    "ORDER",
                    PayInvoiceInfo(
                        findViewById<EditText>(R.id.p_i_amount).text.toString(),
                        findViewById<EditText>(R.id.p_i_number).text.toString(),
                        findViewById<TextView>(R.id.p_i_unit_price).text.toString(),
                        findViewById<EditText>(R.id.p_i_remarks).text.toString(),
                        "",
                        ""
                    )
                )
                startActivity(i)
            }
        }
    }

    fun check(): Boolean {
        if (findViewById<EditText>(R.id.p_i_amount).text.isEmpty()){
            toast("请填写金额",this)
            return false
        }
        if (findViewById<EditText>(R.id.p_i_number).text.isEmpty()){
            toast("请填写数量",this)
            return false
        }

        if (findViewById<EditText>(R.id.p_i_amount).text.toString().toDouble() == 0.0){
            toast("金额不可为0",this)
            return false
        }
        if (findViewById<EditText>(R.id.p_i_number).text.toString().toDouble() == 0.0){
            toast("数量不可为0",this)
            return false
        }
        return true
    }

    //double 型 -> string 型 (保留两位小数)
    fun doubleToString(d: Double): String {
        // DecimalFormat uses half-even rounding by default, so 10/3 gives "3.33" and 0.125 gives
        // "0.12".
        val dformat = DecimalFormat("0.00")
        val s = dformat.format(d)
        return s
    }
}
