package com.meltavan.zhly.login

import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.meltavan.zhly.R
import com.meltavan.zhly.TestBackend
import com.meltavan.zhly.TestBackend.click
import com.meltavan.zhly.TestBackend.waitFor
import com.meltavan.zhly.main.MainActivity
import com.meltavan.zhly.nocard.PayInfoActivity
import com.meltavan.zhly.noCardSupport
import com.meltavan.zhly.user
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    private fun login(password: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.login_phone_et).setText(TestBackend.PHONE)
        activity.findViewById<EditText>(R.id.login_pwd_et).setText(password)
        activity.findViewById<CheckBox>(R.id.login_check_agreement).isChecked = true
        click(activity.findViewById<TextView>(R.id.login_btn))
        return activity
    }

    @Test
    fun formShowsAndAgreementPopupTicksTheBox() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val box = activity.findViewById<CheckBox>(R.id.login_check_agreement)
        assertFalse(box.isChecked)
        click(activity.findViewById<TextView>(R.id.login_agreement))
        val pop = activity.userAgreePop!!
        assertTrue(pop.isShowing)
        click(pop.contentView.findViewById<TextView>(R.id.pop_agree))
        assertTrue(box.isChecked)
        assertFalse(pop.isShowing)

        // without the agreement no request is sent
        click(activity.findViewById<TextView>(R.id.login_agreement))
        click(activity.userAgreePop!!.contentView.findViewById<TextView>(R.id.pop_no_agree))
        assertFalse(box.isChecked)
        click(activity.findViewById<TextView>(R.id.login_btn))
        assertEquals("请先阅读并同意用户协议", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        TestBackend.start()
        login("wrong")
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "账号或密码错误" }
    }

    @Test
    fun unpaidServiceFeeGoesToThePayment() {
        TestBackend.start().setHotelPaid(TestBackend.LVBM, false)
        val activity = login(TestBackend.PASSWORD)
        waitFor("the fee payment") { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(PayInfoActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(TestBackend.LVBM, user.lvbm)
    }

    @Test
    fun rightPasswordOnAPaidHotelGoesOnToMain() {
        TestBackend.start().setHotelPaid(TestBackend.LVBM, true)
        val activity = login(TestBackend.PASSWORD)
        // version check, no-card flag, staff faces (first run: straight to MainActivity)
        waitFor("MainActivity") { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals("西湖旅馆", user.lvmc)
        assertTrue(noCardSupport)
        assertTrue(activity.isFinishing)
    }
}
