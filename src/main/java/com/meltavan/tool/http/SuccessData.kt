package com.meltavan.tool.http

/**
 * des 请求成功返回的数据：JSON 对象按 Map/List 解析
 */
class SuccessData(val data: Map<String, Any?>) {
    operator fun get(key: String): Any? = data[key]

    /** 按调用处给出的类型取值：data.get<String>("status") */
    @JvmName("getAs")
    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: String): T = data[key] as T

    override fun toString(): String = data.toString()
}
