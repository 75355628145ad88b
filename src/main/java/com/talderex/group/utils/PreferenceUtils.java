/*
 * Reads and writes small settings in SharedPreferences. They are split between a per-user file
 * chosen from the current Session and a shared others file. Every save uses commit, which writes
 * synchronously and returns whether the write succeeded, and each setter pairs with a getter on
 * the same key and file. When the session changes, the per-user methods switch to a different
 * file.
 */
package com.talderex.group.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.talderex.group.model.ArteryStatus;
import com.talderex.model.Session;

public class PreferenceUtils {

	public static String getUserNewbi(Context context) {
		// Stored as a string, so the default on first use is the string "true", not a boolean.
		return PreferenceUtils.getUser(context).getString("is_newbi", "true");
	}

	public static boolean saveUserNewbi(Context context, String newbi) {
		return PreferenceUtils.getUser(context).edit().putString("is_newbi", newbi).commit();
	}

	public static Long getRefreshTime(Context context) {
		return PreferenceUtils.getUser(context).getLong("refresh_time", 0l);
	}

	public static boolean saveRefreshTime(Context context, Long refreshtime) {
		return PreferenceUtils.getUser(context).edit().putLong("refresh_time", refreshtime).commit();
	}

	public static boolean clearUserInfo(Context context) {
		// Clears only the current user's file, or the unlogin file when nobody is logged in; the
		// others file is untouched.
		return PreferenceUtils.getUser(context).edit().clear().commit();
	}

	public static String getArteryStatus(Context context) {
		// Returns null until saveArteryStatus has stored the JSON from arteryStatus.jsonString().
		return PreferenceUtils.getUser(context).getString("my_artery_status", null);
	}

	public static boolean saveArteryStatus(Context context, ArteryStatus arteryStatus) {
		return PreferenceUtils.getUser(context).edit().putString("my_artery_status", arteryStatus.jsonString()).commit();
	}

	private static SharedPreferences getUser(Context context) {
		// Example: userId 42 uses the file named 42, while no session or userId 0 falls back to
		// unlogin. A null context also falls back and then throws NullPointerException in
		// getUnloginUser.
		if (context != null && Session.get(context) != null
				&& Session.get(context).userId != 0)
			return context.getSharedPreferences(String.valueOf(Session
					.get(context).userId), Context.MODE_PRIVATE);
		else
			return getUnloginUser(context);
	}

	private static SharedPreferences getUnloginUser(Context context) {
		return context.getSharedPreferences("unlogin", Context.MODE_PRIVATE);
	}
	
	private static SharedPreferences getOthers(Context context) {
		// This file is not tied to a user, so first_launch and device_id survive clearUserInfo and
		// user switches.
		return context.getSharedPreferences("others",Context.MODE_PRIVATE);
	}

	public static int getUnreadMailNumber(Context context) {
		return PreferenceUtils.getUser(context).getInt("unread_mail_number", 0);
	}

	public static boolean saveUnreadMailNumber(Context context, int unread_mail) {
		return PreferenceUtils.getUser(context).edit()
				.putInt("unread_mail_number", unread_mail).commit();
	}
	
	public static int getUnreadNotificationNumber(Context context) {
        return PreferenceUtils.getUser(context).getInt("unread_notification_number", 0);
    }

    public static boolean saveUnreadNotificationNumber(Context context, int unread_notification) {
        return PreferenceUtils.getUser(context).edit()
                .putInt("unread_notification_number", unread_notification).commit();
    }

	public static boolean saveTextSize(Context context,int textsize){
		return PreferenceUtils.getUser(context).edit()
				.putInt("font_size", textsize).commit();
	}
	
	public static int getTextSize(Context context){
		// 0 means no size has been saved yet.
		return PreferenceUtils.getUser(context).getInt("font_size", 0);
	}

	public static boolean isFirstLaunch(Context context){
		return PreferenceUtils.getOthers(context).getBoolean("first_launch", true);
	}

	public static boolean closeFirstLaunch(Context context){
		return PreferenceUtils.getOthers(context).edit().putBoolean("first_launch", false).commit();
	}

	public static int getLaunchTimes(Context context){
		return PreferenceUtils.getUser(context).getInt("launch_time", 0);
	}

	public static boolean addLaunchTimes(Context context){
		// Reads the current count and writes it back plus one; the first call stores 1.
		return PreferenceUtils.getUser(context).edit().putInt("launch_time", getLaunchTimes(context)+1).commit();
	}

	public static boolean saveCurrentDeviceId(Context context,String deviceId){
		return PreferenceUtils.getOthers(context).edit().putString("device_id", deviceId).commit();
	}

}
