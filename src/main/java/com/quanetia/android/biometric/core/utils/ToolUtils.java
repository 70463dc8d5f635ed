/*
 * Static helpers that get the application Context through reflection and log byte ranges as hex
 * text through Codeutil.
 */
package com.quanetia.android.biometric.core.utils;

import android.content.Context;
import android.util.Log;

import com.vallerex.common.util.Codeutil;

import java.util.Arrays;

public class ToolUtils {

    /** 应用的 Context：没有任何地方设置它，从 ActivityThread 取当前 Application */
    public static Context getApplicationContext() {
        try {
            // Calls the hidden static ActivityThread.currentApplication through reflection. If the
            // lookup or call fails, the error is logged and null is returned.
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            Log.e("ToolUtils", "currentApplication", e);
            return null;
        }
    }

    public static String bytesToHexString(byte[] src, int offset, int len) {
        // The end is clamped to the array length. For example, a 4-byte array with offset 2 and
        // len 10 gives bytes 2–3. An offset past the end, or a negative len, makes copyOfRange
        // throw.
        return Codeutil.bytesToHexString(Arrays.copyOfRange(src, offset, Math.min(offset + len, src.length)));
    }

    public static void outputHexString(byte[] buf) {
        // Logs the whole array at debug level.
        outputHexString(buf, 0, buf.length);
    }

    public static void outputHexString(byte[] buf, int offset, int len) {
        Log.d("ToolUtils", bytesToHexString(buf, offset, len));
    }
}
