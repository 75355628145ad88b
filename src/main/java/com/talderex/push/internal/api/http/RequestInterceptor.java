/*
 * Hook that receives an HTTP connection with its request and may throw IOException.
 */
package com.talderex.push.internal.api.http;

import java.io.IOException;
import java.net.HttpURLConnection;

public interface RequestInterceptor {
  
  void process(HttpURLConnection connection, HttpRequest request)
      throws IOException;

}
