/*
 * Turns a 102×126 three-byte-per-pixel buffer into an RGB_565 Bitmap, reading the pixels from the
 * end of the buffer backwards.
 */
package com.quanetia.android.IDReader;

import android.graphics.Bitmap;

/**
 * 身份证照片：WLTService 解出的 102×126 BGR 数据转 Bitmap(数据自末尾倒序存放)
 */
public class IDPhotoHelper {
    private static final int WIDTH = 102;
    private static final int HEIGHT = 126;

    public static Bitmap Bgr2Bitmap(byte[] bgr) {
        int[] pixels = new int[WIDTH * HEIGHT];
        // For a full 38556-byte buffer, pixel 0 takes bytes 38553–38555. The loop stops when
        // either all pixels are filled or fewer than three bytes remain, and unfilled pixels stay
        // 0.
        for (int p = 0, i = bgr.length - 1; p < pixels.length && i >= 2; p++, i -= 3) {
            pixels[p] = 0xff000000 | (bgr[i - 2] & 0xff) << 16 | (bgr[i - 1] & 0xff) << 8 | (bgr[i] & 0xff);
        }
        return Bitmap.createBitmap(pixels, WIDTH, HEIGHT, Bitmap.Config.RGB_565);
    }
}
