/*
 * Collects hardware, telephony, network and locale details of the device into a flat JSON object
 * keyed by short codes. Each getter queries one system service or Build field on its own and
 * absorbs its own failures, returning null, "" or 0. toJson then replaces null results with
 * defaults, so every key is always present. The telephony getters check READ_PHONE_STATE through
 * AppInfoUtils before touching TelephonyManager. "did" and "dido" both come from
 * SharedPreferencesUtils.getDeviceId, the second as that string's hash code.
 */
package com.talderex.amonsul.constant;

import android.Manifest;
import android.content.Context;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.talderex.amonsul.utils.AppInfoUtils;
import com.talderex.amonsul.utils.LogUtils;
import com.talderex.amonsul.utils.SharedPreferencesUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInfo {
    private static final String TAG = DeviceInfo.class.getSimpleName();

    /**
     * Each of the four caught reflection failures is logged and leaves the result as the empty
     * string.
     */
    public static String getDeviceSerial() {
        String serial = "";
        try {
            // reads the ro.serialno property through the hidden Build.getString
            Class<?> clazz = Class.forName("android.os.Build");
            Class paraTypes = Class.forName("java.lang.String");
            Method method = clazz.getDeclaredMethod("getString", paraTypes);
            // setAccessible is needed because the target method is not public. Without it, invoke
            // throws IllegalAccessException.
            if (!method.isAccessible())
                method.setAccessible(true);
            serial = (String) method.invoke(new Build(), "ro.serialno");
        } catch (ClassNotFoundException e) {
            LogUtils.e(TAG, e);
        } catch (NoSuchMethodException e) {
            LogUtils.e(TAG, e);
        } catch (InvocationTargetException e) {
            LogUtils.e(TAG, e);
        } catch (IllegalAccessException e) {
            LogUtils.e(TAG, e);
        }
        return serial;
    }

    /**
     * The MAC is returned only while Wi-Fi is enabled. Disabled Wi-Fi, missing connection info, or
     * any exception (such as a null WifiManager) yields "".
     */
    public static String getMacAddress(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wm.isWifiEnabled()) {
                WifiInfo wifiInfo = wm.getConnectionInfo();
                if (wifiInfo != null) {
                    return wifiInfo.getMacAddress();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * String.hashCode folds the stored id into an int range widened to long, so equal ids always
     * give equal numbers; for example, the id "a" gives 97.
     */
    public static long generateHashDeviceId(Context context) {
        String deviceId = SharedPreferencesUtils.getDeviceId(context);
        return deviceId.hashCode();
    }

    /**
     * Returns null when the telephony service is missing, the permission is not held, or the call
     * throws. toJson turns null or empty into "".
     */
    public static String getDeviceId(Context context) {
        String ret = null;
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            ret = null;
        } else {
            try {
                // The permission check comes first because TelephonyManager throws
                // SecurityException without it. The catch also covers failures that happen despite
                // the check.
                if (AppInfoUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                    ret = telephonyManager.getDeviceId();
                }
            } catch (Exception ex) {
                LogUtils.e(TAG, ex);
            }
        }

        return ret;
    }

    public static String getDevice(Context context) {
        return Build.MODEL;
    }

    /**
     * Follows the same guard pattern as getDeviceId and returns the operator's display name, or
     * null.
     */
    public static String getCarrier(Context context) {
        String ret = null;
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            ret = null;
        } else {
            try {
                if (AppInfoUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                    ret = telephonyManager.getNetworkOperatorName();
                }
            } catch (Exception ex) {
                LogUtils.e(TAG, ex);
            }
        }

        return ret;
    }

    public static String getOsVersion(Context context) {
        return Build.VERSION.RELEASE;
    }

    /**
     * Prefers the locale from the Configuration filled by Settings.System.getConfiguration and
     * falls back to Locale.getDefault when it has none. An exception leaves null, which toJson
     * replaces with "CH".
     */
    public static String getCountry(Context context) {
        String ret = null;
        try {
            Configuration config = new Configuration();
            Settings.System.getConfiguration(context.getContentResolver(), config);
            if (config != null) {
                if (config.locale != null) {
                    ret = config.locale.getCountry();
                } else {
                    Locale locale = Locale.getDefault();
                    ret = locale.getCountry();
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, e);
        }
        return ret;
    }

    /**
     * Uses the same configuration-then-default lookup as getCountry but returns the language code;
     * null becomes "sz" in toJson.
     */
    public static String getLanguage(Context context) {
        String ret = null;
        try {
            Configuration config = new Configuration();
            Settings.System.getConfiguration(context.getContentResolver(), config);
            if (config.locale != null) {
                ret = config.locale.getLanguage();
            } else {
                Locale locale = Locale.getDefault();
                ret = locale.getLanguage();
            }
        } catch (Exception e) {
            LogUtils.e(TAG, e);
        }
        return ret;
    }

    /**
     * Returns the zone's raw UTC offset in whole hours, using integer division and ignoring
     * daylight saving. For example, 19800000 ms becomes 19800 s, then 330 min, then 5 (the half
     * hour is dropped), and -18000000 ms becomes -5. Returns "8" when no zone is found, and toJson
     * also uses "8" for null.
     */
    public static String getTimeZone(Context context) {
        String ret = null;
        try {
            Configuration config = new Configuration();
            Settings.System.getConfiguration(context.getContentResolver(), config);
            if (config.locale != null) {
                Calendar c = Calendar.getInstance(config.locale);
                if (c != null) {
                    TimeZone zone = c.getTimeZone();
                    if (zone != null) {
                        // Division runs left to right on ints, so each step truncates toward zero.
                        ret = ""+zone.getRawOffset()/1000/60/60;
                    } else {
                        ret = "8";
                    }
                }
            } else {
                Locale locale = Locale.getDefault();
                Calendar c = Calendar.getInstance(locale);
                if (c != null) {
                    TimeZone zone = c.getTimeZone();
                    if (zone != null) {
                        ret = ""+zone.getRawOffset()/1000/60/60;
                    } else {
                        ret = "8";
                    }
                } else {
                    ret = "8";
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, e);
        }
        return ret;
    }

    /**
     * Formats the default display as width, " x ", then height in pixels, for example "1080 x
     * 1920". Any failure, including a null WindowManager, gives null.
     */
    public static String getResolution(Context context) {
        String ret = null;
        try {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager)context.getSystemService(context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(dm);
            ret = String.valueOf(dm.widthPixels)+ " x "+String.valueOf(dm.heightPixels);
        } catch (Exception e) {
            LogUtils.e(TAG, e);
        }

        return ret;
    }

    /**
     * When permission is held, returns getNetworkOperator, the operator's numeric MCC followed by
     * MNC. Otherwise it returns null, which toJson writes as "".
     */
    public static String getImsi(Context context) {
        if (AppInfoUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                return manager.getNetworkOperator();
            }
        }

        return null;
    }

    /**
     * Returns the location area code for a GSM cell and the network id for a CDMA cell. Any other
     * or null cell location, a missing permission, or an exception gives 0.
     */
    public static int getLocationId(Context context) {
        if (AppInfoUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                try {
                    // getCellLocation is queried again for each instanceof test and each cast, so
                    // each step reads the current value.
                    if (manager.getCellLocation() instanceof GsmCellLocation) {
                        return ((GsmCellLocation)manager.getCellLocation()).getLac();
                    }
                    else if (manager.getCellLocation() instanceof CdmaCellLocation) {
                        return ((CdmaCellLocation)manager.getCellLocation()).getNetworkId();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return 0;
    }

    /**
     * Uses the same dispatch as getLocationId but returns the GSM cell id or the CDMA base station
     * id, and 0 otherwise.
     */
    public static int getCellId(Context context) {
        if (AppInfoUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                try {
                    if (manager.getCellLocation() instanceof GsmCellLocation) {
                        return ((GsmCellLocation)manager.getCellLocation()).getCid();
                    }
                    else if (manager.getCellLocation() instanceof CdmaCellLocation) {
                        return ((CdmaCellLocation)manager.getCellLocation()).getBaseStationId();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return 0;
    }

    /**
     * Keys are written in a fixed order. A JSONException is logged and the object is returned
     * filled up to that point. Null getter results become "" for most keys, "8" for "tz", "CH" for
     * "cn" and "sz" for "lu".
     */
    public static JSONObject toJson(Context context) {
        JSONObject obj = null;
        try {
            obj = new JSONObject();

            String temp = SharedPreferencesUtils.getDeviceId(context);
            if (temp != null) {
                obj.put("did", temp);
            } else {
                obj.put("did", "");
            }

            // generateHashDeviceId reads the same stored id as "did" and converts its hash to a
            // decimal string, for example "97".
            temp = String.valueOf(generateHashDeviceId(context));
            if (temp != null) {
                obj.put("dido", temp);
            } else {
                obj.put("dido", "");
            }

            temp = getDevice(context);
            if (temp != null) {
                obj.put("dv", temp);
            } else {
                obj.put("dv", "");
            }

            temp = getCarrier(context);
            if (temp != null) {
                obj.put("cr", temp);
            } else {
                obj.put("cr", "");
            }

            temp = getTimeZone(context);
            if (temp != null) {
                obj.put("tz", temp);
            } else {
                obj.put("tz", "8");
            }

            temp = getCountry(context);
            if (temp != null) {
                obj.put("cn", temp);
            } else {
                obj.put("cn", "CH");
            }

            temp = getLanguage(context);
            if (temp != null) {
                obj.put("lu", temp);
            } else {
                obj.put("lu", "sz");
            }

            temp = getOsVersion(context);
            if (temp != null) {
                obj.put("osv", temp);
            } else {
                obj.put("osv", "");
            }

            temp = getResolution(context);
            if (temp != null) {
                obj.put("rt", temp);
            } else {
                obj.put("rt", "");
            }

            // Unlike the keys above, "ie" and "is" treat an empty string the same as null.
            temp = getDeviceId(context);
            if (!TextUtils.isEmpty(temp)) {
                obj.put("ie", temp);
            } else {
                obj.put("ie", "");
            }

            temp = getImsi(context);
            if (!TextUtils.isEmpty(temp)) {
                obj.put("is", temp);
            } else {
                obj.put("is", "");
            }

            // "mac" is put without a null check. "lid" and "cid" are stringified ints that are "0"
            // when unavailable, and "os" is always "android".
            obj.put("mac", getMacAddress(context));
            obj.put("lid", String.valueOf(getLocationId(context)));
            obj.put("cid", String.valueOf(getCellId(context)));
            obj.put("os", "android");
        } catch (JSONException ex) {
            LogUtils.e(TAG, ex);
        }
        return obj;
    }
}
