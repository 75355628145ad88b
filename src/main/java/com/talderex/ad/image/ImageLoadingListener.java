/*
 * Callbacks for one image load: start, failure with a FailReason, completion with the bitmap, and
 * cancellation.
 */
package com.talderex.ad.image;

import android.graphics.Bitmap;

public interface ImageLoadingListener {
    void onLoadingStarted(String imageUri);

    void onLoadingFailed(String imageUri, FailReason failReason);

    void onLoadingComplete(String imageUri, Bitmap loadedImage);

    void onLoadingCancelled(String imageUri);
}
