package com.vallerex.common.util;

/**
 * 十六进制与字节的转换
 */
public class Codeutil {

    /** 大写十六进制，无分隔；null 得 null */
    public static String bytesToHexString(byte[] src) {
        if (src == null) return null;
        StringBuilder sb = new StringBuilder(src.length * 2);
        for (byte b : src) {
            sb.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xf, 16)));
            sb.append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
        }
        return sb.toString();
    }

    /** bytesToHexString 的逆运算，大小写均可；奇数长度或非十六进制字符抛 IllegalArgumentException */
    public static byte[] hexStringToByte(String hex) {
        if (hex == null) return null;
        if (hex.length() % 2 != 0) throw new IllegalArgumentException("odd hex length: " + hex.length());
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16), lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) throw new IllegalArgumentException("not hex: " + hex);
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /** 从 begin 起复制 count 个字节 */
    public static byte[] subBytes(byte[] src, int begin, int count) {
        byte[] out = new byte[count];
        System.arraycopy(src, begin, out, 0, count);
        return out;
    }
}
