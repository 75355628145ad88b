/*
 * Presents HTTP request headers as a map of header name to value by passing every Map operation
 * straight to one wrapped map. The no-argument constructor starts with an empty HashMap, while the
 * other adopts the caller's map as the store. The key, value and entry collections come directly
 * from that wrapped map.
 */
package com.talderex.api.http;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Requst headers
 *
 */
@SuppressWarnings("NullableProblems")
public class RequestHeaders implements Map<String, String> {

	/**
	 * The one backing store that every read and write goes through.
	 */
	private Map<String, String> mRequestHeaders;

	public RequestHeaders() {
		mRequestHeaders = new HashMap<String, String>();
	}

	/**
	 * Keeps the given reference rather than a copy, so later changes through either this object or
	 * the original map are seen by both.
	 */
	public RequestHeaders(Map<String, String> requestHeaders) {
		mRequestHeaders = requestHeaders;
	}

	@Override
	public void clear() {
		mRequestHeaders.clear();
	}

	@Override
	public boolean containsKey(Object key) {
		return mRequestHeaders.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return mRequestHeaders.containsValue(value);
	}

	@Override
	public Set<Entry<String, String>> entrySet() {
		return mRequestHeaders.entrySet();
	}

	@Override
	public String get(Object key) {
		return mRequestHeaders.get(key);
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
	public String put(String key, String value) {
		return mRequestHeaders.put(key, value);
	}

	@Override
	public void putAll(Map<? extends String, ? extends String> map) {
		mRequestHeaders.putAll(map);
	}

	@Override
	public String remove(Object key) {
		return mRequestHeaders.remove(key);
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
