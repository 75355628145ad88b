/*
 * Maps an image URL to a file path in the app's cache directory and decodes that file on request,
 * keeping up to three decoded bitmaps in memory keyed by URL. Writes go straight to disk through
 * FileUtils. Reads check the file first and only then the memory cache.
 */
package com.talderex.ad.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

import com.talderex.ad.io.FileCache;
import com.talderex.ad.io.FileUtils;
import com.talderex.ad.utils.DigestUtils;
import com.talderex.ad.utils.Logger;

import java.io.File;
import java.io.IOException;

public class ImageCacheManager {

    private static final String TAG = ImageCacheManager.class.getSimpleName();

    private Context mContext;
    /**
     * An LruCache without a sizeOf override counts entries, so this holds at most three bitmaps
     * and drops the least recently used one on the fourth put.
     */
    private LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(3);

    private static final String SUFFIX = ".png";

    protected ImageCacheManager(Context context) {
        mContext = context;
    }

    public File getImageFile(String url) {
        String filePath = createFilePath(url);
        Logger.d(TAG, " getImageFile()  file " + filePath);
        return new File(filePath);
    }

    /**
     * The memory cache is checked only while the file exists, so a bitmap held in memory is not
     * returned once its file is gone. A file that fails to decode gives null and is not cached.
     */
    public Bitmap getImage(String url) {
        Bitmap result = null;
        File file = getImageFile(url);
        if (file != null && file.exists()) {
            result = mCache.get(url);
            if (result == null) {
                result = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (result != null) {
                    mCache.put(url, result);
                }
            }
        }
        return result;
    }

    /**
     * Writes to the same path getImage reads from, but does not fill the memory cache, so the next
     * getImage decodes the file.
     */
    public void saveImage(String url, Bitmap image) throws IOException {
        try {
            String filePath = createFilePath(url);
            Logger.d(TAG, " saveImage() save image to cache file " + filePath);
            FileUtils.saveBitmapToSd(image, filePath);
        } catch (IOException e) {
            throw new IOException();
        }
    }

    /**
     * Empties only the in-memory cache; files on disk stay.
     */
    public void clear() {
        mCache.evictAll();
    }

    /**
     * Joins the directory string, the hash of the URL and ".png" with no separator, so equal URLs
     * always map to the same file.
     */
    private String createFilePath(String url) {
        String fileDir = FileCache.getFileDir(mContext);
        String hashName = DigestUtils.md5Hex(url);
        return String.format("%s%s%s", fileDir, hashName, SUFFIX);
    }
}
