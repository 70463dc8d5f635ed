/*
 * Passes OkHttp WebSocket events on to a Submit. On open it stores the socket, starts a repeating
 * heartbeat if submit.beat is set, and then fires the open callback. Text and binary messages go
 * to successCall, and failures go to failCall. Close and failure both cancel the heartbeat timer,
 * and the shared socket variable is written here and read by the heartbeat task.
 */
package com.meltavan.tool.http

import com.meltavan.tool.loge
import java.util.Timer
import java.util.TimerTask
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/**
 * des 用来做WebSocket得监听
 */
class SubmitSocketOpenListener(private val submit: Submit) : WebSocketListener() {
    /**
     * Kept so that onClosed and onFailure can stop the heartbeat.
     */
    private var timer: Timer? = null

    override fun onOpen(webSocket: WebSocket, response: Response) {
        super.onOpen(webSocket, response)
        socket = webSocket
        loge("连接成功", "onOpen")
        if (submit.beat != null) {
            // 发送心跳包
            val timer = Timer().also { this.timer = it }
            val task = object : TimerTask() {
                override fun run() {
                    // Reads socket on each tick, so sends are skipped once onClosed has set it to
                    // null.
                    socket?.send(submit.beat!!.data)
                }
            }
            // The first send comes after one interval and then repeats every interval; for
            // example, 5000 sends at 5 s, 10 s and so on.
            timer.schedule(task, submit.beat!!.beat, submit.beat!!.beat)
        }

        submit._socketOpen.invoke()
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        super.onMessage(webSocket, bytes)
        loge("receive bytes:" + bytes.hex(), "onMessage")

        // Binary frames are passed on as lowercase hex, so bytes 0x0A 0xFF become "0aff".
        submit.successCall(bytes.hex())

    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        super.onMessage(webSocket, text)
        loge("receive text:$text", "onMessage")
        submit.successCall(text)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        super.onClosed(webSocket, code, reason)
        loge("closed:$reason", "onClosed")
        socket = null
        timer?.cancel()
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        super.onClosing(webSocket, code, reason)
        loge("closing:$reason", "onClosing")
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        super.onFailure(webSocket, t, response)
        loge("closing:" + t.message, "onFailure")
        timer?.cancel()
        // Falls back to toString when the throwable has no message, so failCall gets a non-null
        // string.
        val message = t.message ?: t.toString()
        submit.failCall(message)
    }
}
