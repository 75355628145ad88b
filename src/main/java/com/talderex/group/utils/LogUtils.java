package com.talderex.group.utils;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log; callers decide themselves (through their DEBUG flags)
 * whether a line is written.
 */
public final class LogUtils {

    private static final String TAG = "GroupApp";

    private LogUtils() {
    }

    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
