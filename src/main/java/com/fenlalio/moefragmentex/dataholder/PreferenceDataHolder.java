/*
 * Reads and writes values in the private shared-preferences file named by FILE_NAME, using a
 * context taken once when the class loads; each call looks the file up again, and only booleans
 * can be written.
 */
package com.fenlalio.moefragmentex.dataholder;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenlalio.moefragmentex.app.App;

public class PreferenceDataHolder {
    public final static String FILE_NAME = "preference";
    /**
     * Captured at class initialization, so App.getContext() must already return a context when
     * this class is first used.
     */
    private static Context context = App.getContext();

    public static boolean getBoolean(String key, boolean defValue) {
        SharedPreferences preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(key, defValue);
    }

    public static int getInt(String key, int defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return preferences.getInt(key, defaultValue);
    }

    public static long getLong(String key, long defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return preferences.getLong(key, defaultValue);
    }

    public static String getString(String name, String defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return preferences.getString(name, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        SharedPreferences preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        // commit writes synchronously on the calling thread; its success result is ignored.
        editor.commit();
    }
}
