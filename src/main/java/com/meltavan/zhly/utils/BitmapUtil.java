/*
 * Converts between Bitmap and Base64 text and rescales bitmaps to an exact size. Both encoders
 * compress to JPEG at quality 100 and differ only in the Base64 flag: DEFAULT inserts line breaks,
 * NO_WRAP yields one line. zoomImg stretches each axis independently.
 */
package com.meltavan.zhly.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BitmapUtil {

    /**
     * bitmap转Base64
     */
    public static String bitmapToBase64(Bitmap bitmap) {

        // Stays null when bitmap is null or an IOException is caught, so callers must handle a
        // null result.
        String result = null;
        ByteArrayOutputStream baos = null;
        if (bitmap != null) {
            try {
                baos = new ByteArrayOutputStream();
                // JPEG drops any alpha channel; quality 100 gives the least compression loss.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                baos.flush();
                // Closing a ByteArrayOutputStream has no effect, so toByteArray below still
                // returns the written bytes.
                baos.close();

                byte[] bitmapBytes = baos.toByteArray();
                // DEFAULT splits the output into lines, unlike the NO_WRAP variant below.
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (baos != null) {
                        baos.flush();
                        baos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * bitmap转Base64 不换行
     */
    public static String bitmapToBase64NoWarp(Bitmap bitmap) {

        String result = null;
        ByteArrayOutputStream baos = null;
        if (bitmap != null) {
            try {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                baos.flush();
                baos.close();

                byte[] bitmapBytes = baos.toByteArray();
                // NO_WRAP keeps the whole encoding on one line; otherwise this matches
                // bitmapToBase64.
                result = Base64.encodeToString(bitmapBytes, Base64.NO_WRAP);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (baos != null) {
                        baos.flush();
                        baos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * 64转bitmap
     */
    public static Bitmap base64ToBitmap(String base64) {
        // Base64.decode throws IllegalArgumentException on malformed input.
        byte[] decode = Base64.decode(base64, Base64.DEFAULT);
        // BitmapFactory returns null when the bytes are not an image it can decode.
        return BitmapFactory.decodeByteArray(decode, 0, decode.length);
    }

    /**
     * @param w      要生成的宽
     * @param h      要生成的高
     */
    public static Bitmap zoomImg(Bitmap bitmap, int w, int h) {

        // 获得图片的宽高
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // 计算缩放比例
        float scaleWidth = ((float) w) / width;
        // Separate factors per axis make the output exactly w by h without keeping the aspect
        // ratio; e.g. 200x100 scaled to 100x100 gives factors 0.5 and 1.0.
        float scaleHeight = ((float) h) / height;

        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        // Applied to the full source rectangle below with filtering on for smoother scaling.
        matrix.postScale(scaleWidth, scaleHeight);
        // 得到新的图片
        Bitmap newbitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height,
                matrix, true);

        return newbitmap;
    }
}
