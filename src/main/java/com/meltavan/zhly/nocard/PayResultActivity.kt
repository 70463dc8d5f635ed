/*
 * Shows the payment result screen, choosing one of three layouts from the PayType passed under
 * FLAG. A stay-without-card success counts down on a Timer and then opens the main screen. A
 * service success frees the static signature bitmaps and clears the phone fields held by the
 * signing and agreement screens, then returns to the main screen after three seconds. A failure
 * lets the user go back and pay again.
 */
package com.meltavan.zhly.nocard

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.meltavan.zhly.R
import com.meltavan.zhly.login.LoginActivity
import com.meltavan.zhly.main.MainActivity

import kotlinx.android.synthetic.main.activity_pay_result.*

import java.io.Serializable
import java.util.Timer
import java.util.TimerTask

/***
 *
 * Description: 缴费结果页面
 *
 */

class PayResultActivity : AppCompatActivity() {

    /**
     * Shared by the countdown, the skip button and onDestroy, each of which cancels it; cancelling
     * a Timer more than once has no further effect.
     */
    val task = Timer()
    // 自动返回首页倒计时
    var i = 3

    companion object {
        const val FLAG = "FLAG"
    }

    enum class PayType : Serializable {
        NoCardStay, Service, ServiceFail
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_result)

        val bar = p_r_bar.findViewById<ImageView>(R.id.bar_left_back)
        bar.visibility = View.INVISIBLE
        val barTitle = p_r_bar.findViewById<TextView>(R.id.bar_name)
        barTitle.text = "缴费结果"

        // Callers must put a PayType under FLAG, because a missing extra makes this cast throw.
        val payType = intent.getSerializableExtra(FLAG) as PayType
        when (payType) {
            PayType.NoCardStay -> {
                // The first tick runs at once and shows (3), then (2) after one second and (1)
                // after two seconds, when i reaches 0 and the main screen opens.
                task.schedule(object : TimerTask() {
                    override fun run() {
                        runOnUiThread {
                            p_r_to_main_tips.text = getString(R.string.pay_success_to_main) + "(${i})"
                            i--
                            if (i == 0) {
                                toMain()
                                task.cancel()
                            }
                        }
                    }
                }, 0, 1000L)
                p_r_to_main.setOnClickListener {
                    task.cancel()
                    toMain()
                }

                p_r_n_ll.visibility = View.VISIBLE
            }
            PayType.Service -> {

                timeToLogin()
                // 释放内存
                PaySignActivity.signBitmap?.recycle()
                PaySignActivity.signBitmap = null
                PaySignActivity.assembleBitmap?.recycle()
                PaySignActivity.assembleBitmap = null
                PaySignActivity.whiteSignBitmap?.recycle()
                PaySignActivity.whiteSignBitmap = null
                PayAgreementActivity.phone = ""
                PayAgreementActivity.telephone = ""
                val size = PaySignActivity.bitmaps.size
                // whiteBitmaps is indexed by the size of bitmaps, so it must be at least as long.
                for ( i in 0 until size ) {
                    PaySignActivity.bitmaps[i]?.recycle()
                    PaySignActivity.bitmaps[i] = null
                    PaySignActivity.whiteBitmaps[i]?.recycle()
                    PaySignActivity.whiteBitmaps[i] = null
                }

                p_r_s_ll.visibility = View.VISIBLE
            }
            PayType.ServiceFail -> {
                p_r_f_ll.visibility = View.VISIBLE
                p_r_repay.setOnClickListener {
                    // Hands RESULT_CANCELED back to the screen that started this one, and the user
                    // lands there to try the payment again.
                    setResult(Activity.RESULT_CANCELED)
                    finish()
                }
            }
        }
    }

    fun timeToLogin() {
        Handler().postDelayed({
            toMain()
        }, 3000)
    }

    fun toMain() {
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra(LoginActivity.NOT_AUTO_LOGIN, 999)
        // Together these flags clear the whole back stack, so the main screen is left alone and
        // Back cannot return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or
                Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        task.cancel()
    }
}
