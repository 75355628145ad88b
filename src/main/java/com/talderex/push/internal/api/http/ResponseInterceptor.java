/*
 * Hook that receives a response with its request and may throw IOException.
 */
package com.talderex.push.internal.api.http;

import java.io.IOException;

public interface ResponseInterceptor {

  void process(HttpResponse response, HttpRequest request) throws IOException;

}
