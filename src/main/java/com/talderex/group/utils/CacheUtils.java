package com.talderex.group.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide in-memory cache of JSON strings (channel lists, channel topics and groups). It
 * sits in front of the file cache and is lost when the process ends.
 */
public final class CacheUtils {

    private static final class SingletonHolder {
        static final CacheUtils INSTANCE = new CacheUtils();
    }

    public static CacheUtils getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private final Map<String, String> mCache = new HashMap<String, String>();

    private CacheUtils() {
    }

    /**
     * Null when nothing is stored under the key.
     */
    public synchronized String get(String key) {
        return mCache.get(key);
    }

    public synchronized void set(String key, String value) {
        mCache.put(key, value);
    }

    public synchronized void clearAll() {
        mCache.clear();
    }
}
