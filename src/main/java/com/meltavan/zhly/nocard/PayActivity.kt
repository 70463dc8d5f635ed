/*
 * Shows a payment QR code for an order passed in the intent and polls the server until the payment
 * is reported as paid or failed. onCreate reads the IS_STAY and ORDER extras, fills the bar and
 * texts, draws the code and calls payCheck. payCheck keeps its Timer in task so that the poll
 * closure and onDestroy can cancel it. Back press or the bar's back icon opens a confirm dialog.
 * Confirming finishes the screen, and when isStay is false it first starts payOneMin for a few
 * slower status checks.
 */
package com.meltavan.zhly.nocard

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.meltavan.qrcode.encoding.EncodingUtils
import com.meltavan.tool.http.Http
import com.meltavan.tool.toast
import com.meltavan.zhly.CHECK_PAY
import com.meltavan.zhly.R
import com.meltavan.zhly.addData
import com.meltavan.zhly.buildParam
import com.meltavan.zhly.nfc.IdCardBean
import com.meltavan.zhly.onLoad
import com.meltavan.zhly.setOnNotFastClick
import com.meltavan.zhly.thisIsContent
import com.meltavan.zhly.toParamString
import java.io.Serializable
import java.util.Timer
import java.util.TimerTask
import kotlin.math.abs
import kotlinx.android.synthetic.main.activity_pay.*
import kotlinx.android.synthetic.main.dialog_give_up.view.*

// Checks the payment status once a minute; stops after the third run or once the status is final.
fun payOneMin(orderNo: String) {
    // The try only covers building and scheduling the timer; exceptions thrown later inside run
    // happen on the timer thread and are not caught here.
    try {
        // count is captured by the anonymous TimerTask and changed only inside run, on the timer's
        // own thread.
        var count = 0
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                count++
                if (count == 3) timer.cancel()
                val param = buildParam()
                    .addData("orderId", orderNo)
                Http.postjson {
                    url = CHECK_PAY
                    jsonParam = param.toParamString()
                    success {
                        // Only a "0000" status with zfzt "1" or "0" ends polling early; any other
                        // reply leaves the timer running until the third run.
                        if (it["status"] as String? == "0000") {
                            if (it["zfzt"] as String? == "1") {
                                timer.cancel()
                            } else if (it["zfzt"] as String? == "0") {
                                timer.cancel()
                            }
                        }
                    }
                }
            }
        }, 0, 60_000L)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}


class PayActivity : AppCompatActivity() {

    /**
     * PayOrder is Serializable so it can travel as the ORDER intent extra; orderNo and payCode may
     * be null.
     */
    data class PayOrder(val orderNo: String?, val money: String, val title: String, val payTitle: String, val payCode: String?,
                        val payTips: String, val payGiveUp: String) : Serializable

    companion object {

        const val ORDER = "ORDER"

        const val IS_STAY = "IS_STAY"

        /**
         * idCardInfo is static and lateinit, so noCardStay throws if it runs before this has been
         * assigned.
         */
        lateinit var idCardInfo: IdCardBean

    }

    lateinit var order: PayOrder
    /**
     * isStay turns off long-press saving of the code and skips payOneMin on give-up. It also makes
     * a successful payment call noCardStay instead of paySuccess.
     */
    var isStay = false

    val handler = Handler()
    /**
     * task holds the polling timer so PayActivityPayCheckClosure and onDestroy can cancel it; it
     * stays null until payCheck runs.
     */
    var task: Timer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay)
        isStay = intent.getBooleanExtra(IS_STAY, false)
        // The cast throws if the ORDER extra is missing or is not a PayOrder, so callers must put
        // one.
        order = intent.getSerializableExtra(ORDER) as PayOrder
        p_bar.background = null
        p_bar.findViewById<TextView>(R.id.bar_name).text = order.title
        p_bar.findViewById<TextView>(R.id.bar_name).setTextColor(resources.getColor(R.color.white))
        p_bar.findViewById<ImageView>(R.id.bar_left_back).setOnClickListener { giveUp() }
        p_pay_title.text = order.payTitle
        p_pay_tips.text = order.payTips
        // The code bitmap is 360 by 360 pixels, whatever the screen density.
        p_pay_code.setImageBitmap(EncodingUtils.createQRCode(order.payCode, 360, 360, null))
        // A long press saves a capture of the whole window, not only the code.
        if (!isStay)p_pay_code.setOnLongClickListener { getPayQRCodeBitmap(); true }
        payCheck()
    }

    private fun payCheck() {
        task = Timer()
        // The first check runs after 1 s and then every 3 s, so at about 1 s, 4 s, 7 s and so on.
        task?.schedule(PayActivityPayCheckClosure(this), 1000, 3000)
    }

    override fun onBackPressed() {
        // Back never closes the screen directly; it goes through the confirm dialog.
        giveUp()
    }

    private fun giveUp() {
        // dialog stays null until builder.show() returns, so the click handlers reach it through
        // safe calls.
        var dialog: AlertDialog? = null
        val builder = AlertDialog.Builder(this)
        val view = layoutInflater.inflate(R.layout.dialog_give_up, null, false)
        view.pay_give_up_text.text = order.payGiveUp
        view.pay_give_up_cancel.setOnNotFastClick { dialog?.dismiss() }
        view.pay_give_up_enter.setOnNotFastClick {
            dialog?.dismiss()
            if (!isStay) {
                // A missing order number is sent as an empty orderId.
                payOneMin(order.orderNo ?: "")
            }
            // After finish, onDestroy cancels the 3 s poll, so only payOneMin's timer keeps
            // checking, if it was started.
            finish()
        }
        builder.setView(view)
        dialog = builder.show()
        val params = dialog?.window?.attributes
        if (params != null) {
            // The dialog is 80% of the display width; for example, 1080 px gives 864 px.
            params.width = (this.windowManager.defaultDisplay.width * .8).toInt()
        }
        dialog?.window?.attributes = params
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

    fun noCardStay() {
        // The loading dialog is passed to the closure, which dismisses it when the request fails.
        val loading = onLoad(this)
        val json = thisIsContent(buildParam(), idCardInfo)

        Http.postjson(PayActivityNoCardStayClosure(this, json, loading))
    }

    fun paySuccess(type: PayResultActivity.PayType) {
        val intent = Intent(this, PayResultActivity::class.java)
        // The outcome travels as the FLAG extra, and this screen stays open underneath the result
        // screen.
        intent.putExtra("FLAG", type)
        startActivity(intent)
    }

    fun getPayQRCodeBitmap() {
        val view = window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas().apply { setBitmap(bitmap) }
        // Drawing the decor view into the canvas copies what the window currently shows, including
        // the code and texts.
        view.draw(canvas)
        MediaStore.Images.Media.insertImage(contentResolver, bitmap, "支付二维码", null)
        toast("支付二维码已截图", this)
    }

    fun systemCrop(): Bitmap? {
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        val mDisplayDeviceOrientation = 0.0f
        val rawMetrics =
            floatArrayOf(dm.widthPixels.toFloat(), dm.heightPixels.toFloat())
        val mapping = Matrix()
        // With a positive angle, the size is rotated by the negative angle and the absolute values
        // are kept. For example, at 90 degrees (1920, 1080) becomes (1080, 1920).
        val rotated = mDisplayDeviceOrientation > 0
        if (rotated) {
            mapping.reset()
            mapping.preRotate(-mDisplayDeviceOrientation)
            mapping.mapPoints(rawMetrics)
            rawMetrics[0] =
                abs(rawMetrics[0])
            rawMetrics[1] =
                abs(rawMetrics[1])
        }

        try {
            // Screenshot through the hidden SurfaceControl API
            val surfaceControl = Class.forName("android.view.SurfaceControl")
            // Reflection looks up a static screenshot(int, int) method. If it is missing or the
            // call fails, the catch below leads to a null return.
            val screenshot = surfaceControl.getMethod("screenshot", Integer.TYPE, Integer.TYPE)
            var bm =
                screenshot.invoke(surfaceControl, rawMetrics[0].toInt() , rawMetrics[1].toInt()) as Bitmap
                    ?: return null
            if (rotated) {
                // Rotate the screenshot back into the display orientation
                val b = Bitmap.createBitmap(
                    dm.widthPixels,
                    dm.heightPixels,
                    Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(b)

                // Translating to the centre, rotating, then shifting back by half the raw size
                // turns the capture about the middle of the display-sized bitmap.
                canvas.translate((b.width / 2).toFloat(), (b.height / 2).toFloat())
                canvas.rotate(mDisplayDeviceOrientation)
                canvas.translate(-rawMetrics[0] / 2, -rawMetrics[1] / 2)
                canvas.drawBitmap(bm, 0f, 0f, null)
                canvas.setBitmap(null)
                bm.recycle()
                bm = b
            }
            bm.setHasAlpha(false)
            bm.prepareToDraw()
            return bm
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacks(PayActivityOnDestroyClosure)
        // Cancelling the timer stops the 3 s checks, so the closure does not keep acting for a
        // destroyed screen.
        task?.cancel()
    }

}
