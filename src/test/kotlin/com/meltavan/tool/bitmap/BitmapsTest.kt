package com.meltavan.tool.bitmap

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BitmapsTest {
    private fun bitmap(w: Int, h: Int, color: Int = Color.RED) =
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    @Test
    fun setBitmapSizeBoundsTheLongEdgeAndKeepsTheWidthAMultipleOfFour() {
        val wide = setBitmapSize(bitmap(2048, 1024), 512)
        assertEquals(512, wide.width)
        assertEquals(256, wide.height)
        val tall = bitmap(600, 1800).setBitmapSize(512)
        assertEquals(512, tall.height)
        assertEquals(0, tall.width % 4)
        val small = bitmap(100, 60)
        assertSame(small, setBitmapSize(small, 512))
        assertEquals(100, setBitmapSize(bitmap(102, 126), 1024).width)
    }

    @Test
    fun assembleBitmapPutsThemSideBySideOrOneAboveTheOther() {
        val side = assembleBitmap(bitmap(10, 20, Color.RED), bitmap(30, 10, Color.BLUE), 1)
        assertEquals(40, side.width)
        assertEquals(20, side.height)
        assertEquals(Color.BLUE, side.getPixel(15, 5))
        assertEquals(Color.WHITE, side.getPixel(15, 15))
        val stacked = assembleBitmap(bitmap(10, 20), bitmap(30, 10), 2)
        assertEquals(30, stacked.width)
        assertEquals(30, stacked.height)
    }
}
