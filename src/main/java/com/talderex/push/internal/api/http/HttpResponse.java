/*
 * Holds the outcome of one HTTP exchange: the body text, status code, status message and header
 * map, all fixed at construction and only read afterwards. The header map is kept by reference, so
 * any later change its owner makes shows through getResponseHeaders. toString leaves the headers
 * out and ends with Object's identity string.
 */
package com.talderex.push.internal.api.http;

import java.util.List;
import java.util.Map;

public class HttpResponse {

    private int responseCode;

    private String message;

    private String responseContent;

    private Map<String, List<String>> responseHeaders;

    /**
     * The argument order differs from the field order: the content comes first, then the code and
     * the message.
     */
    public HttpResponse(String responseContent,
                        int responseCode,
                        String message,
                        Map<String, List<String>> responseHeaders) {

        this.responseCode = responseCode;
        this.message = message;
        this.responseContent = responseContent;
        this.responseHeaders = responseHeaders;
    }

    public String getResponseContent() {
        return responseContent;
    }

    public String getMessage() {
        return message;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public Map<String, List<String>> getResponseHeaders() {
        return responseHeaders;
    }

    @Override
    public String toString() {
        return "HttpResponse{" +
                "responseContent='" + responseContent + '\'' +
                ", message='" + message + '\'' +
                ", responseCode=" + responseCode +
                "} " + super.toString();
    }
}
