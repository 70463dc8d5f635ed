package com.meltavan.zhly.nocard

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import com.meltavan.tool.system.cameraUri
import com.meltavan.zhly.R
import com.meltavan.zhly.TestBackend
import com.meltavan.zhly.TestBackend.click
import com.meltavan.zhly.TestBackend.next
import com.meltavan.zhly.TestBackend.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NoCardStayActivityTest {

    /**
     * Sets the text of the EditText with the given id on the given activity.
     */
    private fun text(activity: Activity, id: Int, value: String) = activity.findViewById<EditText>(id).setText(value)

    @Test
    fun aGuestWithoutACardIsCheckedInOnceTheFeeIsPaid() {
        // next returns an ActivityController for the activity started from the one it is given, so
        // get() yields the running screen.
        val main = TestBackend.loginToMain()
        click(main.findViewById(R.id.main_to_no_card))
        val stay = next(main, NoCardStayActivity::class.java).get()
        text(stay, R.id.n_c_name, "孙八")
        text(stay, R.id.n_c_id_card, "330106199001154321")
        click(stay.findViewById(R.id.n_c_submit))
        // This ID number is refused by format. The one set next differs only in its last digit.
        assertEquals("请录入符合格式的身份证号", ShadowToast.getTextOfLatestToast())
        text(stay, R.id.n_c_id_card, "330106199001154329")

        // the room, from "全部" types
        val rooms = stay.findViewById<GridView>(R.id.nav_room_grid)
        waitFor("the rooms") { rooms.adapter.count == 5 } // those of the district not under repair
        // The position is looked up by room name in stay.roomList, so the click hits room 103
        // whatever order the rooms come in.
        val i = stay.roomList.indexOf("103")
        // The clicked view is built through the adapter for that position and not taken from the
        // grid's children.
        rooms.performItemClick(rooms.adapter.getView(i, null, rooms), i, 0)
        // Confirming copies the chosen room into n_c_select_room.
        click(stay.findViewById(R.id.nav_enter))
        assertEquals("103", stay.findViewById<TextView>(R.id.n_c_select_room).text)

        // the nation, from the picker
        click(stay.findViewById(R.id.n_c_nation))
        // The nation picker opens as a PopupWindow, found as the application's latest popup.
        // Confirming without scrolling keeps the default entry, 汉族.
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        click(popup.contentView.findViewById(R.id.pop_nation_enter))
        assertEquals("汉族", stay.findViewById<TextView>(R.id.n_c_nation).text)

        text(stay, R.id.n_c_hotel_address, "浙江省杭州市")
        text(stay, R.id.n_c_phone, "1391234567")
        click(stay.findViewById(R.id.n_c_submit))
        // A ten-digit phone number is refused, and the eleven-digit one set next passes.
        assertEquals("请录入符合格式的手机号", ShadowToast.getTextOfLatestToast())
        text(stay, R.id.n_c_phone, "13912345678")

        // the photo, from the camera
        click(stay.findViewById(R.id.n_c_camera))
        val photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF886644.toInt()) }
        // cameraUri is set by the camera click above. The photo must be on it before the result
        // arrives, because the result carries no data intent.
        stay.contentResolver.openOutputStream(cameraUri!!)!!.use { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The result is fed back against the intent of the activity the camera click started for a
        // result.
        shadowOf(stay).receiveResult(shadowOf(stay).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertNotNull((stay.findViewById<ImageView>(R.id.n_c_camera).drawable as BitmapDrawable).bitmap)

        TestBackend.nearTheHotel()
        click(stay.findViewById(R.id.n_c_submit))
        val pay = next(stay, PayActivity::class.java).get()
        assertNotNull((pay.findViewById<ImageView>(R.id.p_pay_code).drawable as BitmapDrawable).bitmap)
        // The sleep plus idling the main looper runs work posted with a delay. The pay screen must
        // still be open while the order is unpaid.
        Thread.sleep(1500)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(!pay.isFinishing) // unpaid: still waiting
        // Marks the latest "nocard" order as paid, after which the pay screen opens
        // PayResultActivity flagged NoCardStay.
        TestBackend.backend.setOrderPaid(TestBackend.backend.lastOrder("nocard"))
        val result = next(pay, PayResultActivity::class.java).get()
        assertEquals(PayResultActivity.PayType.NoCardStay, result.intent.getSerializableExtra(PayResultActivity.FLAG))
    }
}
