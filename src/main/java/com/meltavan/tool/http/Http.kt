package com.meltavan.tool.http

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.WebSocket

/** 当前打开的 WebSocket */
var socket: WebSocket? = null

/**
 * des 网络请求：post 发送表单，postjson 发送 JSON，socket 打开 WebSocket，send 在其上发送
 */
object Http {
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    private val JSON = MediaType.get("application/json; charset=utf-8")

    fun post(init: Submit.() -> Unit) = submit(Method.POST, init)

    fun postjson(init: Submit.() -> Unit) = submit(Method.POSTJSON, init)

    fun socket(init: Submit.() -> Unit) = submit(Method.SOCKET, init)

    fun send(init: Submit.() -> Unit) = submit(Method.SOCKETSEND, init)

    private fun submit(method: Method, init: Submit.() -> Unit) {
        val submit = Submit(method)
        submit.init()
        submit._start()
        when (method) {
            Method.SOCKET -> {
                client.newWebSocket(Request.Builder().url(submit.url).build(), SubmitSocketOpenListener(submit))
                return
            }
            Method.SOCKETSEND -> {
                if (socket?.send(submit.jsonParam) != true) submit.failCall("SOCKET未连接")
                return
            }
            else -> {}
        }
        val body: RequestBody = if (method == Method.POSTJSON) {
            RequestBody.create(JSON, submit.jsonParam)
        } else {
            val form = FormBody.Builder()
            submit.form.forEach { (k, v) -> form.add(k, v) }
            form.build()
        }
        val request = try {
            Request.Builder().url(submit.url).post(body).build()
        } catch (e: IllegalArgumentException) {
            submit.failCall(e.message ?: "地址错误")
            return
        }
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                submit.failCall(e.message ?: e.toString())
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (!it.isSuccessful) {
                        submit.failCall("HTTP " + it.code())
                    } else {
                        submit.successCall(it.body()?.string() ?: "")
                    }
                }
            }
        })
    }
}
