package com.talderex.group.utils;

/**
 * Argument checks that fail fast with an IllegalArgumentException.
 */
public final class AssertUtils {

    private AssertUtils() {}

    public static void notNull(Object object, String message) {
        if (object == null) {
            throw new IllegalArgumentException(message);
        }
    }
}
