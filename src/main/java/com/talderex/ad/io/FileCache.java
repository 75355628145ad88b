package com.talderex.ad.io;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Small text files kept by key in the ad library's cache directory. Failures are logged and
 * treated as "no data".
 */
public class FileCache {
    private static final String DIR_NAME = "douban_ad";
    private static final String ENCODING = "UTF-8";

    /**
     * The cache directory path, ending with a separator; made when missing.
     */
    public static String getFileDir(Context context) {
        File dir = new File(context.getCacheDir(), DIR_NAME);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath() + File.separator;
    }

    private static File getFile(Context context, String key) {
        return new File(getFileDir(context), key);
    }

    public static void set(Context context, String key, String value) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(getFile(context, key));
            out.write(value.getBytes(ENCODING));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            FileUtils.closeQuietly(out);
        }
    }

    /**
     * The stored text, or null when nothing is stored under key.
     */
    public static String getString(Context context, String key) {
        File file = getFile(context, key);
        if (!file.exists()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            return new String(FileUtils.readAll(in), ENCODING);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            FileUtils.closeQuietly(in);
        }
    }

    public static void delete(Context context, String key) {
        File file = getFile(context, key);
        if (file.exists()) {
            file.delete();
        }
    }
}
