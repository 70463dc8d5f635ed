package com.meltavan.zhly.login

import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.meltavan.zhly.R
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    @Test
    fun formShowsAndAgreementPopupTicksTheBox() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertNotNull(activity.findViewById<EditText>(R.id.login_phone_et))
        assertNotNull(activity.findViewById<EditText>(R.id.login_pwd_et))
        val box = activity.findViewById<CheckBox>(R.id.login_check_agreement)
        assertFalse(box.isChecked)

        // setOnNotFastClick drops a click within 400 ms (real time) of the last one
        Thread.sleep(450)
        activity.findViewById<TextView>(R.id.login_agreement).performClick()
        val pop = activity.userAgreePop!!
        assertTrue(pop.isShowing)
        Thread.sleep(450)
        pop.contentView.findViewById<TextView>(R.id.pop_agree).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(box.isChecked)
        assertFalse(pop.isShowing)
    }
}
