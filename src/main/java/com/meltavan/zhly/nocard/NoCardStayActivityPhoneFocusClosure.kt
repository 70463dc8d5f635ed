/*
 * Checks the phone field with isMobileNumber when it loses focus. Gaining focus does nothing. On
 * blur the tip icon is shown with a pass or fail image.
 */
package com.meltavan.zhly.nocard

import android.view.View
import android.widget.EditText
import android.widget.ImageView

import com.meltavan.tool.model.isMobileNumber
import com.meltavan.zhly.R

/** 手机号输入框失去焦点的监听
 */
class NoCardStayActivityPhoneFocusClosure(val activity: NoCardStayActivity) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (!hasFocus) {
            activity.findViewById<ImageView>(R.id.n_c_phone_tip).visibility = View.VISIBLE
            if (activity.findViewById<EditText>(R.id.n_c_phone).text.toString().isMobileNumber()) {
                activity.findViewById<ImageView>(R.id.n_c_phone_tip).setImageResource(R.mipmap.pay_pass)
                // Each result installs its own listener on the same icon, which replaces the
                // listener from the previous check.
                activity.findViewById<ImageView>(R.id.n_c_phone_tip).setOnClickListener(PhoneTipClickListener)
            } else {
                activity.findViewById<ImageView>(R.id.n_c_phone_tip).setImageResource(R.mipmap.pay_not_pass)
                // The clear listener gets this closure, and through it the activity.
                activity.findViewById<ImageView>(R.id.n_c_phone_tip).setOnClickListener(PhoneClearClickListener(this))
            }
        }
    }

}
