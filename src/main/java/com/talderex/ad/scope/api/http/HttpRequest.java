package com.talderex.ad.scope.api.http;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * One HTTP request on HttpURLConnection. GET and DELETE carry their params in the query string;
 * POST and PUT send them as an url-encoded form, or as multipart/form-data when the params hold a
 * File or InputStream. The main client's HttpRequest does the work; this class keeps the ad
 * library's own DEBUG flag and HttpRequestException and returns its own HttpResponse type.
 */
public class HttpRequest {

    public static boolean DEBUG = false;

    /**
     * Thrown by the static factories; getCause gives the IOException behind it.
     */
    public static class HttpRequestException extends com.talderex.api.http.HttpRequest.HttpRequestException {
        private static final long serialVersionUID = 4395271081536425163L;

        public HttpRequestException(IOException cause) {
            super(cause);
        }
    }

    private final com.talderex.api.http.HttpRequest mRequest;

    /**
     * Sets the system-wide keep-alive of HttpURLConnection.
     */
    public static void keepAlive(boolean keepAlive) {
        com.talderex.api.http.HttpRequest.keepAlive(keepAlive);
    }

    public static HttpRequest get(String url) {
        return get(url, null);
    }

    public static HttpRequest get(String url, RequestParams params) {
        return new HttpRequest(MainRequest.withQuery(url, params), MainRequest.METHOD_GET, null);
    }

    public static HttpRequest post(String url, RequestParams params) {
        return new HttpRequest(url, MainRequest.METHOD_POST, params);
    }

    public static HttpRequest put(String url, RequestParams params) {
        return new HttpRequest(url, MainRequest.METHOD_PUT, params);
    }

    public static HttpRequest delete(String url) {
        return delete(url, null);
    }

    public static HttpRequest delete(String url, RequestParams params) {
        return new HttpRequest(MainRequest.withQuery(url, params), MainRequest.METHOD_DELETE, null);
    }

    public HttpRequest(String url, String method, RequestParams params) {
        try {
            mRequest = new MainRequest(url, method, params);
        } catch (com.talderex.api.http.HttpRequest.HttpRequestException e) {
            throw new HttpRequestException(e.getCause());
        }
    }

    public URL getUrl() {
        return mRequest.getUrl();
    }

    /**
     * The headers set so far, name to values.
     */
    public Map<String, List<String>> getHeaders() {
        return mRequest.getHeaders();
    }

    /**
     * Sets a header, replacing an earlier value of the same name. A null value is ignored.
     */
    public HttpRequest header(String name, String value) {
        mRequest.header(name, value);
        return this;
    }

    public HttpRequest setConnectTimeout(int timeout) {
        mRequest.setConnectTimeout(timeout);
        return this;
    }

    public HttpRequest setReadTimeout(int timeout) {
        mRequest.setReadTimeout(timeout);
        return this;
    }

    public HttpRequest setUserAgent(String userAgent) {
        mRequest.setUserAgent(userAgent);
        return this;
    }

    public HttpRequest followRedirects(boolean follow) {
        mRequest.followRedirects(follow);
        return this;
    }

    public HttpRequest acceptCharset(String charset) {
        mRequest.acceptCharset(charset);
        return this;
    }

    public HttpRequest acceptGzipEncoding() {
        mRequest.acceptGzipEncoding();
        return this;
    }

    /**
     * Accepts every host name on https connections.
     */
    public HttpRequest trustAllHosts() {
        mRequest.trustAllHosts();
        return this;
    }

    /**
     * Accepts every server certificate on https connections.
     */
    public HttpRequest trustAllCerts() {
        mRequest.trustAllCerts();
        return this;
    }

    /**
     * Sends the request and reads the whole reply. The body of an error status is read from the
     * error stream, so a 4xx/5xx reply also comes back as an HttpResponse.
     */
    public HttpResponse getResponse() throws IOException {
        com.talderex.api.http.HttpResponse response = mRequest.getResponse();
        return new HttpResponse(response.getResponseContent(), response.getResponseCode(),
                response.getMessage(), response.getResponseHeaders());
    }

    /**
     * The main client's request, logging by this class's DEBUG flag instead of the main one
     * (a bare DEBUG here would be the inherited main flag).
     */
    private static class MainRequest extends com.talderex.api.http.HttpRequest {

        MainRequest(String url, String method, RequestParams params) {
            super(url, method, params);
        }

        @Override
        protected boolean isDebug() {
            return HttpRequest.DEBUG;
        }
    }
}
