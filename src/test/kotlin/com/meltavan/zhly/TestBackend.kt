package com.meltavan.zhly

import android.os.Looper
import android.view.View
import com.meltavan.stubs.backend.Backend
import com.meltavan.stubs.backend.BackendServer
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** The replacement backend for the tests, started once, and what the tests need to drive the app. */
object TestBackend {
    const val PHONE = "13800138000"
    const val PASSWORD = "123456"
    const val LVBM = "HZ0001"
    private val server: BackendServer by lazy { BackendServer.start() }

    /** the backend, with the app's server setting pointing at it */
    fun start(): Backend {
        System.setProperty("zhly.server", server.url())
        return server.backend
    }

    /** runs the main looper until the condition holds (HTTP replies arrive from other threads) */
    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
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
}
