@file:JvmName("WindowsExt")

package com.meltavan.tool.widget

import android.app.Activity
import android.widget.PopupWindow

fun Activity.openAnyViewWindowCenter(layoutId: Int, width: Int, height: Int, gravity: Int): PopupWindow =
    openAnyViewWindowCenter(this, layoutId, width, height, gravity)
