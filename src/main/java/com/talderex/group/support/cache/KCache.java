/*
 * Declares a generic key-value cache with a per-put expiry, bulk lookup, remove-and-return and a
 * size.
 */
package com.talderex.group.support.cache;

import java.util.Collection;
import java.util.Map;

public interface KCache<K, V> {

	public void clear();

	public V get(K key);

	public Map<K, V> getAll(Collection<K> keys);

	public void put(K k, V v, int expire);

	public boolean remove(K key);

	public V removeAndGet(K key);

	public int size();

}
