/*
 * Shows a payment QR code for an invoice order, polls the server until the payment settles, and
 * then opens the result screen. onCreate reads the order from the intent and calls getQRCode. On
 * success, getQRCode draws the code, stores the server's order number and starts payCheck.
 * payCheck polls on a Timer held in task until a final state arrives, then calls paySuccess. The
 * timer is cancelled on that final state or in onDestroy, and every way of leaving the screen by
 * hand goes through the giveUp confirmation.
 */
package com.meltavan.zhly.invoice

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.meltavan.qrcode.encoding.EncodingUtils
import com.meltavan.tool.http.Http
import com.meltavan.zhly.GET_HOTEL_PAY_CODE
import com.meltavan.zhly.GET_HOTEL_PAY_STATE
import com.meltavan.zhly.R
import com.meltavan.zhly.addData
import com.meltavan.zhly.buildParam
import com.meltavan.zhly.invoice.HotelPayResultActivity.PayType
import com.meltavan.zhly.invoice.PayInvoiceActivity.PayInvoiceInfo
import com.meltavan.zhly.setOnNotFastClick
import com.meltavan.zhly.toParamString
import com.meltavan.zhly.user
import kotlinx.android.synthetic.main.activity_invoice_code.*
import kotlinx.android.synthetic.main.dialog_give_up.view.*
import java.util.Timer
import java.util.TimerTask

class HotelPayActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent extra key under which the caller must pass a Serializable PayInvoiceInfo;
         * paySuccess passes the order to the result screen under the same key string.
         */
        const val ORDER = "ORDER"
    }

    /**
     * Set in onCreate; getQRCode later writes the order number into it, which payCheck and the
     * result screen read.
     */
    lateinit var order: PayInvoiceInfo
    /**
     * Created only by payCheck, so it stays null if the QR request fails; for that reason every
     * cancel uses a safe call.
     */
    var task: Timer? = null
    val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoice_code)

        // The cast throws if the extra is missing or of another type, so starting this screen
        // without ORDER crashes here.
        order = intent.getSerializableExtra(ORDER) as PayInvoiceInfo

        i_c_bar.background = null
        i_c_bar.findViewById<TextView>(R.id.bar_name).text = resources.getString(R.string.pay_invoice)
        i_c_bar.findViewById<TextView>(R.id.bar_name).setTextColor(resources.getColor(R.color.white))
        // The toolbar back icon and the system back button both route through giveUp, so leaving
        // always asks for confirmation.
        i_c_bar.findViewById<ImageView>(R.id.bar_left_back).setOnClickListener {
            giveUp()
        }
        i_c_bar.findViewById<ImageView>(R.id.bar_left_back).setImageResource(R.mipmap.no_card_back)

        i_c_tips.text = "支持微信、支付宝扫码支付\n支付完成前请勿关闭页面"
        i_c_back_main.visibility = View.GONE
        getQRCode()
    }

    /**
     * Shows a dialog that cannot be cancelled and whose only button closes the activity; it is
     * skipped once the activity is destroyed.
     */
    fun failLOG(msg: String) {
        if (!isDestroyed) {
            var alertDialog: AlertDialog? = null
            val builder = AlertDialog.Builder(this)
            builder.setMessage(msg)
            builder.setNegativeButton("确认") { _: DialogInterface, _: Int ->
                alertDialog?.dismiss()
                finish()
            }
            builder.setCancelable(false)
            alertDialog = builder.show()
        }
    }

    private fun getQRCode() {
        val param = buildParam()
                .addData("lvbm", user.lvbm)
                .addData("amount", order.amount)
                .addData("quantity", order.number)
                .addData("price", order.price)
                .addData("bz", order.remark)
                .addData("phone",user.phone)
        Http.postjson {
            setUrl(GET_HOTEL_PAY_CODE)
            setJsonParam(param.toParamString())
            success {
                // On status "0000" the QR image is built at 640 by 640 from the returned link. The
                // order number must be stored before payCheck runs, because every poll sends it as
                // ddbh.
                if (it["status"] as String == "0000") {
                    i_c_code.setImageBitmap(EncodingUtils
                            .createQRCode(it["payUtl"] as String, 640, 640, null))
                    order.orderNo = it["ddbh"] as String

                    payCheck()
                } else failLOG(it["message"] as String)
            }
            // A request failure and a reply other than "0000" both end in failLOG, which closes
            // the screen.
            fail {
                failLOG("订单创建失败，请重试")
            }
        }
    }

    /**
     * First run comes after 1000 ms, then one every 2000 ms, so requests go out at about 1, 3 and
     * 5 seconds. Each tick moves to the UI thread before sending.
     */
    internal fun payCheck() {
        task = Timer()
        task?.schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    try {
                        val param = buildParam()
                                .addData("ddbh", order.orderNo)
                                .addData("lvbm", user.lvbm)
                        Http.postjson {
                            setUrl(GET_HOTEL_PAY_STATE)
                            setJsonParam(param.toParamString())
                            success {
                                // The isFinishing check stops a late reply, arriving after
                                // paySuccess or finish, from opening the result screen twice.
                                if (it["status"] as String == "0000" && !isFinishing) {
                                    // "1" maps to Service, while "2" and "3" both map to
                                    // ServiceFail; any other value leaves the timer running for
                                    // the next tick.
                                    when (it["payment"] as String) {
                                        "1" -> {
                                            paySuccess(PayType.Service)
                                            task?.cancel()
                                        }
                                        "2" -> {
                                            paySuccess(PayType.ServiceFail)
                                            task?.cancel()
                                        }
                                        "3" -> {
                                            paySuccess(PayType.ServiceFail)
                                            task?.cancel()
                                        }
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // Exceptions thrown while building or sending a request are only printed,
                        // and polling continues.
                        e.printStackTrace()
                    }
                }
            }
        }, 1000, 2000)
    }

    override fun onBackPressed() {
        giveUp()
    }

    /**
     * 用户放弃付款弹窗
     */
    @SuppressLint("InflateParams")
    private fun giveUp() {
        // Declared before the builder so the click lambdas can dismiss the instance that show
        // returns later.
        var dialog: AlertDialog? = null
        val builder = AlertDialog.Builder(this)
        var params: WindowManager.LayoutParams?
        var view = layoutInflater.inflate(R.layout.dialog_give_up, null, false)
        view.pay_give_up_text.visibility = View.GONE
        view.pay_give_up_cancel.setOnNotFastClick {
            dialog?.dismiss()
        }
        // Confirming finishes the activity, and onDestroy then cancels any polling.
        view.pay_give_up_enter.setOnNotFastClick {
            dialog?.dismiss()
            finish()
        }
        builder.setView(view)
        dialog = builder.show()
        // The transparent background lets the layout's own shape show. The width is set to 80% of
        // the display, so a 1080 px wide screen gives 864.
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        params = dialog?.window?.attributes
        params?.apply {
            width = (windowManager.defaultDisplay.width * 0.8).toInt()
        }
        dialog?.window?.attributes = params
    }

    /**
     * Used for both success and failure outcomes. It finishes this screen so that back from the
     * result screen does not return here.
     */
    fun paySuccess(type: PayType) {
        val intent = Intent(this, HotelPayResultActivity::class.java)
        intent.putExtra("FLAG", type)
        intent.putExtra("ORDER", order)
        startActivity(intent)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacks {  }
        // Stops the polling timer so that no further state requests are scheduled once the screen
        // is gone.
        task?.cancel()

    }


}
