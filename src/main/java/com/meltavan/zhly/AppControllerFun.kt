/*
 * Function forms of the Param and loading helpers in AppController.kt, as their callers call them.
 */
@file:JvmName("AppControllerFun")

package com.meltavan.zhly

import android.app.Activity
import androidx.fragment.app.Fragment
import com.meltavan.tool.ani.LoadingDialog

fun toParamString(p: Param): String = p.toParamString()

fun addData(p: Param, key: String, value: Any): Param = p.addData(key, value)

fun thisIsContent(p: Param, content: Any): Param = p.thisIsContent(content)

fun onLoad(activity: Activity): LoadingDialog? = activity.onLoad()

fun onLoad(fragment: Fragment): LoadingDialog = fragment.onLoad()
