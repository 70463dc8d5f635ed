@file:JvmName("ToolExt")

package com.meltavan.tool

import android.content.Context

fun String.toast(context: Context) = toast(this, context)

fun String.loge(logTag: String = "meltavan") = loge(this, logTag)
