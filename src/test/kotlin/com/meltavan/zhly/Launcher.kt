package com.meltavan.zhly

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.meltavan.stubs.backend.BackendServer
import com.meltavan.stubs.idcard.DecodingServer
import com.meltavan.zhly.login.LoginActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * The program's start (README): the replacement backend and the decoding server from stubs/, then LoginActivity as the
 * manifest launches it, under Robolectric with native graphics. Writes what the screen shows to
 * target/screen.png and its visible texts to target/screen.txt. Not a test: run it with -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h760dp-mdpi")
class Launcher {

    private fun texts(view: View, out: MutableList<String>) {
        if (view.visibility != View.VISIBLE) return
        if (view is EditText) out.add("[${view.text.ifEmpty { view.hint ?: "" }}]")
        else if (view is TextView && view.text.isNotEmpty()) out.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), out)
    }

    @Test
    fun start() {
        val server = BackendServer.start()
        val cards = DecodingServer.start()
        println("backend: ${server.url()}")
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = mutableListOf<String>()
        texts(root, texts)
        File("target/screen.txt").writeText(texts.joinToString("\n") + "\n")
        println(texts.joinToString(" | "))
        server.stop()
        cards.stop()
    }
}
