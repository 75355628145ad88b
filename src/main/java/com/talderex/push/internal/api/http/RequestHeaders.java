/*
 * Presents request headers as a Map from header name to one value and forwards every Map operation
 * to an inner map. The no-argument constructor backs it with a new HashMap, so keys are
 * case-sensitive and have no order. The other constructor wraps the caller's map, so a write
 * through either one is seen by both.
 */
package com.talderex.push.internal.api.http;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RequestHeaders implements Map<String, String> {

  private Map<String, String> mRequestHeaders;

  public RequestHeaders() {
    mRequestHeaders = new HashMap<String, String>();
  }

  /**
   * A null map is stored as given, and any later call then throws NullPointerException.
   */
  public RequestHeaders(Map<String, String> map) {
    mRequestHeaders = map;
  }

  public void clear() {
    mRequestHeaders.clear();
  }

  public boolean containsKey(Object k) {
    return mRequestHeaders.containsKey(k);
  }

  public boolean containsValue(Object v) {
    return mRequestHeaders.containsValue(v);
  }

  public Set<Entry<String, String>> entrySet() {
    return mRequestHeaders.entrySet();
  }

  public String get(Object k) {
    return mRequestHeaders.get(k);
  }

  public boolean isEmpty() {
    return mRequestHeaders.isEmpty();
  }

  public Set<String> keySet() {
    return mRequestHeaders.keySet();
  }

  public String put(String k, String v) {
    return mRequestHeaders.put(k, v);
  }

  public void putAll(Map<? extends String, ? extends String> map) {
    mRequestHeaders.putAll(map);
  }

  public String remove(Object k) {
    return mRequestHeaders.remove(k);
  }

  public int size() {
    return mRequestHeaders.size();
  }

  public Collection<String> values() {
    return mRequestHeaders.values();
  }

}
