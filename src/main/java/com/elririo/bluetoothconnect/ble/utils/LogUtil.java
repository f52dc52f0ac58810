package com.elririo.bluetoothconnect.ble.utils;

import android.util.Log;

/**
 * 日志工具类: silent until LinkManager.setDebug(true) switches it on.
 */
public class LogUtil {
    public static boolean isDebug = false;

    public static void e(String tag, String msg) {
        if (isDebug) {
            Log.e(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (isDebug) {
            Log.i(tag, msg);
        }
    }
}
