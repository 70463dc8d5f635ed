@file:JvmName("Bitmaps")

package com.meltavan.tool.bitmap

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import com.meltavan.zhly.utils.BitmapUtil

/**
 * 压缩降低像素：按比例缩放，使长边不超过 size；宽取 4 的倍数（人脸算法 BGR24 的要求）
 */
fun setBitmapSize(bitmap: Bitmap, size: Int): Bitmap {
    val scale = minOf(1f, size.toFloat() / maxOf(bitmap.width, bitmap.height))
    val width = maxOf(4, (bitmap.width * scale).toInt() / 4 * 4)
    val height = maxOf(1, (bitmap.height * scale).toInt())
    if (width == bitmap.width && height == bitmap.height) return bitmap
    return Bitmap.createScaledBitmap(bitmap, width, height, true)
}

fun base64ToBitmap(base64: String): Bitmap = BitmapUtil.base64ToBitmap(base64)

/**
 * 拼接两张图：direction 为 1 时左右拼接，否则上下拼接；空白处为白色
 */
fun assembleBitmap(first: Bitmap, second: Bitmap, direction: Int): Bitmap {
    val horizontal = direction == 1
    val width = if (horizontal) first.width + second.width else maxOf(first.width, second.width)
    val height = if (horizontal) maxOf(first.height, second.height) else first.height + second.height
    val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(result)
    canvas.drawColor(Color.WHITE)
    canvas.drawBitmap(first, 0f, 0f, null)
    if (horizontal) canvas.drawBitmap(second, first.width.toFloat(), 0f, null)
    else canvas.drawBitmap(second, 0f, first.height.toFloat(), null)
    return result
}
