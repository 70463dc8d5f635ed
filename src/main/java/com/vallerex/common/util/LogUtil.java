package com.vallerex.common.util;

import android.util.Log;

import com.quanetia.android.biometric.core.utils.ToolUtils;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 读卡日志：saveFile 为 true 时同时写入应用文件目录下的 readcard.log；从不抛出异常
 */
public class LogUtil {
    public static boolean saveFile = false;

    public static void logToFile(String msg) {
        Log.d("ReadCard", String.valueOf(msg));
        if (!saveFile) return;
        try {
            android.content.Context context = ToolUtils.getApplicationContext();
            if (context == null) return;
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            try (FileWriter out = new FileWriter(new File(context.getFilesDir(), "readcard.log"), true)) {
                out.write(time + " " + msg + "\n");
            }
        } catch (Exception e) {
            Log.d("ReadCard", "log file: " + e);
        }
    }
}
