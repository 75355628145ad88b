package com.talderex.api.http;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Request interceptor, used to intercept all versions of the request.
 *
 */
public interface RequestInterceptor {
	/**
	 * Receives the open connection before the request is sent, so headers or settings changed here
	 * go out with it; an IOException aborts the request.
	 */
	public void process(HttpURLConnection connection, HttpRequest request)
			throws IOException;
}
