package com.talderex.group.utils;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Network state checks and plain HTTP connections.
 */
public final class NetworkUtils {

    private NetworkUtils() {}

    public static boolean isNotConnected(Context context) {
        return !Utils.isNetworkAvailable(context);
    }

    /**
     * Opens (without connecting) an HTTP connection to url with the app's default timeouts.
     */
    public static HttpURLConnection getHttpConnection(Context context, String url)
            throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(Consts.DEFAULT_CONNECT_TIMEOUT);
        conn.setReadTimeout(Consts.DEFAULT_READ_TIMEOUT);
        return conn;
    }
}
