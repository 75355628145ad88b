/*
 * Returns the device's last known location. It prefers the GPS fix when fine-location permission
 * is granted and falls back to the network provider when coarse permission is granted. It never
 * requests updates, so the result can be stale or null.
 */
package com.talderex.amonsul.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * An helper to call location service.
 */
public class LocationHelper {
	private static final String TAG = LocationHelper.class.getSimpleName();
	/**
	 * Looked up again on each getLocation call rather than in the constructor.
	 */
	private LocationManager manager;
	private Context context;

	public LocationHelper(Context context) {
		this.context = context;
	}

	public Location getLocation() {
		Location location = null;
		try {
			manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			if (manager != null) {
				if (AppInfoUtils.hasPermission(context, "android.permission.ACCESS_FINE_LOCATION")) {
                                        //getLocationFromGPS
					location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					if (location != null) 
						return location;
				}
				if (AppInfoUtils.hasPermission(context, "android.permission.ACCESS_COARSE_LOCATION")) {
                                        //getLocationFromBaseStation
					location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					if (location != null) 
						return location;
				}
			}
		} catch (Exception e) {
			LogUtils.e(TAG, e);
		}
		// Reached when the service is missing, neither permission is granted, neither provider has
		// a cached fix, or an exception occurred.
		return null;
	}

}
