package com.vallerex.common.util;

import android.graphics.Bitmap;

import com.quanetia.android.IDReader.IDPhotoHelper;
import com.quanetia.android.IDReader.WLTService;

/**
 * 身份证照片：RGB 数据转 Bitmap；WLT 原始数据先解码
 */
public class ImageConvertUtil {

    /** rgb 每像素 3 字节(R,G,B)，逐行 */
    public static Bitmap createRgbBitmap(byte[] rgb, int width, int height) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length && i * 3 + 2 < rgb.length; i++) {
            pixels[i] = 0xff000000 | (rgb[i * 3] & 0xff) << 16 | (rgb[i * 3 + 1] & 0xff) << 8 | (rgb[i * 3 + 2] & 0xff);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /** 1024 字节的 WLT 照片 */
    public static Bitmap getBitmap(byte[] wlt) {
        byte[] bgr = new byte[WLTService.imgLength];
        if (WLTService.wlt2Bmp(wlt, bgr) != 1) return null;
        return IDPhotoHelper.Bgr2Bitmap(bgr);
    }
}
