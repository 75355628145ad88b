/*
 * Fetches image bytes for Universal Image Loader through the app's own NetworkUtils connection
 * instead of the base downloader's. Each call decides from the URL whether to add the token, opens
 * the connection, sets the header before the request is sent, and returns the response stream.
 */
package com.talderex.group.utils;

import android.content.Context;

import com.talderex.group.GroupApplication;
import com.talderex.model.Session;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Image downloader that adds an OAuth bearer token only to requests whose host is the API host (the
 * host of GroupApplication.getBaseUrl()), so other hosts never receive the session token.
 */
public class DoubanImageDownLoader extends BaseImageDownloader {

    public static final boolean DEBUG = GroupApplication.isDebug();
    public static final String TAG = DoubanImageDownLoader.class.getSimpleName();
    
    private Context mContext;
    
    public DoubanImageDownLoader(Context context) {
        super(context);
        // The application context is kept so this downloader does not hold on to whatever Activity
        // was passed in. It is reused for every connection and every session lookup.
        mContext = context.getApplicationContext();
    }
    
    @Override
    protected InputStream getStreamFromNetwork(String imageUri, Object extra)
            throws IOException {
        final boolean needOAuth;
        final String uri = imageUri;
        URL url = new URL(uri);
        // Hosts are compared case-insensitively, so a host that differs from the base URL's host
        // only in letter case still gets the token. A malformed URI makes new URL throw
        // MalformedURLException, an IOException, which goes to the caller.
        needOAuth = new URL(GroupApplication.getBaseUrl()).getHost().equalsIgnoreCase(url.getHost());
        if (DEBUG) LogUtils.v(TAG, "getStreamFromNetwork() uri="+uri);
        HttpURLConnection conn = NetworkUtils.getHttpConnection(mContext, uri);
        if (needOAuth) {
            Session session = Session.get(mContext);
            // With no stored session the request goes out without an Authorization header.
            if (session != null) {
                conn.setRequestProperty("Authorization", "Bearer "+session.accessToken);
            }
        }
        if (DEBUG) {
            // getResponseCode sends the request, so the header must already be set by this point.
            int statusCode = conn.getResponseCode();
            String statusMessage = conn.getResponseMessage();
            LogUtils.v(TAG, "getStreamFromNetwork() statusCode="+statusCode+
                    " statusMessage="+statusMessage);
        }
        return conn.getInputStream();
    }
    
}
