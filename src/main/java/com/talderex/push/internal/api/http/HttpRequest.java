/*
 * Builds a POST request from a URL and form parameters, then getResponse performs the whole
 * exchange on one connection. The steps are: set timeouts, write the url-encoded body when the
 * method is POST, read the status, then read either the normal or the error stream into a string.
 * The connection is disconnected in all cases before getResponse returns or throws, so each
 * HttpRequest call opens its own connection.
 */
package com.talderex.push.internal.api.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP request of the push SDK. POST sends its params as an url-encoded form; getResponse
 * opens the connection, sends the request and reads the whole reply, also on an error status.
 */
public class HttpRequest {

    private static final String CHARSET = "UTF-8";
    /**
     * Timeouts are in milliseconds: 15 000 to connect and 30 000 between reads.
     */
    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;

    private final String mMethod;
    private final URL mUrl;
    private final RequestParams mParams;

    /**
     * new URL parses here, so a malformed address fails at post() with a MalformedURLException,
     * which is an IOException.
     */
    private HttpRequest(String method, String url, RequestParams params) throws IOException {
        mMethod = method;
        mUrl = new URL(url);
        mParams = params;
    }

    public static HttpRequest post(String url, RequestParams params) throws IOException {
        return new HttpRequest("POST", url, params);
    }

    public HttpResponse getResponse() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) mUrl.openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod(mMethod);
            connection.setRequestProperty("Accept-Charset", CHARSET);

            // Only POST sends a body. Any other method goes straight to reading the response.
            if ("POST".equals(mMethod)) {
                // With null params the body is empty, so Content-Length is 0.
                byte[] body = (mParams == null ? "" : mParams.getParamString()).getBytes(CHARSET);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded; charset=" + CHARSET);
                // Fixing the length sends Content-Length and streams the body without buffering
                // it. It must be set before getOutputStream is called.
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }

            // getResponseCode completes the request. For codes of 400 or more, getInputStream
            // would throw, so the error stream is read instead.
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // The error stream can be null, for example when the reply has no body; this gives an
            // empty string.
            String content = in == null ? "" : readAll(in);
            // Headers and message are read here, before the finally block disconnects the
            // connection.
            return new HttpResponse(content, code, connection.getResponseMessage(),
                    connection.getHeaderFields());
        } finally {
            connection.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Decoding happens once after all bytes are gathered, so a multi-byte character split
            // across two 4096-byte reads stays intact.
            return out.toString(CHARSET);
        } finally {
            // The stream is closed even when a read throws.
            in.close();
        }
    }

    @Override
    public String toString() {
        return mMethod + " " + mUrl;
    }
}
