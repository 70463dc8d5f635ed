/*
 * Sends reader log messages at four levels under one shared tag. String.valueOf makes a null
 * message print as the text null.
 */
package com.quanetia.android.biometric.core.utils;

import android.util.Log;

public class LogHelper {
    private static final String TAG = "IDCardReader";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void w(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
