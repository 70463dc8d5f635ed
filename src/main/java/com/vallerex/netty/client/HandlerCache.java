/*
 * Keeps a process-wide registry of Android Handlers looked up by string key in a
 * ConcurrentHashMap; adding with an existing key replaces the earlier handler, and an unknown key
 * returns null.
 */
package com.vallerex.netty.client;

import android.os.Handler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HandlerCache {
    public static Map<String, Handler> handlerMap = new ConcurrentHashMap<>();

    public static void addHandler(String key,Handler handler) {
        handlerMap.put(key,handler);
    }

    public static void removeHandler(String key) {
        handlerMap.remove(key);
    }

    public static Handler getHandler(String key) {
        return handlerMap.get(key);
    }
}
