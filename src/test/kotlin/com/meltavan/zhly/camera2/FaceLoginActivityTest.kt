/*
 * Drives staff face login, guest face scoring and the staff-face library under Robolectric against
 * the test backend. Each face test logs in through TestBackend, idles the main looper until the
 * camera fragment is ready, and feeds frames straight into captureCallBack: either the stored
 * staff photo cyryzps[0] or the synthetic frame from stranger(). Outcomes are read from the
 * activity's own fields, the next started activity or the latest dialog. The scoring test skips
 * the camera and calls checkFaceResult directly, stepping verifyCountTotal by hand to mark where
 * one capture ends and the next begins.
 */
package com.meltavan.zhly.camera2

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.widget.ListView
import android.widget.TextView
import com.meltavan.tool.cache.HAS_INIT_APP
import com.meltavan.tool.cache.saveSPBoolean
import com.meltavan.zhly.R
import com.meltavan.zhly.TestBackend
import com.meltavan.zhly.TestBackend.click
import com.meltavan.zhly.TestBackend.next
import com.meltavan.zhly.TestBackend.waitFor
import com.meltavan.zhly.login.LoginActivity
import com.meltavan.zhly.main.EmployeesActivity
import com.meltavan.zhly.main.MainActivity
import com.meltavan.zhly.utils.BitmapUtil
import com.meltavan.zhly.utils.NumberUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FaceLoginActivityTest {

    /** a camera frame of a face other than the staff's: a bright diagonal band */
    private fun stranger(): Bitmap {
        // The frame is deterministic: a pixel is white when |x − y| < 10. For example, (5, 12) is
        // white because the gap is 7, and (0, 20) is dark grey because the gap is 20.
        val b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)
        for (x in 0 until 64) for (y in 0 until 64) b.setPixel(x, y, if (kotlin.math.abs(x - y) < 10) Color.WHITE else Color.DKGRAY)
        return b
    }

    private fun camera(activity: androidx.appcompat.app.AppCompatActivity): CameraKitFragment {
        // Idling advances the Robolectric clock, so the delayed setup has run before the fragment
        // is looked up and fed a frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)) // Init() runs after 2 s
        return activity.supportFragmentManager.findFragmentById(R.id.ll_face_verify) as CameraKitFragment
    }

    /** logs in on a second run, which goes on to face login */
    private fun faceLogin(): Pair<LoginActivity, FaceLoginActivity> {
        TestBackend.start().setHotelPaid(TestBackend.LVBM, true)
        // Marking the app as already initialised makes this a second run, so login leads to
        // FaceLoginActivity rather than straight to MainActivity.
        saveSPBoolean(true, RuntimeEnvironment.getApplication(), HAS_INIT_APP)
        val login = TestBackend.logIn()
        return login to next(login, FaceLoginActivity::class.java).get()
    }

    @Test
    fun aStaffFaceLogsIn() {
        val (login, face) = faceLogin()
        // This photo is the staff face the backend holds, so a single capture is enough to log in.
        camera(face).captureCallBack(BitmapUtil.base64ToBitmap(cyryzps[0]))
        assertTrue(face.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }

    @Test
    fun threeMissesShowTheFailureDialogAndRetryStartsAgain() {
        val (_, face) = faceLogin()
        val camera = camera(face)
        // Three misses in a row leave the activity open and show the failure dialog instead.
        repeat(3) { camera.captureCallBack(stranger()) }
        assertFalse(face.isFinishing)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        click(dialog.findViewById<TextView>(R.id.face_fail_enter))
        assertEquals(0, face.verifyCountTotal)
        camera.captureCallBack(BitmapUtil.base64ToBitmap(cyryzps[0]))
        assertTrue(face.isFinishing)
    }

    @Test
    fun aGuestFaceScoreOf80PassesAndTheThirdBetween60And80Passes() {
        // FaceVerifyActivity is built with the ONEBYONE flag and no camera, so checkFaceResult can
        // be called on its own.
        val verify = Robolectric.buildActivity(FaceVerifyActivity::class.java,
            android.content.Intent().putExtra(FaceVerifyActivity.FACEFLAG, FaceVerifyActivity.ONEBYONE)).setup().get()
        // A score of exactly 80 returns a result at once, without needing any other capture.
        assertNotNull(verify.checkFaceResult("80", "a", 0))
        assertNull(verify.checkFaceResult("59.9", "b", 0))
        verify.verifyCountTotal++ // each capture counts once, however many stored people score between 60 and 80
        assertNull(verify.checkFaceResult("70", "c", 0))
        assertNull(verify.checkFaceResult("65", "c", 1))
        assertNull(verify.checkFaceResult("66", "c", 2))
        verify.verifyCountTotal++
        assertNull(verify.checkFaceResult("75", "d", 0))
        verify.verifyCountTotal++
        assertEquals("d", verify.checkFaceResult("61", "e", 0)!!.xczp) // the best of the three
        assertEquals("0", NumberUtil.commonMul("-", "100")) // a dash counts as 0
    }

    @Test
    fun addingAndDeletingAStaffFaceInTheLibrary() {
        val main = TestBackend.loginToMain()
        click(main.findViewById(R.id.to_mine_fragment))
        click(main.findViewById(R.id.mine_to_employees))
        val employees = next(main, EmployeesActivity::class.java).get()
        val list = employees.findViewById<ListView>(R.id.e_s_list)
        // The backend's library starts with one staff face. The add below must take the count to
        // 2.
        waitFor("the library") { list.adapter.count == 1 }
        click(employees.findViewById(R.id.e_s_add))
        val add = next(employees, FaceLoginActivity::class.java).get()
        TestBackend.backend.setHotelPaid(TestBackend.LVBM, false) // refused (0005): the next capture tries again
        camera(add).captureCallBack(stranger())
        // isUpdata drops back to false once the refusal arrives, which lets the second capture be
        // sent.
        waitFor("the refusal") { !add.isUpdata }
        TestBackend.backend.setHotelPaid(TestBackend.LVBM, true)
        camera(add).captureCallBack(stranger())
        waitFor("the new face") { list.adapter.count == 2 }
        // A successful add closes the capture screen.
        assertTrue(add.isFinishing)

        // Both rows' delete buttons are built from the adapter before either is clicked, so the
        // second click does not depend on the list refreshing first.
        val rows = (0..1).map { list.adapter.getView(it, null, list).findViewById<TextView>(R.id.item_e_delete) }
        rows.forEach { // both deletes confirmed before either reply
            it.performClick()
            val confirm = ShadowDialog.getLatestDialog()
            // Each delete opens a confirmation dialog titled with delete_confirm. logout_log_enter
            // is its confirm button.
            assertEquals(employees.getString(R.string.delete_confirm), confirm.findViewById<TextView>(R.id.dialog_title).text)
            confirm.findViewById<TextView>(R.id.logout_log_enter).performClick()
        }
        waitFor("the faces deleted") { list.adapter.count == 0 }
    }
}
