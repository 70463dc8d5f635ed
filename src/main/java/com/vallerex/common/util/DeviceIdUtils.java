package com.vallerex.common.util;

import android.content.Context;
import android.provider.Settings;

/**
 * 设备标识：发给解码服务器的序列号(心跳、Info.sbm)与登录时的 nfcId。
 * 取 ANDROID_ID，没有时用本机保存的随机标识；只含十六进制字符，不为空。
 */
public class DeviceIdUtils {

    public static String getSerialNumber(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null || id.isEmpty()) {
            android.content.SharedPreferences sp = context.getSharedPreferences("device_id", Context.MODE_PRIVATE);
            id = sp.getString("id", null);
            if (id == null) {
                id = java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                sp.edit().putString("id", id).apply();
            }
        }
        return id;
    }

    public static String getDeviceId(Context context) {
        return getSerialNumber(context);
    }
}
