/*
 * Holds app identity and user state in static fields for the whole process and turns them into one
 * JSON object for reporting. The host app can push values through the setters: user id, token,
 * name, channel, key and a bound location. The getters for name, channel, key and version read
 * manifest metadata or package info through AppInfoUtils when their field is empty, then cache the
 * result in that same field. toJson reads through those getters, so a value set before the first
 * toJson call is used instead of the metadata.
 */
package com.talderex.amonsul.constant;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.talderex.amonsul.utils.AppInfoUtils;
import com.talderex.amonsul.utils.LocationHelper;
import com.talderex.amonsul.utils.LogUtils;
import com.talderex.amonsul.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo {
    private static final String TAG = AppInfo.class.getSimpleName();

    /**
     * The lazily filled strings below start empty, and empty means not yet resolved. Their getters
     * repeat the lookup on each call until a non-empty value is stored.
     */
    private static long sUserId = 0;
    private static String sToken = "";
    /**
     * In toJson these override the device location only when Utils.validLatitude and
     * Utils.validLongitude accept them.
     */
    private static double sLat = 0f, sLng = 0f;

    private static String sApiKey = "";
    private static String sAppVersionName = "";
    private static String sAppName = "";
    private static String sAppChannel = "";

    public static long getUserId() {
        return sUserId;
    }

    public static void setUserId(final long userid) {
        AppInfo.sUserId = userid;
    }

    public static String getToken() {
        return sToken;
    }

    public static void setToken(String tk) {
        sToken = tk;
    }

    public static void setAppName(String appName) {
        sAppName = appName;
    }

    public static void setAppChannel(String appChannel) {
        sAppChannel = appChannel;
    }

    public static void setApiKey(String apiKey) {
        sApiKey = apiKey;
    }

    /**
     * The metadata lookup runs only while the cached key is empty, so a key passed to setApiKey
     * wins. Unlike getAppName and getAppChannel, a null lookup result is returned as is.
     */
    public static String getApikey(Context context) {
        if (TextUtils.isEmpty(sApiKey)) {
            sApiKey = AppInfoUtils.getAppMetaData(context, "Douban_Apikey");
        }
        return sApiKey;
    }

    public static String getAppName(Context context) {
        if (TextUtils.isEmpty(sAppName)) {
            sAppName = AppInfoUtils.getAppMetaData(context, "Douban_Appname");
        }
        // A null metadata result becomes "" here, so callers never receive null from this getter.
        return TextUtils.isEmpty(sAppName) ? "" : sAppName;
    }

    /**
     * The version is read once from package info and cached; it is looked up again only if the
     * result was empty.
     */
    public static String getAppVersionName(Context context) {
        if (TextUtils.isEmpty(sAppVersionName)) {
            sAppVersionName = AppInfoUtils.getAppVersionName(context);
        }
        return sAppVersionName;
    }

    /**
     * The network value is not cached: it is read on every call, and a null or empty result is
     * mapped to "".
     */
    public static String getNet(Context context) {
        String net = AppInfoUtils.getAppNet(context);
        if (TextUtils.isEmpty(net)) {
            net = "";
        }
        return net;
    }

    public static String getAmonsulSDKVersion() {
        return "1.0.5";
    }

    /**
     * These values stay until the next call. toJson uses each coordinate on its own whenever it
     * passes validation, so one coordinate can be bound while the other comes from the device.
     */
    public static void bindLocation(double lat, double lng) {
        AppInfo.sLat = lat;
        AppInfo.sLng = lng;
    }

    public static String getAppChannel(Context context) {
        if (TextUtils.isEmpty(sAppChannel)) {
            sAppChannel = AppInfoUtils.getAppMetaData(context, "Douban_Channel");
        }
        return TextUtils.isEmpty(sAppChannel) ? "" : sAppChannel;
    }

    /**
     * A new LocationHelper is built on every call, so each toJson asks for the device location
     * afresh; the result may be null.
     */
    public static Location getAppLocation(Context context) {
        return new LocationHelper(context).getLocation();
    }

    /**
     * If a JSONException occurs, it is logged and the object is returned holding only the keys put
     * before the failure.
     */
    public static JSONObject toJson(Context context) {
        JSONObject obj = null;
        try {
            obj = new JSONObject();

            {
                String net = getNet(context);
                if (TextUtils.isEmpty(net)) {
                    net = "";
                }
                obj.put("net", net);
            }

            {
                String channel = getAppChannel(context);
                if (TextUtils.isEmpty(channel)) {
                    channel = "";
                }
                obj.put("ch", channel);
            }

            {
                String appName = getAppName(context);
                if (TextUtils.isEmpty(appName)) {
                    appName = "";
                }
                obj.put("apn", appName);
            }

            {
                // Coordinates stay 0 when the device gives no location and bindLocation was not
                // called.
                Location loc = getAppLocation(context);
                // Worked example: the device reports 31.2 and the bound sLat is a valid 39.9, so
                // "lat" is 39.9. With no device fix and no valid binding, "lat" is 0.
                double finalLat = 0f, finalLng = 0f;
                if (loc != null) {
                    finalLat = Utils.latitudeFormat(loc.getLatitude());
                    finalLng = Utils.longitudeFormat(loc.getLongitude());
                }

                // a valid location bound by the app overrides the device one
                if (Utils.validLatitude(sLat)) {
                    finalLat = sLat;
                }
                if (Utils.validLongitude(sLng)) {
                    finalLng = sLng;
                }

                obj.put("lng", finalLng);
                obj.put("lat", finalLat);
            }

            // "ui" is 0 until setUserId is called, and "vc" comes from the cached
            // getAppVersionName.
            obj.put("ui", getUserId());
            obj.put("sv", getAmonsulSDKVersion());
            obj.put("vc", getAppVersionName(context));
        }
        catch (JSONException ex) {
            LogUtils.e(TAG, ex);
        }
        return obj;
    }
}
