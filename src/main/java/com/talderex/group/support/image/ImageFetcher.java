package com.talderex.group.support.image;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads local image files into ImageViews as thumbnails. Each file is decoded off the main thread,
 * subsampled so both sides stay near the image size, and kept in a memory cache. While it loads the
 * view shows the loading image. When a recycled view is asked for another file before the first
 * one arrives, only the latest request is shown.
 */
public class ImageFetcher {

    private static final int THREADS = 2;

    private final LruCache<String, Bitmap> mMemoryCache;
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(THREADS);
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** The path each view should show now; main thread only. */
    private final Map<ImageView, String> mPending = new WeakHashMap<ImageView, String>();
    private int mImageSize;
    private int mLoadingImageResId;

    /**
     * A fetcher for square thumbnails of the given size in pixels, with a memory cache of an
     * eighth of the app's memory class.
     */
    public static ImageFetcher createDefault(Context context, int imageSize) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int cacheBytes = am.getMemoryClass() * 1024 * 1024 / 8;
        return new ImageFetcher(imageSize, cacheBytes);
    }

    private ImageFetcher(int imageSize, int cacheBytes) {
        mImageSize = imageSize;
        mMemoryCache = new LruCache<String, Bitmap>(cacheBytes) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
    }

    public void setLoadingImage(int resId) {
        mLoadingImageResId = resId;
    }

    /**
     * Later loads decode to this size; bitmaps already cached at another size are not reused.
     */
    public void setImageSize(int size) {
        mImageSize = size;
    }

    /**
     * Shows the file at path in imageView: at once from the memory cache, or else the loading
     * image first and the decoded file once ready. A file that cannot be decoded leaves the
     * loading image.
     */
    public void loadImage(final String path, final ImageView imageView) {
        if (path == null || imageView == null) {
            return;
        }
        final int size = mImageSize;
        final String key = path + "#" + size;
        Bitmap cached = mMemoryCache.get(key);
        mPending.put(imageView, key);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        if (mLoadingImageResId != 0) {
            imageView.setImageResource(mLoadingImageResId);
        } else {
            imageView.setImageDrawable(null);
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decodeSampledBitmap(path, size, size);
                if (bitmap != null) {
                    mMemoryCache.put(key, bitmap);
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (key.equals(mPending.get(imageView))) {
                            mPending.remove(imageView);
                            if (bitmap != null) {
                                imageView.setImageBitmap(bitmap);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Decodes the file with the largest power-of-two subsampling that keeps both sides at least
     * reqWidth x reqHeight. Returns null when the file is missing or not an image.
     */
    static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int inSampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0) {
            while (options.outWidth / (inSampleSize * 2) >= reqWidth
                    && options.outHeight / (inSampleSize * 2) >= reqHeight) {
                inSampleSize *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        return decode(path, options);
    }

    private static Bitmap decode(String path, BitmapFactory.Options options) {
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(path));
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
