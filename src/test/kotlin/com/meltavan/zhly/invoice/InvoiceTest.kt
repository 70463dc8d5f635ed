/*
 * Covers invoice payment from end to end: the amount form, polling the payment status, the result
 * panel, the invoice QR code, the paged and filtered record list, and the PDF viewer. Payment is
 * completed by marking the order paid through TestBackend.backend, not by any real payer.
 * fillInvoice plays the guest's phone by posting the invoice form straight to the backend's HTTP
 * server. A run of extra pay-code requests then gives the record list twelve orders, enough for
 * two pages.
 */
package com.meltavan.zhly.invoice

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.meltavan.zhly.GET_HOTEL_PAY_CODE
import com.meltavan.zhly.R
import com.meltavan.zhly.SERVER
import com.meltavan.zhly.TestBackend
import com.meltavan.zhly.TestBackend.click
import com.meltavan.zhly.TestBackend.next
import com.meltavan.zhly.TestBackend.waitFor
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class InvoiceTest {

    /** the guest's phone filling the invoice form that the QR code opens */
    private fun fillInvoice(order: String) {
        // The body is already percent-encoded, form style, and the test requires a 200 reply. The
        // order code comes from backend.lastOrder.
        val c = URL(SERVER + "invoice/" + order).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write("title=%E8%A5%BF%E6%B9%96".toByteArray()) }
        assertEquals(200, c.responseCode)
    }

    @Test
    fun theAmountFormComputesTheUnitPriceAndCapsTheAmount() {
        val main = TestBackend.loginToMain()
        click(main.findViewById(R.id.main_to_invoice_pay))
        val form = next(main, PayInvoiceActivity::class.java).get()
        form.findViewById<EditText>(R.id.p_i_number).setText("3")
        form.findViewById<EditText>(R.id.p_i_amount).setText("100")
        // The unit price is the amount divided by the number, to two decimals: 100 / 3 = 33.333…,
        // shown as "33.33".
        assertEquals("33.33", form.findViewById<TextView>(R.id.p_i_unit_price).text)
        form.findViewById<EditText>(R.id.p_i_amount).setText("123456")
        // An amount above the cap is replaced by the cap 99999.99, not cut short.
        assertEquals("99999.99", form.findViewById<EditText>(R.id.p_i_amount).text.toString())
        form.findViewById<EditText>(R.id.p_i_amount).setText("12.345") // two decimals at most
        // An input with three decimals is rejected, and the field is cleared.
        assertEquals("", form.findViewById<EditText>(R.id.p_i_amount).text.toString())
    }

    @Test
    fun anInvoiceIsPaidOnlyWhenTestCodeSaysSoThenItsRecordsAreFilteredAndPaged() {
        val main = TestBackend.loginToMain()
        val backend = TestBackend.backend
        click(main.findViewById(R.id.main_to_invoice_pay))
        val form = next(main, PayInvoiceActivity::class.java).get()
        form.findViewById<EditText>(R.id.p_i_number).setText("2")
        form.findViewById<EditText>(R.id.p_i_amount).setText("100")
        click(form.findViewById(R.id.p_i_pay_invoice))
        val pay = next(form, HotelPayActivity::class.java).get()
        Thread.sleep(2500)
        TestBackend.waitFor("a poll") { true }
        assertFalse(pay.isFinishing) // unpaid: still polling
        // lastOrder("invoice") gives the order this payment created. It is needed both to mark it
        // paid and to fill its invoice.
        val order = backend.lastOrder("invoice")
        backend.setOrderPaid(order)
        // Once the order is paid, the next poll opens the result screen with its success panel
        // shown.
        val result = next(pay, HotelPayResultActivity::class.java).get()
        assertEquals(View.VISIBLE, result.findViewById<LinearLayout>(R.id.h_p_r_s_ll).visibility)
        click(result.findViewById(R.id.h_p_r_open_invoice))
        val code = next(result, InvoiceCodeActivity::class.java).get()
        waitFor("the invoice QR code") { code.findViewById<ImageView>(R.id.i_c_code).drawable != null }
        fillInvoice(order)
        repeat(11) { TestBackend.call(GET_HOTEL_PAY_CODE, mapOf("amount" to "10.00", "quantity" to "1", "price" to "10.00", "bz" to "", "phone" to "")) }

        click(main.findViewById(R.id.main_to_invoice_record))
        val records = next(main, InvoiceRecordActivity::class.java).get()
        val list = records.findViewById<ListView>(R.id.i_r_list)
        waitFor("the first page") { list.adapter.count == 10 }
        // The pull gestures below need the list on screen with a nonzero height.
        waitFor("its rows on screen") { list.childCount > 0 && list.getChildAt(0).isShown && list.getChildAt(0).height > 0 }
        assert(records.findViewById<TextView>(R.id.i_r_total_text).text.startsWith("订单数量12"))
        val refresh = records.findViewById<SmartRefreshLayout>(R.id.i_r_refreshLayout)
        val t = SystemClock.uptimeMillis()
        refresh.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 600f, 0))
        // A drag from y 600 to y 100 pulls the list up and loads the second page, so the count
        // rises from 10 to 12.
        refresh.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10f, 100f, 0)) // pull up: more
        waitFor("the second page") { list.adapter.count == 12 }
        refresh.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 100f, 0))
        // A drag from y 100 to y 600 pulls it down and reloads from the start, dropping the count
        // back to 10.
        refresh.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10f, 600f, 0)) // pull down: afresh
        list.layout(list.left, list.top, list.right, list.bottom - 1) // moved while the refresh is under way
        waitFor("the first page again") { list.adapter.count == 10 }

        val screen = records.findViewById<View>(R.id.i_r_nav_screen_include)
        // Both spinners are set to position 1, and nav_enter applies the filter. The test name
        // says this leaves only paid, invoiced orders.
        screen.findViewById<Spinner>(R.id.pay_state_spinner).setSelection(1)
        screen.findViewById<Spinner>(R.id.invoice_state_spinner).setSelection(1)
        click(screen.findViewById(R.id.nav_enter))
        waitFor("the paid and invoiced one") { list.adapter.count == 1 }
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        val pdf = next(records, InvoicePdfActivity::class.java).get()
        waitFor("the PDF") { pdf.findViewById<LinearLayout>(R.id.pdf_ll).childCount > 0 }
        // The PDF is shown as a ViewPager inside pdf_ll, with one page.
        assertEquals(1, (pdf.findViewById<LinearLayout>(R.id.pdf_ll).getChildAt(0) as ViewPager).adapter!!.count)
    }

    @Test
    fun aFailedPaymentShowsTheFailurePanel() {
        TestBackend.loginToMain()
        val intent = Intent(org.robolectric.RuntimeEnvironment.getApplication(), HotelPayResultActivity::class.java)
            .putExtra(HotelPayResultActivity.FLAG, HotelPayResultActivity.PayType.ServiceFail)
        val result = Robolectric.buildActivity(HotelPayResultActivity::class.java, intent).setup().get()
        // A failure hides the success panel and shows h_p_r_f_ll in its place.
        assertEquals(View.GONE, result.findViewById<LinearLayout>(R.id.h_p_r_s_ll).visibility)
        assertEquals(View.VISIBLE, result.findViewById<LinearLayout>(R.id.h_p_r_f_ll).visibility)
        assertNotNull(result)
    }
}
