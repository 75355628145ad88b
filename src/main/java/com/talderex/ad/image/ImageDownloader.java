/*
 * Fetches an image over HTTP and decodes it as RGB_565. If decoding runs out of memory after the
 * stream is open, it reopens the URL and decodes again at reduced size. Each opened stream and
 * connection is closed in the finally block, and IO failures are rethrown as IOException.
 */
package com.talderex.ad.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.talderex.ad.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloader {
    private static final String TAG = ImageDownloader.class.getSimpleName();
    protected ImageDownloader() {
    }

    /**
     * Returns null if the stream cannot be decoded; the connection and stream are closed before returning.
     */
    public Bitmap download(String requestUrl) throws IOException {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 uses two bytes per pixel instead of four for ARGB_8888, which halves bitmap
        // memory.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        InputStream in = null;
        HttpURLConnection connect = null;
        try {
            connect = open(requestUrl);
            in = connect.getInputStream();
            bitmap = BitmapFactory.decodeStream(in, null, options);
            Logger.d(TAG, " download() get bitmap");
        } catch (IOException e) {
            Logger.e(TAG, String.valueOf(e.getMessage()));
            throw new IOException();
        } catch (OutOfMemoryError e) {
            // A null stream means the error came before any decoding started, so there is nothing
            // to retry.
            if (in == null) {
                Logger.e(TAG, e.getMessage().toString());
                throw new OutOfMemoryError();
            }
            // retry decoding at half resolution
            options.inSampleSize = 2;
            // The retry reads a freshly opened stream, since the failed decode already consumed part
            // of the first one.
            in.close();
            connect.disconnect();
            // inSampleSize 2 halves each side, so a 1080x1920 image decodes as 540x960, a quarter
            // of the pixels.
            connect = open(requestUrl);
            in = connect.getInputStream();
            // An error in this retry is not caught here; it propagates after the finally block
            // closes the new stream and connection.
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            if (connect != null) {
                connect.disconnect();
            }
        }
        return bitmap;
    }

    /**
     * connect() opens the link right away, so an unreachable host fails here with IOException, and
     * a malformed URL fails as IOException too.
     */
    private static HttpURLConnection open(String requestUrl) throws IOException {
        HttpURLConnection connect = (HttpURLConnection) new URL(requestUrl).openConnection();
        connect.setDoInput(true);
        connect.connect();
        return connect;
    }
}
