/*
 * Empties the phone field on click; the listener uses the closure only to reach its activity.
 */
package com.meltavan.zhly.nocard

import android.view.View
import android.widget.EditText

import com.meltavan.zhly.R

/** 手机号框的错号按钮的点击事件
 */
class PhoneClearClickListener(private val listener: NoCardStayActivityPhoneFocusClosure) : View.OnClickListener {
    override fun onClick(v: View?) {
        listener.activity.findViewById<EditText>(R.id.n_c_phone).setText("")
    }

}
