package com.meltavan.tool.http

/**
 * des 请求成功返回的数据：JSON 对象按 Map/List 解析
 */
class SuccessData(val data: Map<String, Any?>) {
    operator fun get(key: String): Any? = data[key]

    override fun toString(): String = data.toString()
}
