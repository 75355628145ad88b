package com.talderex.ad.utils;

import android.util.Log;

/**
 * Log output of the ad library, on only while debug is set.
 */
public class Logger {
    private static boolean sDebug = false;

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static void d(String tag, String msg) {
        if (sDebug) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (sDebug) {
            Log.e(tag, msg);
        }
    }
}
