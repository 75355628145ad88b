/*
 * Declares a string-keyed store of cached responses, each entry holding body bytes, an etag, the
 * server date, headers and two expiry deadlines.
 */
package com.talderex.group.support.cache;

import java.util.Collections;
import java.util.Map;

public interface Cache {
	class Entry {

		public byte[] data;

		public String etag;

		public long serverDate;

		public long softTtl;

		public long ttl;

		public Map<String, String> responseHeaders = Collections.emptyMap();

		/**
		 * ttl and softTtl are absolute epoch-millisecond deadlines compared with the wall clock,
		 * not durations.
		 */
		public boolean isExpired() {
			return this.ttl < System.currentTimeMillis();
		}

		public boolean refreshNeeded() {
			return this.softTtl < System.currentTimeMillis();
		}

	}

	Entry get(String key);

	void initialize();

	void invalidate(String key, boolean fullExpire);

	void put(String key, Entry entry);

	void remove(String key);

	void clear();
}
