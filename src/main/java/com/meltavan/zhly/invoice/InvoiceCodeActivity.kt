/*
 * Displays a QR code that the user scans to request an invoice for a paid order. onCreate reads
 * the order from the ORDER extra, styles the title bar, then calls getQRCode. getQRCode posts
 * order and user fields to GET_INVOICE_CODE. A status of "0000" renders the returned url as a
 * 640x640 QR bitmap. Any other status, or a failed request, goes to failLOG, whose dialog closes
 * the screen. The back-to-main button instead restarts MainActivity as a fresh task.
 */
package com.meltavan.zhly.invoice

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.meltavan.qrcode.encoding.EncodingUtils
import com.meltavan.tool.http.Http
import com.meltavan.zhly.GET_INVOICE_CODE
import com.meltavan.zhly.R
import com.meltavan.zhly.addData
import com.meltavan.zhly.buildParam
import com.meltavan.zhly.toParamString
import com.meltavan.zhly.user
import com.meltavan.zhly.login.LoginActivity
import com.meltavan.zhly.main.MainActivity

class InvoiceCodeActivity : AppCompatActivity() {
    /**
     * Set in onCreate before getQRCode runs, because getQRCode reads its fields to build the
     * request.
     */
    lateinit var order: PayInvoiceActivity.PayInvoiceInfo

    companion object {
        const val ORDER = "ORDER"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoice_code)
        // The cast needs the caller to supply a PayInvoiceInfo under ORDER.
        order = intent.getSerializableExtra(ORDER) as PayInvoiceActivity.PayInvoiceInfo
        findViewById<View>(R.id.i_c_bar).background = null
        findViewById<View>(R.id.i_c_bar).findViewById<TextView>(R.id.bar_name).text =
            resources.getString(R.string.invoice_info)
        findViewById<View>(R.id.i_c_bar).findViewById<TextView>(R.id.bar_name).setTextColor(resources.getColor(R.color.white))
        findViewById<View>(R.id.i_c_bar).findViewById<ImageView>(R.id.bar_left_back).setOnClickListener { finish() }
        findViewById<View>(R.id.i_c_bar).findViewById<ImageView>(R.id.bar_left_back).setImageResource(R.mipmap.no_card_back)
        findViewById<TextView>(R.id.i_c_tips).text = "通过微信或手机浏览器扫描\n二维码开票"
        findViewById<TextView>(R.id.i_c_back_main).setOnClickListener { toMain() }
        getQRCode()

    }

    /**
     * The parameters are built with chained addData calls. Number and remark are each sent under
     * two keys: quantity and num, remark and bz.
     */
    private fun getQRCode() {
        buildParam()
            .addData("ddbh", order.orderNo)
            .addData("loginCode", user.lvbm)
            .addData("money", order.amount)
            .addData("quantity", order.number)
            .addData("price", order.price)
            .addData("remark", order.remark)
            .addData("phone", user.phone)
            .addData("num", order.number)
            .addData("bz", order.remark)
            .run {
                Http.postjson {
                    url = GET_INVOICE_CODE
                    // this@run is the parameter builder, not the receiver of the Http block.
                    jsonParam = this@run.toParamString()
                    success {
                        if (it["status"] as String == "0000") {
                            findViewById<ImageView>(R.id.i_c_code).setImageBitmap(
                                EncodingUtils.createQRCode(
                                    it["url"] as String,
                                    640,
                                    640,
                                    null
                                )
                            )
                        } else {
                            // The server's own message text is shown, and confirming the dialog
                            // closes the screen.
                            failLOG(it["message"] as String)
                        }
                    }
                    fail {
                        failLOG("二维码创建失败，请重试")
                    }
                }
            }

    }

    fun failLOG(msg: String) {
        // The response can arrive after the activity is destroyed. A dialog cannot be shown on a
        // destroyed activity, so in that case nothing is shown.
        if (!this.isDestroyed) {
            val builder = AlertDialog.Builder(this@InvoiceCodeActivity)
            builder.setMessage(msg)
            // The button lambda reads dialog only when clicked, which is after builder.show() has
            // assigned it.
            var dialog: AlertDialog? = null
            builder.setNegativeButton("确认") { v, p ->
                dialog?.dismiss()
                finish()
            }
            // Not cancelable, so the confirm button, which finishes the activity, is the only way
            // out.
            builder.setCancelable(false)
            dialog = builder.show()
        }
    }

    fun toMain() {
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra(LoginActivity.NOT_AUTO_LOGIN, 999)
        // CLEAR_TASK together with NEW_TASK removes every activity in the task, so MainActivity
        // becomes the only screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
    }

}
