package com.meltavan.tool.http

import com.meltavan.zhly.TestBackend.waitFor
import com.meltavan.zhly.User
import com.meltavan.zhly.addData
import com.meltavan.zhly.buildParam
import com.meltavan.zhly.toParamString
import com.meltavan.zhly.user
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HttpTest {
    private val server = MockWebServer()

    @After
    fun stop() = server.shutdown()

    @Test
    fun postjsonSendsTheTokenAndContentAndParsesTheReply() {
        user = User("T1", "HZ0001", "", "", "", "1", "", "")
        assertEquals("""{"token":"T1","content":{"lvbm":"HZ0001","n":1}}""", toParamString(addData(buildParam().addData("lvbm", "HZ0001"), "n", 1)))
        server.enqueue(MockResponse().setBody("""{"status":"0000","rooms":[{"fjbm":"101"}],"info":{"a":"b"}}"""))
        var reply: SuccessData? = null
        Http.postjson {
            url = server.url("/x").toString()
            jsonParam = toParamString(buildParam().addData("lvbm", "HZ0001"))
            success { reply = it }
        }
        waitFor("the reply") { reply != null }
        val request = server.takeRequest()
        assertEquals("""{"token":"T1","content":{"lvbm":"HZ0001"}}""", request.body.readUtf8())
        assertEquals("0000", reply!!.get<String>("status"))
        assertEquals("101", ((reply!!["rooms"] as ArrayList<*>)[0] as Map<*, *>)["fjbm"])
        assertEquals("b", (reply!!["info"] as Map<*, *>)["a"])
    }

    @Test
    fun postSendsTheFormFieldAndFailuresReachFail() {
        server.enqueue(MockResponse().setBody("""{"status":"0000"}"""))
        server.enqueue(MockResponse().setResponseCode(500))
        var ok: SuccessData? = null
        Http.post {
            setUrl(server.url("/login").toString())
            minus("data", """{"phone":"1"}""")
            success { ok = it }
        }
        waitFor("the reply") { ok != null }
        assertEquals("data=%7B%22phone%22%3A%221%22%7D", server.takeRequest().body.readUtf8())

        var failed: FailData? = null
        Http.post { url = server.url("/login").toString(); fail { failed = it } }
        waitFor("the server error") { failed != null }
        assertEquals("HTTP 500", failed!!.failMsg)

        failed = null
        Http.postjson { url = "http://127.0.0.1:1/none"; fail { failed = it } }
        waitFor("the refused connection") { failed != null }
    }

    @Test
    fun aSocketBeatsAndDeliversMessages() {
        val received = LinkedBlockingQueue<String>()
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                webSocket.send("""{"status":"0000","msg":"hello"}""")
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                received.add(text)
            }
        }))
        val timers = { Thread.getAllStackTraces().keys.filter { it.name.startsWith("Timer-") }.toSet() }
        val before = timers()
        var message: SuccessData? = null
        Http.socket {
            url = server.url("/ws").toString()
            beat = Beat("ping", 100)
            success { message = it }
        }
        waitFor("the server's message") { message != null }
        assertEquals("hello", message!!["msg"])
        assertEquals("ping", received.poll(3, TimeUnit.SECONDS))
        Http.send { jsonParam = "sent" }
        var next = received.poll(3, TimeUnit.SECONDS)
        while (next == "ping") next = received.poll(3, TimeUnit.SECONDS)
        assertNotNull(next)
        assertEquals("sent", next)
        socket?.cancel()
        waitFor("the beat to stop") { (timers() - before).isEmpty() }
    }
}
