package com.talderex.ad.utils;

import com.talderex.ad.scope.api.http.HttpRequest;
import com.talderex.ad.scope.api.http.HttpResponse;

import java.io.IOException;

public class NetUtils {
    private static final String TAG = "NetUtils";

    /**
     * Calls an ad's monitor URL with a GET; the reply body is not used.
     */
    public static void reportMonitorUrl(String url) throws IOException {
        HttpResponse response;
        try {
            response = HttpRequest.get(url).followRedirects(true).getResponse();
        } catch (HttpRequest.HttpRequestException e) {
            throw e.getCause();
        }
        Logger.d(TAG, "reportMonitorUrl " + url + " -> " + response.getResponseCode());
    }
}
