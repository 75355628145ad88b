/*
 * Static helpers for the ad screens. They pick a random ad, check installed packages and granted
 * permissions, and read asset text. They also probe network state, read display sizes, manifest
 * meta-data and status bar height, scale the heap limit and fade views in. Several helpers catch
 * their own exceptions and fall back to a fixed value instead of throwing.
 */
package com.talderex.ad.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.talderex.ad.model.DoubanAds;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Random;

public class Utils {

    private static String TAG = Utils.class.getSimpleName();
    
    /**
     * Picks uniformly with a fresh Random; a null holder or an empty list gives null. For example,
     * with three ads nextInt(3) yields 0 to 2 and that entry is returned.
     */
    public static DoubanAds.DoubanAd getRandomAd(DoubanAds ads) {
        DoubanAds.DoubanAd doubanAd = null;
        if (ads != null) {
            List<DoubanAds.DoubanAd> adList = ads.doubanAdList;
            if (adList.size() != 0) {
                Random random = new Random();
                doubanAd = adList.get(random.nextInt(adList.size()));
            }
        }
        return doubanAd;
    }

    /**
     * 检测app 是否安装。
     */
    public static boolean appIsInstall(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        boolean app_installed = false;
        try {
            // A lookup that returns marks the package installed. Only NameNotFoundException counts
            // as absent; any other exception propagates to the caller.
            packageManager.getPackageInfo(packageName, 1);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            // do nothing
        }
        return app_installed;
    }

    /**
     * assets目录下读取资源文件。
     */
    public static String readAssetFile(Context ctx, String fileName) {
        // Stays "" when the file cannot be opened or read.
        String res = "";
        InputStream input = null;
        try {
            input = ctx.getAssets().open(fileName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(input));
            StringBuffer buffer = new StringBuffer();
            // readLine drops line terminators, so lines are joined with no separator: "a\nb"
            // becomes "ab".
            String line = reader.readLine();
            while (line != null) {
                buffer.append(line);
                line = reader.readLine();
            }
            // Closing the reader also closes the stream. The finally block's close covers the path
            // where reading threw before this line.
            reader.close();
            res = buffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return res;
    }

    /**
     * 检测网络是否可用，无权限或出错时视为可用
     */
    public static final boolean isNetworkAvailable(Context context) {
        // Starts true, so a missing permission or a thrown exception reports the network as
        // usable. False comes only from a granted check that finds no active network, or one that
        // is not available.
        boolean available = true;
        try {
            // 首先判断是否有权限
            if (hasPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if ((networkInfo == null) || (!networkInfo.isAvailable())) {
                    available = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return available;
    }

    /**
     * 获取app当前的网络类型
     * 1: wifi, 2: 3G, 3: 2G, 4: 未知或无网络, 0: 出错
     */
    public static int getAppNetType(Context context) {
        // Stays 0 only when an exception is thrown before any return.
        int type = 0;
        try {
            // 首先判断是否有权限
            if (!hasPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
                return 4;
            }

            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            // No active network at all counts as unknown.
            if (networkInfo == null) return 4;

            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return 1;
            } else {

                // Non-Wi-Fi networks are sorted by subtype, and any subtype not listed falls to 4.
                // For example, EDGE gives 3 and HSPA gives 2.
                switch (networkInfo.getSubtype()) {
                    // 2G
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        return 3;

                    // 3G
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        return 2;

                    default:
                        return 4;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return type;
    }

    /**
     * 检测是否已有权限
     */
    public static boolean hasPermission(Context context, String permission) {
        PackageManager packageManager = context.getPackageManager();
        // Checks against this app's own package name.
        int result = packageManager.checkPermission(permission, context.getPackageName());
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 获取屏幕高度
     */
    public static int getAppDisplayHeight(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // Values are in pixels, taken from the resources' current display metrics.
        return displayMetrics.heightPixels;
    }

    public static int getAppDisplayWidth(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        return displayMetrics.widthPixels;
    }

    /**
     * 获取屏幕密度
     */
    public static float getDisplayDensity(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // Density is the scale from dp to pixels; 2.0 means 1 dp is 2 px.
        return displayMetrics.density;
    }

    public static String getAppMetaData(Context activity, String key) {
        String metaData = "";
        PackageManager packageManager;
        try {
            packageManager = activity.getPackageManager();
            ApplicationInfo info = packageManager.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            // Stays "" if anything throws, including when the manifest has no meta-data and
            // metaData is null. A bundle without the key returns null instead.
            metaData = info.metaData.getString(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return metaData;
    }

    /**
     * 返回设置的 对应的等比例内存大小
     *
     * @param memorySize 最大内存的百分比
     */
    public static int getMemorySize(int memorySize) {
        long maxMemory = Runtime.getRuntime().maxMemory();
        // The percent becomes a fraction: 25 gives 0.25, so a 268435456-byte max heap yields
        // 67108864 bytes.
        float ratio = (float) memorySize / (float) 100;
        return (int) (maxMemory * ratio);
    }


    /**
     * Only exactly 1 means true; 0, 2 or negative values all mean false.
     */
    public static boolean isShowAd(int showAd) {
        return showAd == 1;
    }

    public static boolean isShowCoronerMark(int showCororner) {
        return showCororner == 1;
    }

    public static void fadeInView(View view,int duration){
        // Animates from fully transparent to fully opaque over the given milliseconds.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0f,1f);
        alphaAnimation.setDuration(duration);
        view.startAnimation(alphaAnimation);
    }
    /**
     * 状态栏高度
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // Looks up the platform's own dimen; if none exists the id is 0 and the method returns 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
}
