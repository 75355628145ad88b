/*
 * Stand-in for natalya.io.FileCache of the maker's utility library natalya (not served by any
 * registry). Only the members the app calls are here.
 *
 * Each value is stored as a UTF-8 file under getFileDir(context), named by the MD5 of its key.
 * An expiry, when given, is kept as an absolute time in the "cache" shared preferences under the
 * key; the app's cache-clearing code empties that file and the directory together.
 */
package natalya.io;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class FileCache {

    private static final String DIR_NAME = "filecache";
    private static final String PREFS_NAME = "cache";
    private static final Object LOCK = new Object();

    private FileCache() {
    }

    /**
     * The cache directory, ending with a separator. It is created if missing.
     */
    public static String getFileDir(Context context) {
        File dir = new File(context.getCacheDir(), DIR_NAME);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath() + File.separator;
    }

    /**
     * Stores value under key with no expiry. A null value deletes the entry.
     */
    public static void set(Context context, String key, String value) {
        set(context, key, value, 0L);
    }

    /**
     * Stores value under key for expireSeconds seconds; zero or less means no expiry. A null
     * value deletes the entry. When the file cannot be written the entry is dropped.
     */
    public static void set(Context context, String key, String value, long expireSeconds) {
        if (value == null) {
            delete(context, key);
            return;
        }
        synchronized (LOCK) {
            File file = fileFor(context, key);
            OutputStream out = null;
            try {
                out = new FileOutputStream(file);
                out.write(value.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                delete(context, key);
                return;
            } finally {
                closeQuietly(out);
            }
            SharedPreferences.Editor editor = prefs(context).edit();
            if (expireSeconds > 0) {
                editor.putLong(key, System.currentTimeMillis() + expireSeconds * 1000L);
            } else {
                editor.remove(key);
            }
            editor.commit();
        }
    }

    /**
     * The stored string, or null when there is none, it has expired (it is then deleted) or it
     * cannot be read.
     */
    public static String getString(Context context, String key) {
        synchronized (LOCK) {
            File file = fileFor(context, key);
            if (!file.exists()) {
                return null;
            }
            long expiresAt = prefs(context).getLong(key, 0L);
            if (expiresAt > 0 && expiresAt <= System.currentTimeMillis()) {
                delete(context, key);
                return null;
            }
            InputStream in = null;
            try {
                in = new FileInputStream(file);
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int n;
                while ((n = in.read(chunk)) != -1) {
                    buffer.write(chunk, 0, n);
                }
                return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                return null;
            } finally {
                closeQuietly(in);
            }
        }
    }

    /**
     * Removes the entry and its expiry.
     */
    public static void delete(Context context, String key) {
        synchronized (LOCK) {
            prefs(context).edit().remove(key).commit();
            fileFor(context, key).delete();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static File fileFor(Context context, String key) {
        return new File(getFileDir(context), md5(key));
    }

    private static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
