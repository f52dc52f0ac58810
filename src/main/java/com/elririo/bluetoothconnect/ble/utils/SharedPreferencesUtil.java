/*
 * Stores and reads one value per key in a single private preferences file, choosing the typed
 * setter or getter from the runtime class of the value or default.
 */
package com.elririo.bluetoothconnect.ble.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {
    // 指定XMl文件的名称
    private static final String FILE_NAME = "save_file_name";

    // 根据值的类型写入对应的数据
    public static void saveData(Context ctx, String key, Object value) {
        // value must be non-null, since getClass on null throws NullPointerException. A type
        // outside the five handled ones, such as Double, is skipped, but the empty edit is still
        // committed.
        String type = value.getClass().getSimpleName();
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if ("Integer".equals(type)) {
            editor.putInt(key, (Integer) value);
        } else if ("Boolean".equals(type)) {
            editor.putBoolean(key, (Boolean) value);
        } else if ("String".equals(type)) {
            editor.putString(key, (String) value);
        } else if ("Float".equals(type)) {
            editor.putFloat(key, (Float) value);
        } else if ("Long".equals(type)) {
            editor.putLong(key, (Long) value);
        }
        // commit writes synchronously on the calling thread, and its boolean result is ignored.
        editor.commit();
    }

    public static Object getData(Context ctx, String key, Object defValue) {
        // The default's type selects the getter, so it must match the stored type: reading a key
        // saved as a String with an Integer default makes SharedPreferences throw
        // ClassCastException.
        String type = defValue.getClass().getSimpleName();

        SharedPreferences sharedPreferences = ctx.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);

        if ("Integer".equals(type)) {
            return sharedPreferences.getInt(key, (Integer) defValue);
        } else if ("Boolean".equals(type)) {
            return sharedPreferences.getBoolean(key, (Boolean) defValue);
        } else if ("String".equals(type)) {
            return sharedPreferences.getString(key, (String) defValue);
        } else if ("Float".equals(type)) {
            return sharedPreferences.getFloat(key, (Float) defValue);
        } else if ("Long".equals(type)) {
            return sharedPreferences.getLong(key, (Long) defValue);
        }
        // Reached for unsupported default types, so callers must handle null.
        return null;
    }
}
