package com.meltavan.zhly

import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager
import org.robolectric.RuntimeEnvironment
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import com.meltavan.stubs.backend.Backend
import com.meltavan.stubs.backend.BackendServer
import com.meltavan.zhly.login.LoginActivity
import com.meltavan.zhly.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The replacement backend for the tests, started once, and what the tests need to drive the app. */
object TestBackend {
    const val PHONE = "13800138000"
    const val PASSWORD = "123456"
    const val LVBM = "HZ0001"
    private var server: BackendServer? = null
    val backend: Backend get() = server!!.backend

    /** a fresh backend (the seed's data), with the app's server setting pointing at it */
    fun start(): Backend {
        // androidx's FileProvider keeps the first test's app folders in a static cache: each test has its own
        androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
        server?.stop()
        server = BackendServer.start()
        return server!!.backend
    }

    /** runs the main looper until the condition holds (HTTP replies arrive from other threads) */
    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        assertTrue("timed out waiting for $what", condition())
    }

    /** a click as a person makes it: setOnNotFastClick drops one within 400 ms (real time) of the last */
    fun click(view: View) {
        Thread.sleep(450)
        assertTrue(view.performClick())
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** the next activity of this type that [from] starts (waiting for it; others, such as the permission request, are passed over) */
    fun <T : Activity> started(from: Activity, type: Class<T>): Intent {
        var intent: Intent? = null
        waitFor("${type.simpleName} to start") {
            while (intent == null && shadowOf(from).peekNextStartedActivity() != null) {
                intent = shadowOf(from).nextStartedActivity.takeIf { it.component?.className == type.name }
            }
            intent != null
        }
        return intent!!
    }

    /** the activity that [from] starts next, created as Android would */
    fun <T : Activity> next(from: Activity, type: Class<T>): ActivityController<T> =
        Robolectric.buildActivity(type, started(from, type)).setup()

    /** fills LoginActivity's form (the agreement ticked) and taps 登录 */
    fun logIn(password: String = PASSWORD): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.login_phone_et).setText(PHONE)
        login.findViewById<EditText>(R.id.login_pwd_et).setText(password)
        login.findViewById<CheckBox>(R.id.login_check_agreement).isChecked = true
        click(login.findViewById(R.id.login_btn))
        return login
    }

    /** logs in through LoginActivity (the hotel's fee paid by test code) and returns the MainActivity it opens */
    fun loginToMain(): MainActivity {
        start().setHotelPaid(LVBM, true)
        return next(logIn(), MainActivity::class.java).get()
    }

    /** a request through the app's own Http with the logged-in user's token; the reply's status must be 0000 */
    fun call(url: String, content: Any): com.meltavan.tool.http.SuccessData {
        var reply: com.meltavan.tool.http.SuccessData? = null
        com.meltavan.tool.http.Http.postjson {
            this.url = url
            jsonParam = toParamString(thisIsContent(buildParam(), content))
            success { reply = it }
        }
        waitFor(url) { reply != null }
        assertEquals("0000", reply!!["status"])
        return reply!!
    }

    /** checks a guest in, as the check-in screens send it */
    fun checkIn(name: String, idNumber: String, roomid: String) {
        call(STAY_ROOM_SINGLE, mapOf("lvbm" to LVBM, "xm" to name, "zjhm" to idNumber, "zjlx" to "11", "roomid" to roomid, "zjzp" to "", "xczp" to ""))
    }

    /** the device's location (GPS), 15 m from the hotel's coordinates in the seed */
    fun nearTheHotel() {
        val lm = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 30.2742
            longitude = 120.1552
            time = System.currentTimeMillis()
        })
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** checks a team in through the app's own Http: pairs of room id and ID number */
    fun teamCheckIn(name: String, vararg members: Pair<String, String>) {
        val lkxx = members.mapIndexed { i, (roomid, id) -> mapOf("xm" to "成员${i + 1}", "zjhm" to id, "zjlx" to "11", "roomid" to roomid) }
        call(STAY_ROOM_TEAM, mapOf("tdmc" to name, "rzsj" to "", "lkxx" to lkxx))
    }
}
