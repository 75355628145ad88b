/*
 * Hook given the open connection and its request; it may throw IOException.
 */
package com.talderex.ad.scope.api.http;

import java.io.IOException;
import java.net.HttpURLConnection;

public interface RequestInterceptor {


    public void process(HttpURLConnection connection, HttpRequest request) throws IOException;
}
