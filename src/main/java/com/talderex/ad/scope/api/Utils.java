package com.talderex.ad.scope.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;

/**
 * Defaults for the ad Api builder: api key, user agent and device id.
 */
class Utils {
    private static final String PREFS_NAME = "douban_ad_api";
    private static final String KEY_UDID = "udid";

    /**
     * The api key from the application meta-data "Douban_Apikey"; null when there is none.
     */
    static String getApiKey(Context context) {
        return com.talderex.ad.utils.Utils.getAppMetaData(context, "Douban_Apikey");
    }

    /**
     * e.g. "api-client/2.0 com.example.app/1.0.8(8) Android/21 shamu motorola Nexus 6".
     */
    static String generateUserAgent(Context context, String version) {
        String versionName = "";
        int versionCode = 0;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return String.format("api-client/%s %s/%s(%d) Android/%d %s %s %s", version,
                context.getPackageName(), versionName, versionCode, Build.VERSION.SDK_INT,
                Build.DEVICE, Build.MANUFACTURER, Build.MODEL);
    }

    /**
     * A random device id, made once and then kept in the preferences.
     */
    static String generateUUID(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String udid = sp.getString(KEY_UDID, null);
        if (udid == null) {
            udid = UUID.randomUUID().toString();
            sp.edit().putString(KEY_UDID, udid).commit();
        }
        return udid;
    }
}
