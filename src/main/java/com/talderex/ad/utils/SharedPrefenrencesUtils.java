/*
 * Reads and writes long values in the ad library's own private preferences file.
 */
package com.talderex.ad.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preferences of the ad library, in their own file.
 */
public class SharedPrefenrencesUtils {
    private static final String PREFS_NAME = "douban_ad";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static long getLong(Context context, String key, long defValue) {
        return getPrefs(context).getLong(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        // commit writes to disk before it returns, so the value is stored once putLong returns;
        // its success result is dropped.
        getPrefs(context).edit().putLong(key, value).commit();
    }
}
