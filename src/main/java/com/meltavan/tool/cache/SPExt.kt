@file:JvmName("SPExt")

package com.meltavan.tool.cache

import android.content.Context

fun Boolean.saveSPBoolean(context: Context, key: String) = saveSPBoolean(this, context, key)
