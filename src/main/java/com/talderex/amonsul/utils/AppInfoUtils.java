/*
 * Reads facts about the running app from the Android package manager and connectivity service:
 * whether a permission is granted, a manifest meta-data string, the version name, and a label for
 * the active network. Each method catches its own exceptions, logs them and returns a fallback, so
 * callers get false, an empty string or null instead of an exception. getAppNet calls
 * hasPermission before it queries the connectivity service.
 */
package com.talderex.amonsul.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * App 信息相关的工具类
 */
public class AppInfoUtils {
	private static final String TAG = AppInfoUtils.class.getSimpleName();

	/**
	 * Check permission 
	 */
        //permission系指AndroidManifest.xml里针对应用配置的资源申请情况
	public static boolean hasPermission(Context context, String permission) {
		// Starts false, so an exception or a missing package manager reports the permission as not
		// granted.
		boolean permited = false;
		try {
			PackageManager pm = context.getPackageManager();
                        //检查全限定名为pkgName的包是否拥有permName权限
                        //当返回PERMISSION_GRANTED时，说明该应用具备了相应的权限
			if (pm != null) {
                                if (pm.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) 
                                permited = true;
			}
		} catch (Exception e) {
			LogUtils.e(TAG, e);
		}
		return permited;
	}

	/**
	 * Get App Meta data by field
	 */
	public static String getAppMetaData(Context context, String field) 
        {
		String metaData = "";
		try 
                {
			PackageManager pm = context.getPackageManager();
                        //就是AndroidManifest.xml在meta-data的内容
			ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// If the app declares no meta-data, info.metaData is null and this line throws; the
			// catch then keeps the empty string.
			metaData = info.metaData.getString(field);
                        //若返回值是null
			if (metaData == null) 
				metaData = "";
		} catch (Exception e) {
			LogUtils.e(TAG, e);
		}
		return metaData;
	}

	/**
	 * Get app version
	 */
	public static String getAppVersionName(Context context) {
		String versionName = "";
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
                        //字符串形式的版本，值取自AndroidManifest.xml的android:versionName属性
			versionName = pi.versionName;
			// Null is mapped to the empty string, so callers never receive null from this method.
			if (versionName == null || versionName.length() <= 0) 
				versionName = "";
		} catch (Exception e) {
			LogUtils.e(TAG, e);
		}
		return versionName;
	}

	/**
	 * Get App access network
	 */
	public static String getAppNet(Context context) {
		// Null is returned when the permission is missing, when no network is active, or when
		// anything is thrown.
		String appNet = null;
		try {
                        //检查ACCESS_NETWORK_STATE权限，用于获取网络信息状态
			if (!hasPermission(context, "android.permission.ACCESS_NETWORK_STATE"))
			    return appNet;
			ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        //主要就是获取网络类型
			NetworkInfo netInfo = connectivity.getActiveNetworkInfo();
                        //无当前网络
			if (netInfo == null)
				return appNet;
			// Wi-Fi yields the fixed label "wifi". Any other type, such as mobile, returns
			// getExtraInfo(), which may itself be null, so null does not always mean offline.
			int nType = netInfo.getType();
                        //TYPE_WIFI
			if (nType == ConnectivityManager.TYPE_WIFI) 
				appNet = "wifi";
                        //getExtraInfo: For some networks (such as APNs), the network type is determined by the current name of the network.
			else 
				appNet = netInfo.getExtraInfo();
		} catch (Throwable e) {
			LogUtils.e(TAG, e);
		}
		return appNet;
	}
}
