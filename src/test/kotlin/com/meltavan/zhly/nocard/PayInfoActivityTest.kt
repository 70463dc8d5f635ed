/*
 * Walks through paying the hotel's unpaid service fee: login leads to PayInfoActivity, the fee and
 * hotel name load, and the second ticket type is chosen by tapping the picker. Paying is refused
 * until the agreement is signed. The agreement is signed by calling its Js bridge as the page
 * script would: one handwritten page per character, then the name, then the contact inputs. The
 * backend that started with the unpaid fee then marks the service order paid, which ends on
 * PayResultActivity flagged Service.
 */
package com.meltavan.zhly.nocard

import android.os.SystemClock
import android.view.MotionEvent
import android.widget.TextView
import com.meltavan.independentmodule.handwrite.LinePathView
import com.meltavan.zhly.R
import com.meltavan.zhly.TestBackend
import com.meltavan.zhly.TestBackend.click
import com.meltavan.zhly.TestBackend.next
import com.meltavan.zhly.TestBackend.waitFor
import com.meltavan.zhly.widget.Picker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PayInfoActivityTest {

    /**
     * Feeds the pad one down, move, up gesture. All three events share the downTime t, and their
     * event times rise 10 ms apart.
     */
    private fun stroke(view: LinePathView) {
        val t = SystemClock.uptimeMillis()
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        view.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 5f, 5f, 0))
        view.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 9f, 3f, 0))
    }

    @Test
    fun theUnpaidServiceFeeIsOrderedSignedAndPaid() {
        val backend = TestBackend.start() // the hotel's fee is unpaid
        val login = TestBackend.logIn()
        val info = next(login, PayInfoActivity::class.java).get()
        // The ticket info is loaded once the service fee shows 980.00元.
        waitFor("the ticket info") { info.findViewById<TextView>(R.id.p_i_service_pay).text == "980.00元" }
        assertEquals("西湖旅馆", info.findViewById<TextView>(R.id.p_i_hotel_name).text)

        click(info.findViewById(R.id.p_i_ticket_type))
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        val picker = popup.findViewById<Picker>(R.id.pop_nation_list)
        val t = SystemClock.uptimeMillis()
        // For example, a picker 500 px high gives 250 + 100 = 350, a point one fifth of the height
        // below the centre.
        val below = picker.height / 2f + picker.height / 5f // the next one down
        // Down and up at the same point, with no move between them, make a tap and not a scroll.
        picker.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, below, 0))
        picker.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1f, below, 0))
        click(popup.findViewById(R.id.pop_nation_enter))
        assertEquals("专用发票", info.findViewById<TextView>(R.id.p_i_ticket_type).text)

        click(info.findViewById(R.id.p_i_to_pay))
        // Paying before the agreement is signed only shows this toast.
        assertEquals("请先签署服务协议", ShadowToast.getTextOfLatestToast())

        // the agreement page: its "sign" control and its inputs, as its script calls them
        click(info.findViewById(R.id.p_i_agreement))
        val agreement = next(info, PayAgreementActivity::class.java).get()
        // Calls the bridge method directly, which starts PaySignActivity.
        PayAgreementActivity.Js(agreement).getSign()
        val sign = next(agreement, PaySignActivity::class.java).get()
        val pad = sign.findViewById<LinePathView>(R.id.p_s_linepath)
        // Each of the 30 pages gets one stroke and is then advanced with p_s_next.
        repeat(30) { // the sentence, one character a page
            stroke(pad)
            sign.findViewById<TextView>(R.id.p_s_next).performClick()
        }
        stroke(pad) // the name
        sign.findViewById<TextView>(R.id.p_s_finish).performClick()
        // Finishing leaves the assembled signature in the static PaySignActivity.assembleBitmap.
        assertNotNull(PaySignActivity.assembleBitmap)
        // Hands the contact inputs over as the page script would, after which checkAgreement
        // holds.
        PayAgreementActivity.Js(agreement).getInputOut("0571-88000000", "13912345678")
        assert(agreement.checkAgreement())

        click(info.findViewById(R.id.p_i_to_pay))
        val pay = next(info, PayActivity::class.java).get()
        // The order is taken from the backend started above, by its "service" kind.
        val order = backend.lastOrder("service")
        backend.setOrderPaid(order)
        val result = next(pay, PayResultActivity::class.java).get()
        assertEquals(PayResultActivity.PayType.Service, result.intent.getSerializableExtra(PayResultActivity.FLAG))
    }
}
