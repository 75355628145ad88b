package com.talderex.ad.scope.api;

/**
 * A reply with HTTP status 300 or above from the ad API. Same as the main client's ApiError:
 * public status, code parsed from the body's "code", getJson() for the raw body.
 */
public class ApiError extends com.talderex.api.ApiError {
    private static final long serialVersionUID = -2301985637710224466L;

    public ApiError(int status, String json) {
        super(status, json);
    }
}
