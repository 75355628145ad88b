package com.talderex.amonsul.model;

import android.content.Context;

import com.talderex.amonsul.constant.AppInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One recorded stats event: a named event with an optional label, or a page visit (the
 * activity's name and how long it was in front).
 */
public class StatEvent {
	public static final String TYPE_EVENT = "event";
	public static final String TYPE_PAGE = "page";

	public final String type;
	public final String name;
	public final String label;
	/**
	 * When the event happened, in ms since the epoch.
	 */
	public final long time;
	/**
	 * Page visits only: ms the page was shown; 0 otherwise.
	 */
	public final long duration;
	/**
	 * The user bound when the event happened (0 for none).
	 */
	public final long userId;

	public StatEvent(String type, String name, String label, long time, long duration) {
		this.type = type;
		this.name = name;
		this.label = label;
		this.time = time;
		this.duration = duration;
		this.userId = AppInfo.getUserId();
	}

	/**
	 * Keys: "t" type, "n" name, "l" label (when set), "ts" time, "du" duration (page visits);
	 * withUser adds "ui", the user bound when the event happened.
	 */
	public JSONObject toJson(Context context, boolean withUser) throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("t", type);
		obj.put("n", name);
		if (label != null) {
			obj.put("l", label);
		}
		obj.put("ts", time);
		if (TYPE_PAGE.equals(type)) {
			obj.put("du", duration);
		}
		if (withUser) {
			obj.put("ui", userId);
		}
		return obj;
	}

	@Override
	public String toString() {
		return "StatEvent{type=" + type + ", name=" + name + ", label=" + label + ", time=" + time
				+ ", duration=" + duration + ", userId=" + userId + "}";
	}
}
