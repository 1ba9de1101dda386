/*
 * Reads and writes string values in the app-private "config" preferences file. putStringValue uses
 * apply, so later reads see the value at once while the disk write finishes in the background.
 */
package com.bribevex.app.crashUtil;

import android.content.Context;

public class SharedPrefsUtil {

    private static final String PREFS_NAME = "config";

    public static String getStringValue(Context context, String key, String defValue) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, defValue);
    }

    public static void putStringValue(Context context, String key, String value) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
