/*
 * Presents String-to-String request headers by forwarding every Map operation to one wrapped map.
 * Callers can pass it anywhere a Map is expected and the class keeps no other state.
 */
package com.talderex.ad.scope.api.http;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RequestHeaders implements Map<String, String> {


    private Map<String, String> mRequestHeaders;

    /**
     * The default HashMap accepts one null key and null values, and keeps no insertion order.
     */
    public RequestHeaders() {
        mRequestHeaders = new HashMap<>();
    }

    /**
     * The given map is kept, not copied, so writes through this object change the caller's map and
     * the other way round. A null argument makes every later call throw NullPointerException.
     */
    public RequestHeaders(Map<String, String> requestHeaders) {
        mRequestHeaders = requestHeaders;
    }

    @Override
    public void clear() {
        mRequestHeaders.clear();
    }

    @Override
    public boolean containsKey(Object o) {
        return mRequestHeaders.containsKey(o);
    }

    @Override
    public boolean containsValue(Object o) {
        return mRequestHeaders.containsValue(o);
    }

    @Override
    public Set<Entry<String, String>> entrySet() {
        // The entrySet, keySet and values views belong to the wrapped map, so removing through
        // them removes headers.
        return mRequestHeaders.entrySet();
    }

    @Override
    public String get(Object o) {
        return mRequestHeaders.get(o);
    }

    @Override
    public boolean isEmpty() {
        return mRequestHeaders.isEmpty();
    }

    @Override
    public Set<String> keySet() {
        return mRequestHeaders.keySet();
    }

    @Override
    public String put(String s, String s2) {
        return mRequestHeaders.put(s, s2);
    }

    @Override
    public void putAll(Map<? extends String, ? extends String> mp) {
        mRequestHeaders.putAll(mp);
    }

    @Override
    public String remove(Object o) {
        return mRequestHeaders.remove(o);
    }

    @Override
    public int size() {
        return mRequestHeaders.size();
    }

    @Override
    public Collection<String> values() {
        return mRequestHeaders.values();
    }



}
