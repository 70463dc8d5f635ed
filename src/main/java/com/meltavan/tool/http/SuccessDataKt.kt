@file:JvmName("SuccessDataTyped")

package com.meltavan.tool.http

/** 按调用处给出的类型取值：data.get<String>("status") */
@Suppress("UNCHECKED_CAST")
fun <T> SuccessData.get(key: String): T = data[key] as T
