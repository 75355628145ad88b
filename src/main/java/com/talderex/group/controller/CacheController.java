/*
 * Process-wide in-memory cache of arbitrary objects under string keys, holding at most 100 entries
 * through KittyCache. Typed helpers store lifestream users under "user_" keys, and a static helper
 * builds profile-changed keys.
 */
package com.talderex.group.controller;

import com.talderex.group.support.cache.KittyCache;
import com.talderex.model.lifestream.User;

public class CacheController {
	private static final String KEY_PROFILE_CHANGED_FORMAT = "KEY_OBSERVER_PROFILE_PREFIX_%1$s";
	private static final String KEY_USER_PREFIX = "user_";
	private static final int MAX_CACHE_SIZE = 100;
	private static final int MAX_TEMP_CACHE_SIZE = 20;
	private KittyCache<String, Object> mCache = new KittyCache<String, Object>(MAX_CACHE_SIZE);
	
	private static final class SingletonHolder {
		/**
		 * Created on the first getInstance call; JVM class initialization guarantees a single
		 * instance.
		 */
		static final CacheController INSTANCE = new CacheController();
	}
	
	public static CacheController getInstance() {
		return SingletonHolder.INSTANCE;
	}
	
	private CacheController() {
	}
	
	public <T> void put(String key, T value) {
		mCache.put(key, value);
	}
	
	@SuppressWarnings("unchecked")
	public <T> T get(String key) {
		// The cast is unchecked, so a wrong T only fails when the caller uses the value.
		return (T) mCache.get(key);
	}
	
	@SuppressWarnings("unchecked")
	public <T> T removeAndGet(String key) {
		return (T) mCache.removeAndGet(key);
	}
	
	public void clear() {
		mCache.clear();
	}
	
	public void putUser(User user) {
		put(createUserCacheKey(user.id), user);
	}
	
	public User getUser(String id) {
		return get(createUserCacheKey(id));
	}
	
	public User removeUser(String id) {
		return removeAndGet(createUserCacheKey(id));
	}
	
	public static String createProfileChangedKey(String id) {
		// For id "42", this gives "KEY_OBSERVER_PROFILE_PREFIX_42".
		return String.format(KEY_PROFILE_CHANGED_FORMAT, id);
	}
	
	private static String createUserCacheKey(String id) {
		// For id "42", this gives "user_42".
		return KEY_USER_PREFIX + id;
	}

}
