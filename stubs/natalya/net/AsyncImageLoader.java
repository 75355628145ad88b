/*
 * Stand-in for natalya.net.AsyncImageLoader of the maker's utility library natalya (not served by
 * any registry). Only the members the app calls are here.
 *
 * Loads an image from a URL into an ImageView: the bytes are fetched over HTTP on a background
 * thread, decoded, kept in a memory cache, and set on the view on the main thread.
 */
package natalya.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AsyncImageLoader {

    private static final String TAG = AsyncImageLoader.class.getSimpleName();
    private static final int TIMEOUT_MS = 15000;

    private static final LruCache<String, Bitmap> sCache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 16)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getRowBytes() * value.getHeight();
                }
            };
    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(2);
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    /** The URL each view should show now; main thread only. */
    private static final Map<ImageView, String> sPending = new WeakHashMap<ImageView, String>();

    private AsyncImageLoader() {
    }

    /**
     * Shows the image at url in view. A cached image is set at once. Otherwise the view shows
     * defaultResId; unless cacheOnly, the image is then fetched and set when it arrives (if the
     * view has not been given another URL meanwhile). A failed fetch leaves defaultResId.
     */
    public static void loadImage(Context context, final String url, final ImageView view,
                                 int defaultResId, boolean cacheOnly) {
        Bitmap cached = url == null ? null : sCache.get(url);
        if (cached != null) {
            sPending.remove(view);
            view.setImageBitmap(cached);
            return;
        }
        if (defaultResId != 0) {
            view.setImageResource(defaultResId);
        }
        if (url == null || url.length() == 0 || cacheOnly) {
            sPending.remove(view);
            return;
        }
        sPending.put(view, url);
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = fetch(url);
                if (bitmap != null) {
                    sCache.put(url, bitmap);
                }
                sHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (url.equals(sPending.get(view))) {
                            sPending.remove(view);
                            if (bitmap != null) {
                                view.setImageBitmap(bitmap);
                            }
                        }
                    }
                });
            }
        });
    }

    private static Bitmap fetch(String url) {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            in = conn.getInputStream();
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.e(TAG, "fetch failed: " + url, e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
