package com.talderex.group.support.cache;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * In-memory cache holding at most maxSize entries. When full, the least recently used entry is
 * dropped. Each entry may expire: expire is in seconds, and zero or less means it never expires.
 * An expired entry is dropped when it is next read. All methods are thread-safe.
 */
public class KittyCache<K, V> implements KCache<K, V> {

	private static final class Entry<V> {
		final V value;
		final long expiresAt;

		Entry(V value, long expiresAt) {
			this.value = value;
			this.expiresAt = expiresAt;
		}

		boolean isExpired() {
			return expiresAt > 0 && expiresAt <= System.currentTimeMillis();
		}
	}

	private final int mMaxSize;
	private final LinkedHashMap<K, Entry<V>> mMap;

	public KittyCache(int maxSize) {
		mMaxSize = maxSize;
		// Access order, so iteration starts at the least recently used entry.
		mMap = new LinkedHashMap<K, Entry<V>>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<K, Entry<V>> eldest) {
				return size() > mMaxSize;
			}
		};
	}

	@Override
	public synchronized void clear() {
		mMap.clear();
	}

	@Override
	public synchronized V get(K key) {
		Entry<V> entry = mMap.get(key);
		if (entry == null) {
			return null;
		}
		if (entry.isExpired()) {
			mMap.remove(key);
			return null;
		}
		return entry.value;
	}

	@Override
	public synchronized Map<K, V> getAll(Collection<K> keys) {
		Map<K, V> result = new HashMap<K, V>();
		for (K key : keys) {
			V value = get(key);
			if (value != null) {
				result.put(key, value);
			}
		}
		return result;
	}

	/**
	 * Stores the value with no expiry.
	 */
	public void put(K key, V value) {
		put(key, value, 0);
	}

	@Override
	public synchronized void put(K key, V value, int expire) {
		long expiresAt = expire > 0 ? System.currentTimeMillis() + expire * 1000L : 0L;
		mMap.put(key, new Entry<V>(value, expiresAt));
	}

	@Override
	public synchronized boolean remove(K key) {
		return removeAndGet(key) != null;
	}

	@Override
	public synchronized V removeAndGet(K key) {
		Entry<V> entry = mMap.remove(key);
		if (entry == null || entry.isExpired()) {
			return null;
		}
		return entry.value;
	}

	/**
	 * Counts live entries; expired ones are dropped first.
	 */
	@Override
	public synchronized int size() {
		Iterator<Entry<V>> it = mMap.values().iterator();
		while (it.hasNext()) {
			if (it.next().isExpired()) {
				it.remove();
			}
		}
		return mMap.size();
	}
}
