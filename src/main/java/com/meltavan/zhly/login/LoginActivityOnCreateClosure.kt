/*
 * Click handler for LoginActivity that opens the user-agreement popup in the center of the screen
 * and wires its two buttons. Declining unchecks the login agreement checkbox and agreeing checks
 * it, and both dismiss the popup, so the checkbox follows the user's choice in the popup.
 */
package com.meltavan.zhly.login

import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.meltavan.tool.widget.openAnyViewWindowCenter
import com.meltavan.zhly.R
import com.meltavan.zhly.setOnNotFastClick

internal class LoginActivityOnCreateClosure(val activity: LoginActivity) : (View) -> Unit {
    override fun invoke(v: View) {
        // The popup is kept on the activity, so both button handlers below dismiss the same
        // instance through activity.userAgreePop.
        activity.userAgreePop = openAnyViewWindowCenter(activity, R.layout.pop_user_agreement, -2, -2, Gravity.CENTER)
        activity.userAgreePop?.contentView?.findViewById<TextView>(R.id.pop_no_agree)?.setOnNotFastClick {
            activity.userAgreePop?.dismiss()
            activity.findViewById<CheckBox>(R.id.login_check_agreement).isChecked = false
        }
        activity.userAgreePop?.contentView?.findViewById<TextView>(R.id.pop_agree)?.setOnNotFastClick {
            activity.userAgreePop?.dismiss()
            activity.findViewById<CheckBox>(R.id.login_check_agreement).isChecked = true
        }
    }
}
