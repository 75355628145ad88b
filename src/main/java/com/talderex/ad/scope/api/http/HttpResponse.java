/*
 * Holds the result of one HTTP exchange: the body text, the status code, the status message and
 * the header map. The constructor sets them once and the getters only read them.
 * ResponseInterceptor receives it together with its HttpRequest.
 */
package com.talderex.ad.scope.api.http;

import java.util.List;
import java.util.Map;

public class HttpResponse {

    private String responseContent;
    private String message;
    private int responseCode;
    private Map<String, List<String>> responseHeaders;

    /**
     * The headers map is stored as passed, not copied, so later changes to it show through
     * getResponseHeaders.
     */
    public HttpResponse(String responseContent, int responseCode, String message, Map<String, List<String>> headers) {
        this.responseCode = responseCode;
        this.message = message;
        this.responseContent = responseContent;
        this.responseHeaders = headers;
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
        // Headers are left out, and super.toString() appends the default class-name-and-hash text.
        return "HttpResponse{" +
                "responseContent='" + responseContent + '\'' +
                ", message='" + message + '\'' +
                ", responseCode=" + responseCode +
                "} " + super.toString();
    }
}
