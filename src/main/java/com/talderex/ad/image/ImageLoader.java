/*
 * Singleton that loads images on a four-thread pool. Each request first tries the disk cache
 * through ImageCacheManager. On a miss it downloads with ImageDownloader and saves the result. It
 * then posts a LoadCallbackTask to the Handler given to init, so the listener gets the outcome on
 * that handler's thread. init must run before any load, because the worker uses the cache manager
 * and the handler without null checks.
 */
package com.talderex.ad.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;

import com.talderex.ad.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class ImageLoader {
    public static final String TAG = ImageLoader.class.getSimpleName();
    /**
     * A fixed pool of four threads: at most four loads run at once, and later requests wait in the
     * pool's queue.
     */
    private ThreadPoolExecutor mThreadPoolExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(4);
    private ImageDownloader mImageDownloader;

    private ImageCacheManager mImageCacheManager;
    private Handler mHandler;
    private static ImageLoader sInstance = new ImageLoader();

    private ImageLoader() {
        mImageDownloader = new ImageDownloader();
    }

    public static ImageLoader getInstance() {
        return sInstance;
    }

    /**
     * Replaces any earlier cache manager and handler; results of later loads are posted to this
     * handler.
     */
    public void init(Context context, Handler handler) {
        mImageCacheManager = new ImageCacheManager(context);
        mHandler = handler;
    }

    public void doLoadImage(final String url) {
        doLoadImage(url, null);
    }

    /**
     * A null listener is replaced by a no-op one, so the load code can call it without checks.
     */
    public void doLoadImage(final String url, ImageLoadingListener listener) {
        if (listener == null) {
            listener = mEmptyListener;
        }
        loadImage(url, listener);
    }

    private ImageLoadingListener mEmptyListener = new ImageLoadingListener() {

        @Override
        public void onLoadingStarted(String imageUri) {
        }

        @Override
        public void onLoadingFailed(String imageUri, FailReason failReason) {
        }

        @Override
        public void onLoadingComplete(String imageUri, Bitmap loadedImage) {
        }

        @Override
        public void onLoadingCancelled(String imageUri) {
        }
    };



    /**
     * Runs on the caller's thread up to execute. A null or empty URL fails at once with URL_ERROR
     * and never reaches onLoadingStarted. Both of these callbacks are called directly, not through
     * the handler.
     */
    private void loadImage(final String url, final ImageLoadingListener listener) {
        if (TextUtils.isEmpty(url)) {
            listener.onLoadingFailed(url, FailReason.URL_ERROR);
            return;
        }
        listener.onLoadingStarted(url);
        mThreadPoolExecutor.execute(new Runnable() {

            @Override
            public void run() {
                // Exceptions in the cache lookup are only printed, and the code falls through to
                // downloading.
                try {
                    File file = getImageFile(url);
                    // Disk hit: a cached file that does not decode falls through to a fresh
                    // download instead of being reported as SUCCESS with a null bitmap.
                    if (file != null && file.exists()) {
                        Bitmap cached = mImageCacheManager.getImage(url);
                        if (cached != null) {
                            Logger.d(TAG, " loadImage() getImage from cache");
                            mHandler.post(new LoadCallbackTask(url, cached, listener,
                                    LoadResult.SUCCESS, null));
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Bitmap image;
                try {
                    image = mImageDownloader.download(url);
                    // A null decode result is not saved and is reported as a failure.
                    if (image != null) {
                        // The save comes before the SUCCESS post, so if saving throws, the
                        // listener gets IO_ERROR instead of the downloaded bitmap.
                        mImageCacheManager.saveImage(url, image);
                        mHandler.post(new LoadCallbackTask(url, image, listener, LoadResult.SUCCESS, null));
                    } else {
                        mHandler.post(new LoadCallbackTask(url, null, listener, LoadResult.FAILED, FailReason.UNKNOWN));
                    }
                } catch (IOException e) {
                    mHandler.post(new LoadCallbackTask(url, null, listener, LoadResult.FAILED, FailReason.IO_ERROR));
                    e.printStackTrace();
                } catch (Throwable e) {
                    mHandler.post(new LoadCallbackTask(url, null, listener, LoadResult.FAILED, FailReason.UNKNOWN));
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Returns the path a URL would be cached at; the file may not exist.
     */
    public File getImageFile(String url) {
        return mImageCacheManager.getImageFile(url);
    }

    public void clearCache() {
        mImageCacheManager.clear();
    }

    public enum LoadResult {
        SUCCESS, FAILED
    }
}
