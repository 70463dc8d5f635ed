/*
 * Shows the outcome of a payment. The caller must put a PayType under FLAG, and the matching
 * success or failure panel is made visible. On success, the open-invoice button passes the
 * caller's ORDER extra to InvoiceCodeActivity and closes this screen. On failure, the retry button
 * only closes this screen, so the previous one shows again.
 */
package com.meltavan.zhly.invoice

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.meltavan.zhly.R

class HotelPayResultActivity : AppCompatActivity() {


    companion object {
        const val FLAG = "FLAG"
    }

    /**
     * Serializable so it can travel as an intent extra and be read back with getSerializableExtra.
     */
    enum class PayType : java.io.Serializable {
        Service,//服务缴费成功
        ServiceFail//服务缴费失败
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hotel_pay_result)
        // The title bar's back arrow is hidden, so each panel's button is the on-screen way to
        // leave.
        findViewById<View>(R.id.h_p_r_bar).findViewById<ImageView>(R.id.bar_left_back).visibility = View.INVISIBLE
        findViewById<View>(R.id.h_p_r_bar).findViewById<TextView>(R.id.bar_name).text = "缴费结果"
        when (intent.getSerializableExtra(FLAG) as PayType) {
            PayType.Service -> {
                findViewById<LinearLayout>(R.id.h_p_r_s_ll).visibility = View.VISIBLE
                findViewById<TextView>(R.id.h_p_r_open_invoice).setOnClickListener {
                    var intent = Intent(this, InvoiceCodeActivity::class.java)
                    // The key "ORDER" equals InvoiceCodeActivity.ORDER, so the order object
                    // reaches the invoice screen under the key it reads.
                    intent.putExtra(InvoiceCodeActivity.ORDER, getIntent().getSerializableExtra("ORDER"))
                    startActivity(intent)
                    finish()
                }
            }
            PayType.ServiceFail -> {
                findViewById<LinearLayout>(R.id.h_p_r_f_ll).visibility = View.VISIBLE
                findViewById<TextView>(R.id.h_p_r_f_repay).setOnClickListener { finish() }
            }

        }

    }

}
