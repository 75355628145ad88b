package com.talderex.group.utils;

/**
 * Null-safe string helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * True for null or a string of length 0.
     */
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence str) {
        return !isEmpty(str);
    }

    /**
     * Two nulls are equal; a null and a non-null are not.
     */
    public static boolean nullSafeEquals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Turns every line break (\r\n, \r or \n) into a single space, so multi-line text shows on
     * one line.
     */
    public static String replaceLineBreaks(String str) {
        if (str == null) {
            return null;
        }
        return str.replaceAll("\\r\\n|\\r|\\n", " ");
    }
}
