package com.meltavan.tool.http

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson

/**
 * des 一次请求的参数与回调
 */
class Submit(var method: Method = Method.POST) {
    // setUrl / setJsonParam are also called as methods: the setters take other JVM names
    @set:JvmName("putUrl")
    var url: String = ""
    @set:JvmName("putJsonParam")
    var jsonParam: String = ""
    var returnType: ReturnType = ReturnType.JSON
    /** SOCKET 心跳包，为空时不发送 */
    var beat: Beat? = null
    internal val form = LinkedHashMap<String, String>()
    internal var _start: () -> Unit = SubmitStartDefault
    internal var _success: (SuccessData) -> Unit = SubmitSuccessDefault
    internal var _fail: (FailData) -> Unit = SubmitFailDefault
    internal var _socketOpen: () -> Unit = SubmitSocketOpenDefault

    fun setUrl(url: String) {
        this.url = url
    }

    fun setJsonParam(jsonParam: String) {
        this.jsonParam = jsonParam
    }

    /** 添加表单字段 */
    fun minus(key: String, value: String) {
        form[key] = value
    }

    fun start(call: () -> Unit) {
        _start = call
    }

    infix fun success(call: (SuccessData) -> Unit) {
        _success = call
    }

    infix fun fail(call: (FailData) -> Unit) {
        _fail = call
    }

    fun socketOpen(call: () -> Unit) {
        _socketOpen = call
    }

    /** 解析返回内容，在主线程回调 success */
    fun successCall(raw: String) {
        val map: Map<String, Any?> = if (returnType == ReturnType.JSON) {
            try {
                gson.fromJson<Map<String, Any?>>(raw, Map::class.java) ?: mapOf()
            } catch (e: Exception) {
                failCall("返回格式错误:" + e.message)
                return
            }
        } else mapOf("data" to raw)
        main.post { _success(SuccessData(map)) }
    }

    /** 在主线程回调 fail */
    fun failCall(message: String) {
        val data = FailData(url, message)
        data.submitTime = System.currentTimeMillis().toString()
        main.post { _fail(data) }
    }

    companion object {
        private val gson = Gson()
        private val main = Handler(Looper.getMainLooper())
    }
}

/**
 * des SOCKET 心跳包：每 beat 毫秒发送一次 data
 */
class Beat(val data: String, val beat: Long)
