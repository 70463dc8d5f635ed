@file:JvmName("SP")

package com.meltavan.tool.cache

import android.content.Context

/** 是否已录入员工人脸 */
const val HAS_FACE = "HAS_FACE"
/** 是否已完成首次登录 */
const val HAS_INIT_APP = "HAS_INIT_APP"
private const val SP_NAME = "meltavan_tool"

fun saveSPBoolean(value: Boolean, context: Context, key: String) {
    context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply()
}

fun loadSPBoolean(key: String, context: Context): Boolean =
    context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getBoolean(key, false)
