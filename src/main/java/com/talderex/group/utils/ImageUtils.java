/*
 * Gives central access to the Universal Image Loader singleton: the global configuration, the
 * per-call display options for avatars and photos, and a list scroll listener. Every display and
 * cache method here calls ImageLoader.getInstance(), so the loader has to be initialised first,
 * for example with the configuration built below. Photo options share placeholders, RGB_565
 * decoding and disc caching, and differ only in memory caching and fade-in.
 */
package com.talderex.group.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.talderex.group.R;
import com.talderex.group.support.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.io.File;

public final class ImageUtils {
    
    private final static int FADE_IN_DURATION = 300;
    
    private ImageUtils() {}

    public static AbsListView.OnScrollListener createOnScrollListener() {
        // The arguments are pauseOnScroll false and pauseOnFling true: loading continues during a
        // slow scroll and pauses only while the list is flinging.
        return new PauseOnScrollListener(ImageLoader.getInstance(), false, true);
    }

    public static void displayAvatar(String imageUri, ImageView imageView) {
        // Avatars always use memory and disc cache and a circular displayer. The user_avatar
        // drawable is shown while loading, on failure and for an empty URI.
        ImageLoader.getInstance().displayImage(imageUri, imageView, getAvatarImageOptions());
    }

    public static void displayPhoto(String imageUri, ImageView imageView, boolean cacheInMemory) {
        ImageLoader.getInstance().displayImage(imageUri, imageView, getImageOptions(cacheInMemory, false));
    }
    
    public static void displayPhoto(String imageUri, ImageView imageView,
            ImageLoadingListener listener) {
        // This listener variant skips the memory cache and fades in over FADE_IN_DURATION
        // milliseconds.
        ImageLoader.getInstance().displayImage(imageUri, imageView,
                getImageOptions(false, true), listener);
    }
    
    public static void displayImage(String imageUri, ImageView imageView) {
        // Without options the loader's configured defaults apply;
        // getDefaultImageLoaderConfiguration sets these to memory-cached photos without fade.
        ImageLoader.getInstance().displayImage(imageUri, imageView);
    }
    
    public static void displayImage(String imageUri, ImageView imageView,
            ImageLoadingListener listener) {
        ImageLoader.getInstance()
                .displayImage(imageUri, imageView, listener);
    }

    private static DisplayImageOptions getAvatarImageOptions() {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        // RGB_565 uses two bytes per pixel instead of four and has no alpha channel.
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        builder.imageScaleType(ImageScaleType.IN_SAMPLE_INT);

        builder.showStubImage(R.drawable.user_avatar);
        builder.showImageOnFail(R.drawable.user_avatar);
        builder.showImageForEmptyUri(R.drawable.user_avatar);
        builder.cacheInMemory(true).cacheOnDisc(true);
        builder.displayer(new CircleBitmapDisplayer());

        return builder.build();
    }

    private static DisplayImageOptions getDefaultDisplayImageOptions() {
        return getImageOptions(true, false);
    }

    public static DisplayImageOptions getImageOptions(boolean cacheInMemory, boolean fadeIn) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        // The view is not cleared before loading; showImageOnLoading then puts the placeholder in
        // it.
        builder.resetViewBeforeLoading(false);
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        builder.imageScaleType(ImageScaleType.IN_SAMPLE_INT);

        builder.showImageOnLoading(R.drawable.photo_place_holder);
        builder.showImageOnFail(R.drawable.photo_place_holder);

        // Disc caching is always on; only the memory cache follows the caller's flag.
        builder.cacheInMemory(cacheInMemory).cacheOnDisc(true);

        if (fadeIn) {
            builder.displayer(new FadeInBitmapDisplayer(FADE_IN_DURATION));
        }

        return builder.build();
    }

    public static ImageLoaderConfiguration getDefaultImageLoaderConfiguration(Context context, boolean debug) {
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context);
        builder.defaultDisplayImageOptions(getDefaultDisplayImageOptions());
        // At most one decoded size per URI is kept in memory.
        builder.denyCacheImageMultipleSizesInMemory();
        builder.tasksProcessingOrder(QueueProcessingType.FIFO);
        // The custom downloader is what attaches the OAuth header for images on the API host.
        builder.imageDownloader(new DoubanImageDownLoader(context));
        // The memory cache gets 25 percent of the app's available memory.
        builder.memoryCacheSizePercentage(25);
        if (debug) builder.writeDebugLogs();
        return builder.build();
    }
    
    public static File findImageCache(String imageUrl) {
        // A null or empty URL returns null without touching the cache. Otherwise the disc cache
        // gives the File for that URL, which may not exist on disk yet.
        return StringUtils.isEmpty(imageUrl) ? null : 
            ImageLoader.getInstance().getDiscCache().get(imageUrl);
    }
}
