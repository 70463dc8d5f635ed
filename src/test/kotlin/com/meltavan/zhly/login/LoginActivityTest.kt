/*
 * Covers the login screen: the user-agreement popup, a wrong and a right password, resetting the
 * password with an SMS code, and the offer to update the app. Tests that send requests start
 * TestBackend first. TestBackend.logIn opens the login screen and submits it, and the tests then
 * wait for a toast, a dialog or the next started activity. After a successful login, the globals
 * user and noCardSupport hold values loaded from the backend.
 */
package com.meltavan.zhly.login

import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.meltavan.zhly.R
import com.meltavan.zhly.TestBackend
import com.meltavan.zhly.TestBackend.click
import com.meltavan.zhly.TestBackend.waitFor
import com.meltavan.zhly.main.MainActivity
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import android.content.DialogInterface as AlertDialog
import android.content.Intent
import com.meltavan.zhly.TestBackend.next

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    @Test
    fun formShowsAndAgreementPopupTicksTheBox() {
        // No backend is started here. Everything up to the final toast happens on the screen
        // alone.
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val box = activity.findViewById<CheckBox>(R.id.login_check_agreement)
        assertFalse(box.isChecked)
        click(activity.findViewById<TextView>(R.id.login_agreement))
        // userAgreePop is created by the first tap on the agreement text.
        val pop = activity.userAgreePop!!
        assertTrue(pop.isShowing)
        // Agreeing ticks the box and closes the popup.
        click(pop.contentView.findViewById<TextView>(R.id.pop_agree))
        assertTrue(box.isChecked)
        assertFalse(pop.isShowing)

        // without the agreement no request is sent
        click(activity.findViewById<TextView>(R.id.login_agreement))
        // Declining unticks the box again, so the login click that follows is refused locally.
        click(activity.userAgreePop!!.contentView.findViewById<TextView>(R.id.pop_no_agree))
        assertFalse(box.isChecked)
        click(activity.findViewById<TextView>(R.id.login_btn))
        assertEquals("请先阅读并同意用户协议", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        TestBackend.start()
        TestBackend.logIn("wrong")
        // The toast shows the server's own message for a wrong password.
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "账号或密码错误" }
    }

    @Test
    fun rightPasswordOnAPaidHotelGoesOnToMain() {
        TestBackend.start().setHotelPaid(TestBackend.LVBM, true)
        val activity = TestBackend.logIn()
        // version check, no-card flag, staff faces (first run: straight to MainActivity)
        waitFor("MainActivity") { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The hotel name comes from the backend's seeded account.
        assertEquals("西湖旅馆", user.lvmc)
        assertTrue(noCardSupport)
        // The login screen finishes once it starts MainActivity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun forgottenPasswordIsResetWithTheSmsCode() {
        val backend = TestBackend.start()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        click(login.findViewById<TextView>(R.id.login_find_pwd))
        val find = next(login, FindPasswordActivity::class.java).get()
        find.findViewById<EditText>(R.id.et_phone).setText(TestBackend.PHONE)
        click(find.findViewById(R.id.btn_get_verify))
        // While the countdown runs, the button text ends in "s后重发" and the button stays disabled.
        waitFor("the countdown") { find.findViewById<TextView>(R.id.btn_get_verify).text.endsWith("s后重发") }
        assertFalse(find.findViewById<TextView>(R.id.btn_get_verify).isEnabled)
        // sentCode returns the code the backend generated for this phone, so no SMS is needed.
        find.findViewById<EditText>(R.id.et_msg_verify).setText(backend.sentCode(TestBackend.PHONE))
        click(find.findViewById(R.id.btn_next_step))
        val reset = next(find, ResetPasswordActivty::class.java).get()
        reset.findViewById<EditText>(R.id.et_password_first).setText("654321")
        reset.findViewById<EditText>(R.id.et_password_second).setText("654321")
        click(reset.findViewById(R.id.btn_submit))
        waitFor("the success dialog") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.btn_go_login) != null }
        click(ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.btn_go_login))
        // The success dialog's button leads back to LoginActivity.
        assertEquals(LoginActivity::class.java.name, shadowOf(reset).nextStartedActivity.component!!.className)

        backend.setHotelPaid(TestBackend.LVBM, true)
        val again = TestBackend.logIn("654321")
        // The new password "654321" logs in and reaches the next screen.
        waitFor("MainActivity") { shadowOf(again).peekNextStartedActivity() != null }
    }

    @Test
    fun aNewVersionIsOfferedAndDownloaded() {
        val backend = TestBackend.start()
        backend.setHotelPaid(TestBackend.LVBM, true)
        // Reporting version "2.0.0" makes the login flow offer an update dialog.
        backend.setVersion("2.0.0", "1")
        val activity = TestBackend.logIn()
        waitFor("the update dialog") { ShadowDialog.getLatestDialog() is androidx.appcompat.app.AlertDialog }
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // BUTTON_POSITIVE comes from DialogInterface, imported under the alias AlertDialog. The
        // dialog itself is the appcompat AlertDialog.
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE))
        assertTrue(activity.up)
        // When the download completes, an ACTION_VIEW intent is started to hand the file to the
        // installer.
        waitFor("the installer") { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        assertEquals("100%", activity.proColl!!.progressText.text)
        // At 100% the progress dialog is closed.
        assertFalse(activity.proColl!!.al.isShowing)
    }
}
