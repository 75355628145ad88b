/*
 * Collects key/value pairs in insertion order and turns them into a form-encoded string. Each key
 * and value is URL-encoded separately with UTF-8, pairs are joined with '&', and toString returns
 * the same string.
 */
package com.talderex.push.internal.api.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Text parameters of a request, kept in the order they were put.
 */
public class RequestParams {

    /**
     * Each entry is a two-element array {key, value}. A repeated key is kept as a separate pair,
     * not replaced.
     */
    private final List<String[]> mParams = new ArrayList<String[]>();

    public RequestParams() {
    }

    /**
     * A null value is left out.
     */
    public void put(String key, String value) {
        // A null key is dropped as well as a null value.
        if (key != null && value != null) {
            mParams.add(new String[]{key, value});
        }
    }

    /**
     * The url-encoded form, for example "device_id=abc&ids=m1%2C2015".
     */
    public String getParamString() {
        StringBuilder sb = new StringBuilder();
        try {
            for (String[] param : mParams) {
                // The separator goes only between pairs, so no params give an empty string.
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(param[0], "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(param[1], "UTF-8"));
            }
        } catch (UnsupportedEncodingException ex) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(ex);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return getParamString();
    }
}
