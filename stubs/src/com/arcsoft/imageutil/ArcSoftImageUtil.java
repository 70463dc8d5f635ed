/*
 * Stand-in for ArcSoft's image helper (see com.arcsoft.face.FaceEngine): a bitmap as BGR24 bytes.
 */
package com.arcsoft.imageutil;

import android.graphics.Bitmap;

public class ArcSoftImageUtil {
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_SIZE_MISMATCH = 1;

    public static byte[] createImageData(int width, int height, ArcSoftImageFormat format) {
        return new byte[width * height * 3];
    }

    /**
     * The format argument is not read here, while ArcSoft writes the layout that the format names.
     */
    public static int bitmapToImageData(Bitmap bitmap, byte[] data, ArcSoftImageFormat format) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        if (data.length != width * height * 3) return CODE_SIZE_MISMATCH;
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            data[i * 3] = (byte) pixels[i];
            data[i * 3 + 1] = (byte) (pixels[i] >> 8);
            data[i * 3 + 2] = (byte) (pixels[i] >> 16);
        }
        return CODE_SUCCESS;
    }
}
