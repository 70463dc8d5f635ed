package com.quanetia.android.biometric.core.utils;

import android.content.Context;
import android.util.Log;

public class ToolUtils {

    /** 应用的 Context：没有任何地方设置它，从 ActivityThread 取当前 Application */
    public static Context getApplicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            Log.e("ToolUtils", "currentApplication", e);
            return null;
        }
    }

    public static String bytesToHexString(byte[] src, int offset, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < offset + len && i < src.length; i++) {
            sb.append(String.format("%02X", src[i] & 0xff));
        }
        return sb.toString();
    }

    public static void outputHexString(byte[] buf) {
        outputHexString(buf, 0, buf.length);
    }

    public static void outputHexString(byte[] buf, int offset, int len) {
        Log.d("ToolUtils", bytesToHexString(buf, offset, len));
    }
}
