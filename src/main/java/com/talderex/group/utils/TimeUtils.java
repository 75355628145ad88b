package com.talderex.group.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Conversions of the app's "yyyy-MM-dd HH:mm:ss" time strings.
 */
public final class TimeUtils {

    private static final String TAG = TimeUtils.class.getSimpleName();

    private TimeUtils() {}

    /**
     * Parses a string such as "2014-08-01 00:00:00". An unparsable string gives the current
     * moment.
     */
    public static Date revertStringToDate(String time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        try {
            return format.parse(time);
        } catch (ParseException e) {
            LogUtils.e(TAG, "revertStringToDate() time=" + time + " e=" + e);
            return new Date();
        }
    }
}
