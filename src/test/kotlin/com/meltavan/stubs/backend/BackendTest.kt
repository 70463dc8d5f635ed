package com.meltavan.stubs.backend

import com.meltavan.tool.http.Http
import com.meltavan.tool.http.SuccessData
import com.meltavan.zhly.ADD_PHOTO
import com.meltavan.zhly.ALL_PHOTO
import com.meltavan.zhly.CANCEL_EXIT_ROOM
import com.meltavan.zhly.CHECK_PAY
import com.meltavan.zhly.DELTETE_PHOTO
import com.meltavan.zhly.EXCHANGE_ROOM
import com.meltavan.zhly.EXIT_ROOM_SINGLE
import com.meltavan.zhly.GET_HOTEL_PAY_CODE
import com.meltavan.zhly.GET_HOTEL_PAY_STATE
import com.meltavan.zhly.GET_INVOICE_RECORD
import com.meltavan.zhly.GET_PAY_CODE
import com.meltavan.zhly.LOGIN
import com.meltavan.zhly.Param
import com.meltavan.zhly.SCAN_ROOM_STATE
import com.meltavan.zhly.STAY_ROOM_SINGLE
import com.meltavan.zhly.TIME_UP_CLOCK
import com.meltavan.zhly.TOTAL_ROOM_INFO
import com.meltavan.zhly.TestBackend
import com.meltavan.zhly.TestBackend.waitFor
import com.meltavan.zhly.toParamString
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackendTest {
    private lateinit var backend: Backend
    private var token = ""

    private fun form(url: String, data: String): SuccessData {
        var reply: SuccessData? = null
        Http.post { this.url = url; minus("data", data); success { reply = it } }
        waitFor(url) { reply != null }
        return reply!!
    }

    private fun call(url: String, vararg content: Pair<String, Any>): SuccessData {
        var reply: SuccessData? = null
        Http.postjson {
            this.url = url
            jsonParam = toParamString(Param(token, mutableMapOf(*content)))
            success { reply = it }
        }
        waitFor(url) { reply != null }
        return reply!!
    }

    private fun login(password: String = TestBackend.PASSWORD): SuccessData =
        form(LOGIN, """{"phone":"${TestBackend.PHONE}","password":"$password","deviceId":"d","nfcId":"n"}""").also {
            token = it["token"] as String? ?: ""
        }

    @Before
    fun paidHotel() {
        backend = TestBackend.start()
        backend.setHotelPaid(TestBackend.LVBM, true)
    }

    @Test
    fun loginChecksThePasswordAndLaterCallsNeedTheToken() {
        assertEquals("0001", login("wrong")["status"])
        assertEquals("0002", call(TOTAL_ROOM_INFO, "locale" to "")["status"])
        assertEquals("0000", login()["status"])
        assertEquals("0000", call(TOTAL_ROOM_INFO, "locale" to "")["status"])
    }

    @Test
    fun theServiceFeeIsUnpaidUntilTestCodeSetsItPaid() {
        backend.setHotelPaid(TestBackend.LVBM, false)
        assertEquals("0005", login()["status"])
        assertEquals("1", call(TIME_UP_CLOCK)["lgdq"])
        assertEquals("0005", call(SCAN_ROOM_STATE, "fjzt" to "", "fjlx" to "", "fjbm" to "", "locale" to "")["status"])
        val order = call(GET_PAY_CODE, "lvbm" to TestBackend.LVBM)["orderId"] as String
        assertEquals("", call(CHECK_PAY, "orderId" to order)["zfzt"])
        backend.setOrderPaid(order)
        assertEquals("1", call(CHECK_PAY, "orderId" to order)["zfzt"])
        assertEquals("0", call(TIME_UP_CLOCK)["lgdq"])
        assertEquals("0000", login()["status"])
    }

    private fun room(fjbm: String): Map<*, *> =
        (call(SCAN_ROOM_STATE, "fjzt" to "", "fjlx" to "", "fjbm" to fjbm, "locale" to "")["rooms"] as List<*>)
            .map { it as Map<*, *> }.first { it["fjbm"] == fjbm }

    @Test
    fun aCheckInOccupiesTheRoomAnExchangeMovesItACheckOutFreesIt() {
        login()
        val guest = mapOf("xm" to "赵六", "zjhm" to "330106199001154329", "zjlx" to "11", "roomid" to "R102", "fjbm" to "102")
        assertEquals("0000", call(STAY_ROOM_SINGLE, *guest.toList().toTypedArray())["status"])
        assertEquals("0001", call(STAY_ROOM_SINGLE, *guest.toList().toTypedArray())["status"]) // already staying
        val occupied = room("102")
        assertEquals("1", occupied["fjzt"])
        val ddlsh = ((occupied["rzxx"] as List<*>)[0] as Map<*, *>)["ddlsh"] as String
        assertEquals("0001", call(EXCHANGE_ROOM, "fjbm" to "102", "fjbmd" to "301", "ddlsh" to ddlsh, "sfjn" to "1")["status"]) // repair
        assertEquals("0000", call(EXCHANGE_ROOM, "fjbm" to "102", "fjbmd" to "201", "ddlsh" to ddlsh, "sfjn" to "1")["status"])
        assertEquals("0", room("102")["fjzt"])
        assertEquals("1", room("201")["fjzt"])
        val order = mapOf("ddlsh" to ddlsh, "sfjn" to "1", "tdid" to ddlsh, "zjhm" to "", "xm" to "赵六", "zjlx" to "11")
        assertEquals("0000", call(EXIT_ROOM_SINGLE, "tfrylist" to listOf(order))["status"])
        assertEquals("0", room("201")["fjzt"])
        assertEquals("1", call(TOTAL_ROOM_INFO, "locale" to "")["tfrs"])
        assertEquals("0000", call(CANCEL_EXIT_ROOM, "qxtflist" to listOf(order))["status"])
        assertEquals("1", room("201")["fjzt"])
    }

    @Test
    fun theFaceLibraryAddsAndDeletes() {
        login()
        val before = (call(ALL_PHOTO, "updatetime" to "")["piclist"] as List<*>).size
        assertEquals("0000", call(ADD_PHOTO, "piclist" to listOf(mapOf("zpxx" to "QUJD")))["status"])
        val photos = call(ALL_PHOTO, "updatetime" to "")["piclist"] as List<*>
        assertEquals(before + 1, photos.size)
        val id = (photos.last() as Map<*, *>)["id"] as String
        assertEquals("0000", call(DELTETE_PHOTO, "piclist" to listOf(mapOf("id" to id)))["status"])
        assertEquals("0001", call(DELTETE_PHOTO, "piclist" to listOf(mapOf("id" to id)))["status"])
        assertEquals(before, (call(ALL_PHOTO, "updatetime" to "")["piclist"] as List<*>).size)
    }

    @Test
    fun invoicesArePaidOnlyByTestCodeAndListedByPageAndFilter() {
        login()
        val orders = (1..12).map {
            call(GET_HOTEL_PAY_CODE, "amount" to "$it.00", "quantity" to "1", "price" to "$it.00", "bz" to "", "phone" to "")["ddbh"] as String
        }
        assertEquals("0", call(GET_HOTEL_PAY_STATE, "ddbh" to orders[0])["payment"])
        backend.setOrderPaid(orders[0])
        assertEquals("1", call(GET_HOTEL_PAY_STATE, "ddbh" to orders[0])["payment"])
        fun page(zfzt: String, page: Int) = call(GET_INVOICE_RECORD, "zfzt" to zfzt, "kpzt" to "", "cjsjStart" to "",
            "cjsjEnd" to "", "page" to page)
        val first = page("", 1)
        assertEquals(10, (first["list"] as List<*>).size)
        assertEquals(orders.size.toString(), first["size"])
        assertEquals(2, (page("", 2)["list"] as List<*>).size)
        val paid = page("1", 1)
        assertEquals(orders[0], ((paid["list"] as List<*>).single() as Map<*, *>)["ddbh"])
        assertEquals("1.00", paid["amountReceived"])
    }
}
