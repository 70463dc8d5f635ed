@file:JvmName("Tool")

package com.meltavan.tool

import android.content.Context
import android.util.Log
import android.widget.Toast

fun toast(msg: String, context: Context) {
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}

fun loge(msg: String, logTag: String = "meltavan") {
    Log.e(logTag, msg)
}
