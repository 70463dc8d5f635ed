/*
 * Lets a user set a new password for the phone number passed in the launching Intent under
 * "phone". Submitting checks both password fields, then posts the phone and both passwords as one
 * JSON string under "data" to EXCHANGE_PWD. Statuses "0000", "0004" and "0005" open a dialog
 * leading to LoginActivity, and the server message is toasted on every success response.
 */
package com.meltavan.zhly.login

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.meltavan.tool.http.Http
import com.meltavan.tool.toast
import com.meltavan.zhly.EXCHANGE_PWD
import com.meltavan.zhly.R
import kotlinx.android.synthetic.main.act_reset_password.*
import org.json.JSONObject

class ResetPasswordActivty : AppCompatActivity() {
    var phone = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_reset_password)
        phone = intent.getStringExtra("phone")
        btn_submit.setOnClickListener { resetPassword() }

    }

    private fun resetPassword() {
        // Checks run in order and the first failure toasts and returns, so the request is sent
        // only when both fields are non-empty and identical.
        if ( et_password_first.text.toString()=="") {
            toast("请输入密码",this)
            return
        }
        if ( et_password_second.text.toString()=="") {
            toast("请再次输入密码",this)
            return
        }
        if ( et_password_second.text.toString() !=  et_password_first.text.toString()) {
            toast("两次密码输入不一致",this)
            return
        }
        Http.post {
            url= EXCHANGE_PWD
            minus( "data",JSONObject().put("phone",phone).put("newpwd",et_password_first.text.toString()).put("confirmpwd",et_password_second.text.toString()).toString())
            success {
                // Any other status shows no dialog, only the toast below.
                when(it["status"] as String){
                    "0000"->showResetSuccess()
                    "0004"->     showResetSuccess()
                    "0005"->     showResetSuccess()
                }
                toast(it["message"] as String,this@ResetPasswordActivty)
            }
            fail {
                toast("修改密码失败，请重试",this@ResetPasswordActivty)
            }
        }
    }

    private fun showResetSuccess() {
            val builder= AlertDialog.Builder(this)
        val view= layoutInflater.inflate(R.layout.dialog_reset_password_suc,null,false)
        view.findViewById<TextView>(R.id.btn_go_login).setOnClickListener {
            toLogin()
        }
        builder.setView(view)
        // Back presses and outside taps do not close the dialog, so its button is the only way on.
        builder.show().setCancelable(false)
    }

    private fun toLogin() {
        startActivity(Intent(this,LoginActivity::class.java))
        // Finishing here keeps Back from LoginActivity from returning to this screen.
        finish()
    }
}
