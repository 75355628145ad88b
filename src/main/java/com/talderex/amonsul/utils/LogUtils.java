package com.talderex.amonsul.utils;

import android.util.Log;

/**
 * Log helper of the stats library.
 */
public class LogUtils {

	public static void e(String tag, Throwable e) {
		Log.e(tag, String.valueOf(e), e);
	}
}
