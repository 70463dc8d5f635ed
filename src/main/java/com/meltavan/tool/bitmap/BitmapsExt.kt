@file:JvmName("BitmapsExt")

package com.meltavan.tool.bitmap

import android.graphics.Bitmap

fun Bitmap.setBitmapSize(size: Int): Bitmap = setBitmapSize(this, size)

fun String.base64ToBitmap(): Bitmap = base64ToBitmap(this)
