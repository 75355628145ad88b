package com.talderex.group.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats the app's "yyyy-MM-dd HH:mm:ss" time strings.
 */
public final class DateUtils {

    private static final String FULL_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String SHORT_FORMAT = "yyyy-MM-dd";

    private DateUtils() {}

    /**
     * The current time as "yyyy-MM-dd HH:mm:ss", the form the server uses.
     */
    public static String getCurrentTime() {
        return new SimpleDateFormat(FULL_FORMAT, Locale.US).format(new Date());
    }

    /**
     * "2014-08-01 12:30:00" gives "2014-08-01". An unparsable string is returned as it is.
     */
    public static String getShortDateStr(String time) {
        try {
            Date date = new SimpleDateFormat(FULL_FORMAT, Locale.US).parse(time);
            return new SimpleDateFormat(SHORT_FORMAT, Locale.US).format(date);
        } catch (ParseException e) {
            return time;
        }
    }
}
