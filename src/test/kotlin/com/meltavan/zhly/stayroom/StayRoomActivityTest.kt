/*
 * Checks the card-based single check-in. A card is either tapped over the phone's NFC, delivered
 * as a new intent, or read by an attached OTG reader when the NFC feature is off. Card data comes
 * from the TestCards service, which these tests start or stop. In the main flow, the card's photo
 * is reused as the camera capture so the face check passes before the stay is sent. The other
 * tests cover an unknown card on both paths and the TestCards service being stopped.
 */
package com.meltavan.zhly.stayroom

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.meltavan.zhly.R
import com.meltavan.zhly.TestBackend
import com.meltavan.zhly.TestBackend.click
import com.meltavan.zhly.TestBackend.next
import com.meltavan.zhly.TestBackend.waitFor
import com.meltavan.zhly.TestCards
import com.meltavan.zhly.camera2.CameraKitFragment
import com.meltavan.zhly.camera2.FaceVerifyActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import com.meltavan.stubs.usb.OtgNfcReader
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StayRoomActivityTest {

    @Test
    fun aTappedCardChecksTheGuestIn() {
        val app = RuntimeEnvironment.getApplication()
        // With the NFC feature on, the activity expects tapped cards by intent and does not build
        // the OTG reader.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        TestCards.start()
        val main = TestBackend.loginToMain()
        waitFor("home") { main.findViewById<TextView>(R.id.main_hotel_name) != null }
        click(main.findViewById(R.id.main_to_stay_room))
        val controller = next(main, StayRoomActivity::class.java)
        val stay = controller.get()
        // Delivers the tag intent as if the card were tapped while the screen is open.
        controller.newIntent(TestCards.tap(TestCards.LI_MING))
        waitFor("the card's holder") { stay.findViewById<TextView>(R.id.s_r_name).text == "李明" }
        // The ID number is masked: the first 5 and last 3 of its 18 digits are shown, with 10
        // asterisks between them.
        assertEquals("33010**********329", stay.findViewById<TextView>(R.id.s_r_id_card_number).text)
        // The card's photo is kept to be fed to the camera as the guest's face.
        val photo = (stay.findViewById<ImageView>(R.id.inpnt_id_card).drawable as BitmapDrawable).bitmap

        val grid = stay.findViewById<GridView>(R.id.nav_room_grid)
        waitFor("the rooms") { grid.adapter.count > 0 }
        val names = RoomAdapter(stay, arrayListOf("大", "大床", "大床房")) // four to a row: CJK names past two are cut
        // 大 and 大床 fit as they are, while 大床房 keeps its first two characters plus "..".
        assertEquals(listOf("大", "大床", "大床.."), (0..2).map { (names.getView(it, null, grid) as TextView).text.toString() })
        grid.performItemClick(grid.adapter.getView(0, null, grid), 0, 0)
        click(stay.findViewById(R.id.nav_enter))
        // Position 0 of the grid is room 101.
        assertEquals("101", stay.findViewById<TextView>(R.id.s_r_room_number).text)
        stay.findViewById<EditText>(R.id.s_r_phone).setText("13912345678")
        click(stay.findViewById(R.id.s_r_now_stay))

        val verify = next(stay, FaceVerifyActivity::class.java).get()
        TestBackend.nearTheHotel()
        // Two seconds of looper time let the face screen's posted start-up work run before its
        // fragment is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        val camera = verify.supportFragmentManager.findFragmentById(R.id.ll_face_verify) as CameraKitFragment
        // Feeding an immutable ARGB_8888 copy of the card's own photo is enough for the face check
        // to finish the verify screen.
        camera.captureCallBack(photo.copy(Bitmap.Config.ARGB_8888, false))
        waitFor("the face check") { verify.isFinishing }
        // the guest is within 0.2 km of the hotel: STAY_ROOM_SINGLE, and the form is cleared for the next one
        waitFor("the stay") { stay.findViewById<TextView>(R.id.s_r_name).text == "" }
    }

    /**
     * Turns NFC on, logs in and opens the stay screen. Starting or stopping TestCards is left to
     * the caller.
     */
    private fun openStayRoom(): ActivityController<StayRoomActivity> {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val main = TestBackend.loginToMain()
        click(main.findViewById(R.id.main_to_stay_room))
        return next(main, StayRoomActivity::class.java)
    }

    @Test
    fun aPhoneWithoutNfcReadsCardsThroughTheExternalReader() {
        TestCards.start()
        val reader = OtgNfcReader.attach(RuntimeEnvironment.getApplication())
        // The card is put on the reader before the stay screen opens, so it is read without any
        // tap.
        reader.put(TestCards.LI_MING)
        val main = TestBackend.loginToMain() // no NFC feature: StayRoomActivity builds the OTG reader
        click(main.findViewById(R.id.main_to_stay_room))
        val controller = next(main, StayRoomActivity::class.java)
        val stay = controller.get()
        waitFor("the card's holder") { stay.findViewById<TextView>(R.id.s_r_name).text == "李明" }
        assertEquals("33010**********329", stay.findViewById<TextView>(R.id.s_r_id_card_number).text)
        assertNotNull((stay.findViewById<ImageView>(R.id.inpnt_id_card).drawable as BitmapDrawable).bitmap)
        reader.put(TestCards.UNKNOWN)
        // Through the OTG reader, an unknown card gives "读卡失败", not the NFC path's message.
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "读卡失败" }
        controller.pause().stop().destroy()
        reader.detach()
    }

    @Test
    fun anUnknownCardIsRefused() {
        TestCards.start()
        val controller = openStayRoom()
        controller.newIntent(TestCards.tap(TestCards.UNKNOWN))
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "刷卡失败,请重新放置身份证!" }
        // A refused card leaves the name field empty.
        assertEquals("", controller.get().findViewById<TextView>(R.id.s_r_name).text)
    }

    @Test
    fun theDecodingServerDown() {
        // With the service stopped, the failure toast comes on opening alone, with no card tapped.
        TestCards.stop()
        openStayRoom()
        waitFor("the connection failure") { ShadowToast.getTextOfLatestToast() == "连接服务器失败" }
    }
}
