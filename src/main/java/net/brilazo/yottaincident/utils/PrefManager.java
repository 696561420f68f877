/*
 * Stores and reads string, int and boolean settings in one app-private SharedPreferences file.
 * Every method opens it by name with mode 0 (MODE_PRIVATE). Each save opens an editor, puts one
 * key and commits it synchronously. The value is therefore on disk when the call returns, but the
 * calling thread blocks during the write.
 */
package net.brilazo.yottaincident.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefManager {

    private static final String PREFERENCES = "YOTTA_TENNENT_PREFERENCES";

    public static void saveString(Context context, String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static void saveInt(Context context, String key, int value) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void saveBool(Context context, String key, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Getters return defValue when the key is absent. Reading a key that was saved under another
     * type, such as getInt on a stored string, throws ClassCastException from SharedPreferences.
     */
    public static String getString(Context context, String key, String defValue) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, 0);
        return prefs.getString(key, defValue);
    }

    public static int getInt(Context context, String key, int defValue) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, 0);
        return prefs.getInt(key, defValue);
    }

    public static boolean getBool(Context context, String key, boolean defValue) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, 0);
        return prefs.getBoolean(key, defValue);
    }
}
