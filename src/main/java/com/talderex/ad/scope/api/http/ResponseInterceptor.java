/*
 * Hook given a response and its request; it may throw IOException.
 */
package com.talderex.ad.scope.api.http;

import java.io.IOException;

public interface ResponseInterceptor {

    public void process(HttpResponse response, HttpRequest request) throws IOException;

}
