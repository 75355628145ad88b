package com.talderex.api.http;

import java.io.IOException;

/**
 * Response interceptor, used to intercept all versions of the response.
 *
 */
public interface ResponseInterceptor {
	/**
	 * Called with the finished response and the request that produced it; an IOException here
	 * reaches the caller.
	 */
	public void process(HttpResponse response, HttpRequest request)
			throws IOException;
}
