package com.talderex.group.utils;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * Derives MIME types from file names.
 */
public final class MimeUtils {

    private MimeUtils() {}

    /**
     * Null when the name has no extension or the extension is unknown.
     */
    public static String getMimeTypeFromPath(String path) {
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot == path.length() - 1) {
            return null;
        }
        String extension = path.substring(dot + 1).toLowerCase(Locale.US);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
}
