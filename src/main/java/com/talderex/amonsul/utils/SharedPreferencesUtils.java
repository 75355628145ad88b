package com.talderex.amonsul.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The stats library's own preferences: the device id given to MobileStat.init and the events
 * whose upload failed, kept as one JSON array until the next upload.
 */
public class SharedPreferencesUtils {
	private static final String TAG = SharedPreferencesUtils.class.getSimpleName();

	private static final String PREFS_NAME = "amonsul";
	private static final String KEY_DEVICE_ID = "device_id";
	private static final String KEY_PENDING_EVENTS = "pending_events";

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Null until MobileStat.init has stored one.
	 */
	public static String getDeviceId(Context context) {
		return getPrefs(context).getString(KEY_DEVICE_ID, null);
	}

	public static void setDeviceId(Context context, String deviceId) {
		getPrefs(context).edit().putString(KEY_DEVICE_ID, deviceId).commit();
	}

	/**
	 * The stored events as a JSON array string, or null when none wait.
	 */
	public static String getPendingEvents(Context context) {
		return getPrefs(context).getString(KEY_PENDING_EVENTS, null);
	}

	/**
	 * Adds the events after those already waiting.
	 */
	public static synchronized void addPendingEvents(Context context, JSONArray events) {
		JSONArray all;
		String stored = getPendingEvents(context);
		try {
			all = stored == null ? new JSONArray() : new JSONArray(stored);
			for (int i = 0; i < events.length(); i++) {
				all.put(events.get(i));
			}
		} catch (JSONException e) {
			LogUtils.e(TAG, e);
			all = events;
		}
		getPrefs(context).edit().putString(KEY_PENDING_EVENTS, all.toString()).commit();
	}

	public static void clearPendingEvents(Context context) {
		getPrefs(context).edit().remove(KEY_PENDING_EVENTS).commit();
	}
}
