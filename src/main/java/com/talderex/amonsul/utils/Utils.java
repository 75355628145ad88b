package com.talderex.amonsul.utils;

/**
 * Coordinate helpers for the app part of a report.
 */
public class Utils {

	/**
	 * Rounds to 6 decimal places (about 0.1 m).
	 */
	public static double latitudeFormat(double lat) {
		return Math.round(lat * 1000000d) / 1000000d;
	}

	public static double longitudeFormat(double lng) {
		return Math.round(lng * 1000000d) / 1000000d;
	}

	/**
	 * Zero means "not bound", so it is not a valid value here.
	 */
	public static boolean validLatitude(double lat) {
		return lat != 0 && lat >= -90 && lat <= 90;
	}

	public static boolean validLongitude(double lng) {
		return lng != 0 && lng >= -180 && lng <= 180;
	}
}
