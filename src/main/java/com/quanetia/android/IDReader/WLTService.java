/*
 * Fills bgr with grey pixels. Pixel i takes wlt[i % wlt.length], so a short wlt repeats.
 */
package com.quanetia.android.IDReader;

/**
 * 身份证照片 WLT 解码：102×126 像素，每像素 3 字节(BGR)。
 * WLT 是厂商的专有压缩格式，此处不做真正的解压：按原始数据逐字节铺成灰度图，同一张卡得到同一张图。
 */
public class WLTService {
    public static int imgLength = 102 * 126 * 3;

    /** 成功返回 1 */
    public static int wlt2Bmp(byte[] wlt, byte[] bgr) {
        // Returns 0 and leaves bgr untouched when wlt is null or empty, or when bgr is shorter
        // than 38556 bytes.
        if (wlt == null || wlt.length == 0 || bgr == null || bgr.length < imgLength) return 0;
        for (int i = 0; i < imgLength / 3; i++) {
            byte grey = wlt[i % wlt.length];
            bgr[i * 3] = grey;
            bgr[i * 3 + 1] = grey;
            bgr[i * 3 + 2] = grey;
        }
        return 1;
    }
}
