package com.talderex.group.utils;

import android.content.Context;
import android.os.Environment;

import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * File helpers: the image disc cache, copying, and saved pictures.
 */
public final class IOUtils {

    private static final int BUFFER_SIZE = 8192;

    private IOUtils() {}

    /**
     * Deletes the oldest files of the image loader's disc cache until it holds no more than
     * Consts.IMAGE_CACHE_DISC_SIZE bytes. Returns the number of bytes freed.
     */
    public static Long trimImageCache(Context context) {
        File dir = StorageUtils.getIndividualCacheDirectory(context);
        File[] files = dir.listFiles();
        long freed = 0L;
        if (files == null) {
            return freed;
        }
        long total = 0L;
        for (File file : files) {
            if (file.isFile()) {
                total += file.length();
            }
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                long l = lhs.lastModified();
                long r = rhs.lastModified();
                return l < r ? -1 : (l == r ? 0 : 1);
            }
        });
        for (File file : files) {
            if (total <= Consts.IMAGE_CACHE_DISC_SIZE) {
                break;
            }
            long length = file.length();
            if (file.isFile() && file.delete()) {
                total -= length;
                freed += length;
            }
        }
        return freed;
    }

    public static void copyFile(File src, File dest) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dest);
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * A new file in the shared Pictures directory, in a folder named after the package, named
     * IMG_ + the current time in milliseconds + .jpg. The folder is created if missing.
     */
    public static File createPictureFile() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), Consts.PACKAGE_NAME);
        dir.mkdirs();
        return new File(dir, Consts.IMAGE_PREFIX + System.currentTimeMillis() + Consts.IMAGE_SUFFIX);
    }
}
