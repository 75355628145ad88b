/*
 * Static helpers for a push service, all called directly with no instance. JSON goes through one
 * Gson that is built on the first getGson call and then reused. Other helpers format dates through
 * ServiceConst.DATE_FORMAT and turn Bundles, Intents and collections into log strings. The rest
 * make implicit service intents explicit, build data folders, check charging and vendor ROMs
 * through Build fields, reflection and system properties, and turn numeric service and MQTT status
 * codes into readable labels.
 */
package com.talderex.push.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import com.talderex.push.ServiceConst;
import com.talderex.push.internal.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Artery 系统常用函数
 */
public final class ArteryUtils {

    private static final String TAG = "DPush-v201";

    /**
     * The leading dot hides the folder from normal Unix-style listings; createDataDir places its
     * versioned folders inside it.
     */
    private static final String BASE_DIR_NAME = ".data";

    /**
     * Declaration order is not code order: the MESSAGE_SERVICE_STATUS array below decides the
     * codes, so STOPPED is code 0 even though IDLE is declared first.
     */
    static final String MSG_STATUS_IDLE = "SERVICE IDLE"; // 初始状态
    static final String MSG_STATUS_CONNECTED = "MQTT CONNECTED"; // MQTT连接成功
    static final String MSG_STATUS_DISCONNECTED = "MQTT DISCONNECTED"; // MQTT断开连接
    static final String MSG_STATUS_CONNECTION_LOST = "MQTT CONNECTION LOST"; // MQTT连接断开
    static final String MSG_STATUS_CONNECT_FAIL = "MQTT CONNECT FAILED"; // MQTT连接失败
    static final String MSG_STATUS_GET_CLIENT_ID = "MQTT REGISTER DEVICE..."; // 获取ClientId
    static final String MSG_STATUS_CONNECTING = "MQTT CONNECTING..."; // 正在连接MQTT
    static final String MSG_STATUS_CONNECT_SCHEDULE = "SCHEDULE RECONNECT..."; // 安排重连
    static final String MSG_STATUS_WAIT_NETWORK = "WAITING NETWORK..."; // 等待网络连接
    static final String MSG_STATUS_SUICIDE = "SERVICE SUICIDE"; // 服务自杀
    static final String MSG_STATUS_STOPPED = "SERVICE STOPPED"; // 服务停止
    static final String MSG_STATUS_DESTROYED = "SERVICE DESTROYED"; // 服务销毁

    // 按状态码索引取状态名
    static final String[] MESSAGE_SERVICE_STATUS = {
            MSG_STATUS_STOPPED, // 0
            MSG_STATUS_IDLE, // 1
            MSG_STATUS_CONNECTED, // 2
            MSG_STATUS_DISCONNECTED, // 3
            MSG_STATUS_CONNECTION_LOST, // 4
            MSG_STATUS_CONNECT_FAIL, // 5
            MSG_STATUS_GET_CLIENT_ID, // 6
            MSG_STATUS_CONNECTING, // 7
            MSG_STATUS_CONNECT_SCHEDULE, // 8
            MSG_STATUS_WAIT_NETWORK, // 9
            MSG_STATUS_SUICIDE, // 10
            MSG_STATUS_DESTROYED, // 11
    };

    /**
     * Holds the shared Gson once getGson has built it; createGson is called only while this is
     * still null.
     */
    private static Gson sGson;

    /**
     * Read by isMIUI and isMIUIv6; the presence of any one of these three build properties is
     * taken as a sign of MIUI.
     */
    private static final String KEY_MIUI_VERSION_CODE = "ro.miui.ui.version.code";
    private static final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";
    private static final String KEY_MIUI_INTERNAL_STORAGE = "ro.miui.internal.storage";

    public static Gson getGson() {
        if (sGson == null) {
            sGson = createGson();
        }
        return sGson;
    }

    private static Gson createGson() {
        return new GsonBuilder().disableHtmlEscaping().create();
    }

    /**
     * 把JSON转换为对象
     */
    public static <T> T toObject(String jsonString, Class<T> clazz) {
        // Any parse exception is swallowed and null is returned, so callers cannot tell malformed
        // JSON from a JSON null.
        T result = null;
        try {
            result = getGson().fromJson(jsonString, clazz);
        } catch (Exception e) {
        }
        return result;
    }

    public static String toJson(Object object) {
        return getGson().toJson(object);
    }

    public static String dateNow() {
        return formatDate(new Date());
    }

    public static String formatDate(long d) {
        return formatDate(new Date(d));
    }

    public static String formatDate(Date date) {
        return ServiceConst.DATE_FORMAT.format(date);
    }

    public static String toString(Bundle bundle) {
        String result;
        if (bundle != null && !bundle.isEmpty()) {
            StringBuilder state = new StringBuilder();
            // The keys are copied into a list so they can be sorted, which gives the same output
            // order for the same contents.
            List<String> keys = new ArrayList<String>(bundle.keySet());
            Collections.sort(keys);
            state.append("\n========================\n");
            for (String key : keys) {
                state.append(key).append(" = ").append(bundle.get(key)).append("\n");
            }
            state.append("========================\n");
            result = state.toString();
        } else {
            // A null Bundle and an empty Bundle both give "{}".
            result = "{}";
        }
        return result;
    }

    public static String toString(Collection<?> list) {
        StringBuilder str = new StringBuilder();
        str.append("[");
        if (list != null) {
            for (Object elem : list) {
                // Every element is followed by a comma, the last one too, so two elements give
                // "[a,b,]" and a null or empty collection gives "[]".
                str.append(elem).append(",");
            }
        }
        str.append("]");
        return str.toString();
    }

    public static Intent createExplicitIntent(Context context, Intent implicitIntent) {
        // From API 21 (Android 5.0) binding a service needs an explicit intent; on older levels
        // the given intent is returned unchanged.
        if (Build.VERSION.SDK_INT >= 21) {
            final PackageManager pm = context.getPackageManager();
            final List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
            if (resolveInfo == null || resolveInfo.size() == 0) {
                Logger.e(TAG, "createExplicitIntent() service not found");
                // When no service matches, the error is logged and the original implicit intent is
                // returned as it was.
                return implicitIntent;
            }

            // Get component info and create ComponentName
            ResolveInfo serviceInfo = resolveInfo.get(0);
            String packageName = serviceInfo.serviceInfo.packageName;
            String className = serviceInfo.serviceInfo.name;
            ComponentName component = new ComponentName(packageName, className);

            // Create a new intent. Use the old one for extras and such reuse
            Intent explicitIntent = new Intent(implicitIntent);

            // Set the component to be explicit
            explicitIntent.setComponent(component);

            return explicitIntent;
        }
        return implicitIntent;
    }

    /**
     * The action is always written; dumpExtrasOnly only drops Uri, Categories, Component and
     * Package. Extras follow keySet order, unsorted, unlike toString(Bundle). Example: "{
     * Action:a, k=v, } ".
     */
    public static String dumpIntent(Intent intent, boolean dumpExtrasOnly) {
        StringBuilder builder = new StringBuilder();
        if (intent != null) {
            builder.append("{ ");
            builder.append("Action:").append(intent.getAction()).append(", ");
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                Set<String> keys = bundle.keySet();
                for (String key : keys) {
                    builder.append(key).append("=").append(bundle.get(key)).append(", ");
                }
            }
            if (!dumpExtrasOnly) {
                builder.append("Uri=").append(intent.getData()).append(", ");
                builder.append("Categories=").append(intent.getCategories()).append(", ");
                builder.append("Component=").append(intent.getComponent()).append(", ");
                builder.append("Package=").append(intent.getPackage()).append(", ");
            }
            builder.append("} ");
        } else {
            builder.append("{}");
        }
        return builder.toString();
    }

    /**
     * 获取可读时间
     */
    public static String getReadableTime(final long timeElapsedMillis) {
        String result;
        // Zero and negative inputs both return "0", with no unit.
        if (timeElapsedMillis < 1L) { // 小于1毫秒
            result = "0";
        } else {
            long millis = timeElapsedMillis;
            // Only the two largest units are kept. For 3725 seconds plus 500 ms: s = 3725, eh = 1,
            // em = 2, giving "1h2m". Hours wrap at 24 and days are dropped, so 25 hours shows as
            // "1h0m".
            long s = millis / ServiceConst.ONE_SECOND;
            long ms = millis % ServiceConst.ONE_SECOND;
            long es = s % 60;
            long em = s / 60 % 60;
            long eh = s / 60 / 60 % 24;
            if (eh > 0) {
                result = eh + "h" + em + "m";
            } else {
                if (em > 0) {
                    result = em + "m" + es + "s";
                } else {
                    result = es + "s" + ms + "ms";
                }
            }
        }
        return result;
    }

    /** 获取异常堆栈信息 */
    public static String getStackTrace(Throwable throwable) {
        Writer writer = new StringWriter();
        // Auto-flush pushes each println into the StringWriter, which needs no closing before it
        // is read.
        PrintWriter printWriter = new PrintWriter(writer, true);
        throwable.printStackTrace(printWriter);
        return writer.toString();
    }

    /** 创建版本化的/隐藏的数据目录 */
    public static File createDataDir(Context context, String dir) {
        // The final path is <hidden base>/.data/v201/<dir>. The File is returned whether or not
        // mkdirs succeeds.
        File baseDir = createHiddenDir(context, BASE_DIR_NAME);
        // 这里按数据版本创建文件夹
        baseDir = new File(baseDir, "v201");
        File result = new File(baseDir, dir);
        if (!result.exists()) {
            result.mkdirs();
        }
        return result;
    }

    public static File createHiddenDir(Context context, String dirName) {
        File result;
        // "mounted" is the value of Environment.MEDIA_MOUNTED. With external storage mounted the
        // folder is <external>/Android/<dirName>; otherwise it goes under the app's cache
        // directory.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            File base = new File(Environment.getExternalStorageDirectory(), "Android");
            result = new File(base, dirName);
        } else {
            result = new File(context.getCacheDir(), dirName);
        }
        if (!result.exists()) {
            result.mkdirs();
        }
        return result;
    }

    // 检测是否插电
    public static boolean isPowerConnected(Context context) {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver registers nothing; it just returns the last sticky
        // ACTION_BATTERY_CHANGED intent, or null if there is none.
        Intent batteryStatus = context.registerReceiver(null, ifilter);
        if (batteryStatus == null) {
            return false;
        }

        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        // Only USB and AC count as connected. A missing extra (default -1) and any other plug type
        // give false.
        boolean usbCharge = plugged == BatteryManager.BATTERY_PLUGGED_USB;
        boolean acCharge = plugged == BatteryManager.BATTERY_PLUGGED_AC;

        return (usbCharge || acCharge);
    }

    public static boolean hasKitkat() {
        // API level 19 is Android 4.4 KitKat.
        return Build.VERSION.SDK_INT >= 19;
    }

    // 是否魅族Flyme系统
    public static boolean isFlyme() {
        try {
            // Flyme 的 Build 类带有 hasSmartBar() 方法
            final Method method = Build.class.getMethod("hasSmartBar");
            if (method != null) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    // 是否魅族系统
    public static boolean isMeizuDevice() {
        // The manufacturer string is compared without regard to case.
        return Build.MANUFACTURER.equalsIgnoreCase("Meizu");
    }

    // 是否魅族Flyme系统 (Android 4.4 及以上)
    public static boolean isFlyme4() {
        // All three checks must pass: Meizu maker, the Flyme-only Build method, and API 19 or
        // higher.
        return isMeizuDevice() && isFlyme() && hasKitkat();
    }

    // 是否小米系统
    public static boolean isXiaomiDevice() {
        return Build.MANUFACTURER.equalsIgnoreCase("Xiaomi");
    }

    // 是否小米MIUIV6 系统
    public static boolean isMIUIv6() {
        // Only a version name equal to "V6", ignoring case, matches; other values such as "V7" or
        // a missing property give false.
        final String name = BuildProperties.getDefault().getProperty(KEY_MIUI_VERSION_NAME);
        return name != null && name.equalsIgnoreCase("V6");
    }

    // 是否MIUI系统
    public static boolean isMIUI() {
        final BuildProperties prop = BuildProperties.getDefault();
        // Any one of the three MIUI keys being present is enough; null is passed as the default so
        // an absent key reads as null.
        return prop.getProperty(KEY_MIUI_VERSION_CODE, null) != null
                || prop.getProperty(KEY_MIUI_VERSION_NAME, null) != null
                || prop.getProperty(KEY_MIUI_INTERNAL_STORAGE, null) != null;
    }

    // 是否调试版本
    public static boolean isAppDebugBuild(Context context) {
        // False whenever the DEBUG field is missing, unreadable or not a Boolean.
        Object value = getBuildConfigValue(context, "DEBUG");
        return value instanceof Boolean && (Boolean) value;
    }

    public static Object getBuildConfigValue(Context context, String fieldName) {
        Object result = null;
        // The class is looked up by the Context's package name, so it is found only when
        // BuildConfig lives in that same package.
        String fullName = context.getPackageName() + ".BuildConfig";
        try {
            Class<?> clazz = Class.forName(fullName);
            Field field = clazz.getDeclaredField(fieldName);
            // get(null) reads only static fields; for an instance field it throws, the exception
            // is swallowed, and the result is null.
            result = field.get(null);
        } catch (Exception ignored) { // Do nothing if the field does not exist.
        }
        return result;
    }

    /**
     * Drawable id of this package by resource name, 0 when there is none.
     */
    public static int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * 获取系统属性值
     */
    public static String getSystemProperty(String key) {
        String systemPropertyValue = null;
        BufferedReader reader = null;
        Process process = null;

        try {
            String command = "getprop " + key;
            // Runs the getprop shell command and reads its output, not an API call, so each call
            // starts a new process.
            process = Runtime.getRuntime().exec(command);
            InputStream log_in = process.getInputStream();
            InputStreamReader log_ir = new InputStreamReader(log_in);
            reader = new BufferedReader(log_ir, 1024);
            // Only the first line of output is kept. Any exception is logged and null is returned.
            systemPropertyValue = reader.readLine();
        } catch (Exception e) {
            Logger.e(TAG, "Unable to read sysprop " + key + ", error:" + e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            // The process is destroyed in finally so it does not outlive this call, even after a
            // read failure.
            if (process != null) {
                process.destroy();
            }
        }

        return systemPropertyValue;
    }

    public static String getBuildInfo(boolean includeDetail) {
        StringBuilder sb = new StringBuilder();
        sb.append("Build{");
        sb.append("LEVEL=" + Build.VERSION.SDK_INT);
        sb.append(", MANUFACTURER=" + Build.MANUFACTURER);
        sb.append(", MODEL=" + Build.MODEL);
        sb.append(", DISPLAY=" + Build.DISPLAY);
        // Without includeDetail only the API level, manufacturer, model and display id are
        // written.
        if (includeDetail) {
            sb.append(", OS=" + Build.VERSION.RELEASE);
            sb.append(", PRODUCT=" + Build.PRODUCT);
            sb.append(", BOARD=" + Build.BOARD);
            sb.append(", FINGERPRINT=" + Build.FINGERPRINT);
        }
        sb.append("}");
        return sb.toString();
    }

    public static String getMessageByServiceStatus(final int status) {
        // The status is used as an index into MESSAGE_SERVICE_STATUS: 2 gives "MQTT CONNECTED (2)
        // " with a trailing space, while 12 or -1 fall outside the array and give "UNKNOWN (12)".
        if (status >= 0 && status < MESSAGE_SERVICE_STATUS.length) {
            return MESSAGE_SERVICE_STATUS[status] + " (" + status + ") ";
        }
        return "UNKNOWN (" + status + ")";
    }

    public static String getMessageByMqttStatus(final int status) {
        String result;
        // The cases are ServiceConst's MQTT state constants; any other value falls to the UNKNOWN
        // label, which still shows the number.
        switch (status) {
            case ServiceConst.MQTT_CONNECTED:
                result = "CONNECTED ("+ status + ")";
                break;
            case ServiceConst.MQTT_CONNECTING:
                result = "CONNECTING... (" + status + ")";
                break;
            case ServiceConst.MQTT_DISCONNECTING:
                result = "DISCONNECTING... (" + status + ")";
                break;
            case ServiceConst.MQTT_DISCONNECTED:
                result = " DISCONNECTED (" + status + ")";
                break;
            case ServiceConst.MQTT_CLOSED:
                result = "CLOSED (" + status + ")";
                break;
            default:
                result = "UNKNOWN (" + status + ")";
                break;
        }
        return result;
    }

}
