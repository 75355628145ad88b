/*
 * Turns StatEvent lists into JSON and wraps event arrays into an upload payload.
 * arrayEventToJsonArray builds the events array. Either getEventsBytes overload nests that array
 * under "ets", next to app info "ai" and device info "di", puts that object as the single element
 * of a "logs" array, and serializes the result to bytes. Failures are logged or swallowed and
 * reported as null.
 */
package com.talderex.amonsul.utils;

import android.content.Context;

import com.talderex.amonsul.constant.AppInfo;
import com.talderex.amonsul.constant.DeviceInfo;
import com.talderex.amonsul.model.StatEvent;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utils for handling {@link com.talderex.amonsul.model.StatEvent}
 */
public class EventUtils {
	private static final String TAG = EventUtils.class.getSimpleName();

	public static JSONArray arrayEventToJsonArray(Context context, List<StatEvent> eventList) {
		// Stays null for a null or empty list, so callers must treat null as nothing to send. A
		// JSONException discards the whole array rather than returning part of it.
		JSONArray jArr = null;
		try {
			if (eventList == null)
				return jArr;
			int nCount = eventList.size();
			for (int nIndex = 0; nIndex < nCount; nIndex++) {
				JSONObject evtJson = eventList.get(nIndex).toJson(context, true);
				if (jArr == null)
					jArr = new JSONArray();
				// Indexed put keeps JSON positions aligned with the list; three events fill
				// indices 0, 1 and 2.
				jArr.put(nIndex,evtJson);
			}
		} catch (JSONException e) {
                        //Ignore Exception
			jArr = null;
		}
		return jArr;
	}
        /**
         * 日志打包，传入events参数，给events添加上ai和di参数
         */
	public static byte[] getEventsBytes(Context context, JSONArray events) {
		byte[] bytes = null;

		try {
			//App info.
			JSONObject appInfo = AppInfo.toJson(context);
			//Event json
			JSONObject eventsJson = new JSONObject();
                        
			eventsJson.put("ai", appInfo);
			eventsJson.put("di", DeviceInfo.toJson(context));
			// A null events array leaves "ets" out, because put with a null value removes the key.
			eventsJson.put("ets", events);
                        
			JSONObject payload = new JSONObject();
			JSONArray logs = new JSONArray();
			logs.put(eventsJson);
			payload.put("logs", logs);
			// Produces {"logs":[{"ai":…,"di":…,"ets":[…]}]}, encoded with the platform default
			// charset, which is UTF-8 on Android.
			bytes = payload.toString().getBytes();
		} catch (JSONException e) {
			LogUtils.e(TAG, e);
		}
		return bytes;
	}

	/**
	 * Builds the same payload as the JSONArray overload, but first parses the events from JSON
	 * text. Text that is not a JSON array throws JSONException, and the method then returns null.
	 */
	public static byte[] getEventsBytes(Context context, String events) {
		byte[] bytes = null;

		try {
			//获取App基本信息
			JSONObject appInfo = AppInfo.toJson(context);
			//Event json
			JSONObject eventsJson = new JSONObject();
			eventsJson.put("ai", appInfo);
			eventsJson.put("di", DeviceInfo.toJson(context));
			eventsJson.put("ets", new JSONArray(events));
			JSONObject payload = new JSONObject();
			JSONArray logs = new JSONArray();
			logs.put(eventsJson);
			payload.put("logs", logs);
			bytes = payload.toString().getBytes();
		} catch (JSONException e) {
			LogUtils.e(TAG, e);
		}
		return bytes;
	}
}
