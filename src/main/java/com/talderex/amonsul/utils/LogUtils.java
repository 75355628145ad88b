package com.talderex.amonsul.utils;

import android.util.Log;

/**
 * Log helper of the stats library.
 */
public class LogUtils {

	public static void e(String tag, Throwable e) {
		Log.e(tag, String.valueOf(e), e);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void v(String tag, String msg) {
		Log.v(tag, String.valueOf(msg));
	}
}
