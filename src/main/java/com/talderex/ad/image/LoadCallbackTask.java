/*
 * A Runnable that delivers one finished load to its listener. ImageLoader posts it to a Handler,
 * so the callback runs on that handler's thread. FAILED calls onLoadingFailed with the reason, and
 * SUCCESS calls onLoadingComplete with the bitmap.
 */
package com.talderex.ad.image;

import android.graphics.Bitmap;

public class LoadCallbackTask implements Runnable {

    public static final String TAG = LoadCallbackTask.class.getSimpleName();
    private Bitmap mBitmap;
    private ImageLoader.LoadResult mLoadResult;
    private FailReason mFailReason;
    private ImageLoadingListener mListener;
    private String mUrl;

    public LoadCallbackTask(String url, Bitmap bitmap, ImageLoadingListener listener,
                            ImageLoader.LoadResult loadResult, FailReason failReason) {
        mUrl = url;
        mBitmap = bitmap;
        mListener = listener;
        mFailReason = failReason;
        mLoadResult = loadResult;
    }

    @Override
    public void run() {
        // A switch on a null LoadResult throws NullPointerException, so every task needs a
        // non-null result.
        switch (mLoadResult) {
            case FAILED:
                mListener.onLoadingFailed(mUrl, mFailReason);
                break;
            case SUCCESS:
                mListener.onLoadingComplete(mUrl, mBitmap);
                break;
            default:
                break;
        }

    }
}
