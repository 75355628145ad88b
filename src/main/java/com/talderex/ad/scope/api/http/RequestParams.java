package com.talderex.ad.scope.api.http;

/**
 * The ad library's request params: the main client's RequestParams (text pairs, File and
 * InputStream parts, getParamString()).
 */
public class RequestParams extends com.talderex.api.http.RequestParams {

    public RequestParams() {
        super();
    }
}
