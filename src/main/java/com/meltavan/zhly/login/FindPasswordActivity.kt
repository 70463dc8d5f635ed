/*
 * Drives the password-recovery screen: the user enters a phone number, requests an SMS code, then
 * submits the phone number and code for checking. getVerifyCode posts the phone number and, on a
 * "0000" status, starts timer, which locks the request button behind a countdown. verifyCode posts
 * the phone number and code and, on success, opens ResetPasswordActivty with the phone number. The
 * countdown's Subscription is kept in mSubscription so that onDestroy can cancel it.
 */
package com.meltavan.zhly.login

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.meltavan.tool.http.Http
import com.meltavan.tool.toast
import com.meltavan.zhly.GET_PHONE_CODE
import com.meltavan.zhly.R
import com.meltavan.zhly.VERIFY_PHONE_CODE
import com.meltavan.zhly.setOnNotFastClick
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import org.json.JSONObject
import org.reactivestreams.Subscriber
import org.reactivestreams.Subscription
import java.util.concurrent.TimeUnit

class FindPasswordActivity : AppCompatActivity() {

    /**
     * Set in onSubscribe of the countdown, and cancelled both when the countdown completes and in
     * onDestroy.
     */
    var mSubscription: Subscription? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_find_password)
        findViewById<TextView>(R.id.btn_get_verify).setOnNotFastClick { getVerifyCode() }
        findViewById<TextView>(R.id.btn_next_step).setOnNotFastClick { verifyCode() }

    }

    /**
     * 获取验证码
     */
    private fun getVerifyCode() {
        // Only an exactly empty field is rejected, so a number made only of spaces is still sent.
        if ("" == findViewById<EditText>(R.id.et_phone).text.toString()) {
            toast("请输入手机号", this@FindPasswordActivity)
            return
        }
        Http.post {
            url = GET_PHONE_CODE
            // The payload is passed as one JSON string under the key "data", here {"phone": ...}.
            minus(
                "data", JSONObject()
                    .put("phone", findViewById<EditText>(R.id.et_phone).text.toString())
                    .toString()

            )
            success {
                // Only a status of "0000" counts as success; any other status shows the server's
                // "message" text instead.
                if ({ it.get("status") as String }() == "0000") {
                    toast("发送成功", this@FindPasswordActivity)
                    // The countdown starts only after a confirmed send, so the button stays usable
                    // after a failed request.
                    timer()
                }
                else {
                    toast({ it.get("message") as String }(), this@FindPasswordActivity)
                }
            }
            fail {
                toast("发送失败，请重试", this@FindPasswordActivity)
            }
        }
    }

    private fun verifyCode() {
        if ("" == findViewById<EditText>(R.id.et_phone).text.toString()) {
            toast("请输入手机号", this@FindPasswordActivity)
            return
        }
        // Both the phone number and the code must be non-empty before the request is posted.
        if ("" == findViewById<EditText>(R.id.et_msg_verify).text.toString()) {
            toast("请输入验证码", this@FindPasswordActivity)
            return
        }
        Http.post {
            url = VERIFY_PHONE_CODE
            minus(
                "data", JSONObject()
                    .put("phone", findViewById<EditText>(R.id.et_phone).text.toString())
                    .put("confirm", findViewById<EditText>(R.id.et_msg_verify).text.toString())
                    .toString()

            )
            success {
                if ({ it.get("status") as String }() == "0000") {
                    // The phone number is read from the field again when the response arrives, so
                    // edits made during the request are what gets passed on.
                    val i = Intent(this@FindPasswordActivity, ResetPasswordActivty::class.java)
                    i.putExtra("phone", findViewById<EditText>(R.id.et_phone).text.toString())
                    startActivity(i)
                }

                else {
                    toast({ it.get("message") as String }(), this@FindPasswordActivity)
                }
            }
            fail {
                toast("网络错误", this@FindPasswordActivity)
            }
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops pending ticks from updating views after the activity is gone.
        mSubscription?.cancel()
    }

    fun timer() {
        // interval emits 0, 1, 2, … one second apart, starting immediately; take(59) keeps 0..58,
        // and map turns these into 59 down to 1.
        Flowable.interval(0, 1, TimeUnit.SECONDS)
            .onBackpressureBuffer()
            .take(59)
            .map { aLong -> 59 - aLong }
            .observeOn(AndroidSchedulers.mainThread())//在UI线程中更新倒计时显示
            .subscribe(object : Subscriber<Long> {
                // This runs before the first tick, so the button is disabled at once;
                // request(Long.MAX_VALUE) asks for every value without limit.
                override fun onSubscribe(s: Subscription?) {
                    findViewById<TextView>(R.id.btn_get_verify).isEnabled = false
                    findViewById<TextView>(R.id.btn_get_verify)
                        .setTextColor(resources.getColor(R.color.primary_light))
                    mSubscription = s
                    s?.request(Long.MAX_VALUE)
                }

                override fun onNext(aLong: Long?) {
                    // The first tick shows "59s后重发" and the last shows "1s后重发".
                    findViewById<TextView>(R.id.btn_get_verify).text = aLong.toString() + "s后重发"
                }

                // Re-enables the button and restores its white text color so a new code can be
                // requested.
                override fun onComplete() {
                    findViewById<TextView>(R.id.btn_get_verify).text = "点击重发"
                    findViewById<TextView>(R.id.btn_get_verify).isEnabled = true
                    findViewById<TextView>(R.id.btn_get_verify)
                        .setTextColor(resources.getColor(R.color.white))
                    mSubscription?.cancel()

                }

                override fun onError(t: Throwable?) {
                    t?.printStackTrace()
                }
            })

    }
}
