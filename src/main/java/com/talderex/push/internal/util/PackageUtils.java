/*
 * Static helpers that query the Android package manager and activity manager about this app and
 * about installed packages whose names start with "com.talderex". Running-service lookups scan the
 * activity manager's service list for the push service class, some of them limited to the current
 * package. Installed-package lookups read each package's services, fetched with GET_SERVICES, and
 * match them by class name. The component helpers read and write the enabled setting of this app's
 * own service and receiver classes. checkManifest reads this package's entries through
 * getComponentFlags and throws when expected entries are not reported. No state is kept between
 * calls, so every method queries the system again.
 */
package com.talderex.push.internal.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ServiceInfo;
import android.util.Log;
import android.widget.Toast;

import com.talderex.push.app.ControlActivity;
import com.talderex.push.internal.Logger;
import com.talderex.push.receiver.DeviceReceiver;
import com.talderex.push.receiver.IntentActionReceiver;
import com.talderex.push.receiver.PackageReceiver;
import com.talderex.push.service.CoreService;
import com.talderex.push.service.IntentActionService;
import com.talderex.push.service.PushService;
import com.talderex.push.utils.ArteryUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;

public final class PackageUtils {

    private static final String TAG = "DPush-v201:" + PackageUtils.class.getSimpleName();

    /**
     * Fully qualified service class name that stopOldPushServices matches exactly against the
     * class of each running service, in any package.
     */
    private static final String OLD_CLASS_NAME = "com.talderex.artery.service.Service";

    /**
     * A package that is not installed raises NameNotFoundException, which is caught so the method
     * returns false. The flags value 0 asks only for basic package info.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            if (packageInfo != null) {
                installed = true;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return installed;
    }

    /**
     * Method returning boolean indicating whether particular
     * Service class is running or not.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service with no cap. Only the class name is
        // compared, so the same class running in any package counts.
        List<ActivityManager.RunningServiceInfo> services =
                manager.getRunningServices(Integer.MAX_VALUE);
    /* Loop through the running services */
        String className = serviceClass.getName();
        for (ActivityManager.RunningServiceInfo service : services) {
            if (className.equals(service.service.getClassName())) {
                /* If the service is running then return true */
                return true;
            }
        }
        return false;
    }

    /**
     * When the push service is not found running in this package, the method falls back to the
     * package name, which is also the app's default process name.
     */
    public static String getCurrentServiceProcessName(Context context) {
        ActivityManager.RunningServiceInfo info = getCurrentServiceInfo(context);
        if (info != null) {
            return info.process;
        }
        return context.getPackageName();
    }

    /**
     * Each running process name is compared with the package name, so only the app's default
     * process counts and a process named like "pkg:remote" does not. A null or empty process list
     * gives false.
     */
    public static boolean isAppRunning(Context context, String packageName) {

        boolean running = false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> apps = am.getRunningAppProcesses();
        if (apps != null && !apps.isEmpty()) {
            for (ActivityManager.RunningAppProcessInfo app : apps) {
                if (packageName.equals(app.processName)) {
                    running = true;
                    break;
                }
            }
        }
        return running;
    }

    /**
     * True exactly when getCurrentServiceInfo finds the push service running inside this package.
     */
    public static boolean isCurrentServiceRunning(Context context) {
        return getCurrentServiceInfo(context) != null;
    }

    /**
     * Both the package name and the class name must match, so a push service running from another
     * package is ignored. Only the first 100 entries the activity manager returns are examined,
     * and the first match is returned.
     */
    public static ActivityManager.RunningServiceInfo getCurrentServiceInfo(Context context) {

        String packageName = context.getPackageName();
        String className = PushService.class.getName();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> apps = am.getRunningServices(100);
        if (apps != null && !apps.isEmpty()) {
            for (ActivityManager.RunningServiceInfo app : apps) {
                if (packageName.equals(app.service.getPackageName())
                        && className.equals(app.service.getClassName())) {
                    return app;
                }
            }
        }
        return null;
    }

    /**
     * Unlike getCurrentServiceInfo, this matches on the class name alone, so it gathers the push
     * service from every package that runs it, with the same 100-entry cap. The result is an empty
     * list when nothing matches and is never null.
     */
    public static List<ActivityManager.RunningServiceInfo> getRunningPushServices(Context context) {
        String className = PushService.class.getName();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> apps = am.getRunningServices(100);
        List<ActivityManager.RunningServiceInfo> pushServiceInfos =
                new ArrayList<ActivityManager.RunningServiceInfo>();
        if (apps != null) {
            for (ActivityManager.RunningServiceInfo app : apps) {
                if (className.equals(app.service.getClassName())) {
                    pushServiceInfos.add(app);
                }
            }
        }
        return pushServiceInfos;
    }

    /**
     * Stops every running service whose class equals OLD_CLASS_NAME, whatever package hosts it.
     * Each stopService call uses an explicit component copied from the running entry.
     */
    public static void stopOldPushServices(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> apps = am.getRunningServices(100);
        if (apps != null) {
            for (ActivityManager.RunningServiceInfo app : apps) {
                if (OLD_CLASS_NAME.equals(app.service.getClassName())) {
                    Intent intent = new Intent();
                    intent.setComponent(app.service);
                    context.stopService(intent);
                }
            }
        }
    }

    /**
     * Maps each running push service to its process name. Two services that share a process give
     * duplicate entries.
     */
    public static List<String> getRunningPushProcesses(Context context) {
        List<ActivityManager.RunningServiceInfo> services =
                getRunningPushServices(context);
        List<String> processes = new ArrayList<String>();
        if (services != null) {
            for (ActivityManager.RunningServiceInfo info : services) {
                processes.add(info.process);
            }
        }
        return processes;
    }

    /**
     * A process is chosen by a prefix test on its name, so secondary processes such as
     * "com.talderex.app:push" are included.
     */
    public static List<String> getRunningDoubanProcesses(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        List<String> doubanProcesses = new ArrayList<String>();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
                if (processInfo.processName.startsWith("com.talderex")) {
                    doubanProcesses.add(processInfo.processName);
                }
            }
        }
        return doubanProcesses;
    }

    /**
     * Walks the installed "com.talderex" packages and collects every declared service whose class
     * name equals CoreService's. It looks at installed packages, not running ones. GET_SERVICES is
     * needed, or packageInfo.services would come back null.
     */
    private static List<ServiceInfo> getCoreServices(Context context) {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> installedPackages = pm.getInstalledPackages(PackageManager.GET_SERVICES);
        String className = CoreService.class.getName();
        List<ServiceInfo> coreServices = new ArrayList<ServiceInfo>();
        if (installedPackages != null) {
            for (PackageInfo packageInfo : installedPackages) {
                if (packageInfo.packageName.startsWith("com.talderex")) {
                    ServiceInfo[] sis = packageInfo.services;
                    if (sis != null && sis.length != 0) {
                        for (ServiceInfo serviceInfo : sis) {
                            if (className.equals(serviceInfo.name)) {
                                coreServices.add(serviceInfo);
                            }
                        }
                    }
                }
            }
        }
        return coreServices;
    }

    /**
     * Starts each collected core service with an intent that names its package and class, and
     * counts the calls that return a component. startService returns null when the system cannot
     * resolve the service, and such a call is not counted. Example: three services found, with two
     * calls returning a component, gives 2.
     */
    public static int wakeUpServices(Context context) {
        List<ServiceInfo> coreServices = getCoreServices(context);
        int started = 0;
        for (ServiceInfo s : coreServices) {
            Intent intent = new Intent();
            intent.setClassName(s.packageName, s.name);
            ComponentName cn = context.startService(intent);
            if (cn != null) {
                started++;
            }
        }
        return started;
    }

    /**
     * Performs the same installed-package scan as getCoreServices, but matches IntentActionService
     * instead.
     */
    public static List<ServiceInfo> getIntentActionServices(Context context) {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packageInfos = pm.getInstalledPackages(PackageManager.GET_SERVICES);
        List<ServiceInfo> serviceInfos = new ArrayList<ServiceInfo>();
        String intentEventServiceClass = IntentActionService.class.getName();
        if (packageInfos != null) {
            for (PackageInfo packageInfo : packageInfos) {
                if (packageInfo.packageName.startsWith("com.talderex")) {
                    ServiceInfo[] sis = packageInfo.services;
                    if (sis != null && sis.length != 0) {
                        for (ServiceInfo serviceInfo : sis) {
                            if (intentEventServiceClass.equals(serviceInfo.name)) {
                                serviceInfos.add(serviceInfo);
                            }
                        }
                    }
                }
            }
        }
        return serviceInfos;
    }

    /**
     * Collects the PackageInfo of each "com.talderex" package that declares the push service. A
     * package is added once for each matching service entry.
     */
    public static List<PackageInfo> getInstalledPushServicePackages(Context context) {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packageInfos = pm.getInstalledPackages(PackageManager.GET_SERVICES);
        String pushServiceClass = PushService.class.getName();
        List<PackageInfo> installed = new ArrayList<PackageInfo>();
        if (packageInfos != null) {
            for (PackageInfo packageInfo : packageInfos) {
                if (packageInfo.packageName.startsWith("com.talderex")) {
                    ServiceInfo[] sis = packageInfo.services;
                    if (sis != null && sis.length != 0) {
                        for (ServiceInfo serviceInfo : sis) {
                            if (pushServiceClass.equals(serviceInfo.name)) {
                                installed.add(packageInfo);
                            }
                        }
                    }
                }
            }
        }

        // Sorts in ascending order of lastUpdateTime, so the package installed or updated longest
        // ago comes first. The two long values are compared rather than subtracted, so the
        // difference is never cut down to an int. Example: times 200 and 100 put the package with
        // 100 first.
        Collections.sort(installed, new Comparator<PackageInfo>() {
            @Override
            public int compare(PackageInfo lhs, PackageInfo rhs) {
                return (lhs.lastUpdateTime == rhs.lastUpdateTime) ?
                        0 : ((lhs.lastUpdateTime > rhs.lastUpdateTime) ? 1 : -1);
            }
        });

        return installed;
    }

    /**
     * Flags 0 are enough here, since only the package names are read.
     */
    public static List<PackageInfo> getInstalledDoubanPackages(Context context) {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
        List<PackageInfo> coreApps = new ArrayList<PackageInfo>();
        if (packageInfos != null) {
            for (PackageInfo packageInfo : packageInfos) {
                if (packageInfo.packageName.startsWith("com.talderex")) {
                    coreApps.add(packageInfo);
                }
            }
        }
        return coreApps;
    }

    /**
     * Builds a JSON array of the matching package names. When none are installed the array is
     * empty, never null.
     */
    public static JSONArray getDoubanPackagesAsJson(Context context) {
        JSONArray packages = new JSONArray();
        List<PackageInfo> doubanPackages = getInstalledDoubanPackages(context);
        if (doubanPackages != null && !doubanPackages.isEmpty()) {
            for (PackageInfo p : doubanPackages) {
                packages.put(p.packageName);
            }
        }
        return packages;
    }

    /**
     * Returns null instead of throwing when the lookup fails. GET_META_DATA makes the manifest
     * meta-data bundles available on the returned info.
     */
    public static PackageInfo getCurrentPackageInfo(Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return packageInfo;
    }

    /**
     * Works like getCurrentPackageInfo but for any named package, and returns null when that
     * package is not installed.
     */
    public static PackageInfo getPackageInfo(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(packageName,
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return packageInfo;
    }

    /**
     * Switches this package's push service and DeviceReceiver on together, and disablePushService
     * switches the same pair off.
     */
    public static void enablePushService(Context context) {
        enableComponent(context, PushService.class);
        enableComponent(context, DeviceReceiver.class);
    }

    public static void disablePushService(Context context) {
        disableComponent(context, PushService.class);
        disableComponent(context, DeviceReceiver.class);
    }

    /**
     * Only the explicit DISABLED setting counts as disabled. DEFAULT, which defers to the
     * manifest, and every other value read as not disabled.
     */
    public static boolean isDisabled(Context context, Class<?> clazz) {
        ComponentName cn = new ComponentName(context, clazz);
        PackageManager pm = context.getPackageManager();
        int status = pm.getComponentEnabledSetting(cn);
        if (status == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
            return true;
        }
        return false;
    }

    /**
     * Returns the exact negation of isDisabled, so a component left in the DEFAULT state reports
     * as enabled whatever its manifest says.
     */
    public static boolean isEnabled(Context context, Class<?> clazz) {
        ComponentName cn = new ComponentName(context, clazz);
        PackageManager pm = context.getPackageManager();
        int status = pm.getComponentEnabledSetting(cn);
        if (status == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
            return false;
        }
        return true;
    }

    public static void enableComponent(Context context, Class<?> clazz) {
        setComponentState(context, clazz, true);
    }

    public static void disableComponent(Context context, Class<?> clazz) {
        setComponentState(context, clazz, false);
    }

    /**
     * The setting is written only when the stored value differs from the target. A component still
     * in DEFAULT therefore gets an explicit ENABLED or DISABLED value on its first call.
     * DONT_KILL_APP keeps the app's process running after the change.
     */
    public static void setComponentState(Context context, Class<?> clazz, boolean enable) {
        ComponentName cn = new ComponentName(context, clazz);
        PackageManager pm = context.getPackageManager();
        int oldState = pm.getComponentEnabledSetting(cn);
        int newState = enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        if (newState != oldState) {
            pm.setComponentEnabledSetting(cn, newState, PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * Flag values that getComponentFlags combines with OR and that checkManifest tests with AND.
     * Each one stands for one expected permission, service, receiver or activity entry.
     */
    private static final int FLAG_PERMISSION_CONTROL_SERVICE = 1;
    private static final int FLAG_PERMISSION_RECEIVE_MESSAGE = 1 << 1;
    private static final int FLAG_PERMISSION_READ_PHONE_STATE = 1 << 2;
    private static final int FLAG_PERMISSION_WAKE_LOCK = 1 << 3;

    private static final int FLAG_SERVICE_PUSH_SERVICE = 1 << 4;
    private static final int FLAG_SERVICE_INTENT_SERVICE = 1 << 5;

    private static final int FLAG_RECEIVER_INTENT_RECEIVER = 1 << 6;
    private static final int FLAG_RECEIVER_DEVICE_RECEIVER = 1 << 7;
    private static final int FLAG_RECEIVER_PACKAGE_RECEIVER = 1 << 8;

    /**
     * Public, unlike the other flags; it stands for the ControlActivity entry.
     */
    public static final int FLAG_ACTIVITY_NO_CONTROL_UI = 1 << 9;

    /**
     * Reads the flags once, then adds to a list the name of every expected entry whose flag test
     * against them gives zero. If the list is empty, only a verbose success line is logged.
     * Otherwise it shows a long toast, logs the names as JSON and throws a RuntimeException with
     * the same text, which stops the caller unless the caller catches it.
     */
    public static void checkManifest(Context context) {
        int flags = getComponentFlags(context);

        List<String> failedComponents = new ArrayList<String>();

        if ((flags & FLAG_PERMISSION_CONTROL_SERVICE) == 0) {
            failedComponents.add("com.talderex.artery.CONTROL_SERVICE");
        }

        if ((flags & FLAG_PERMISSION_RECEIVE_MESSAGE) == 0) {
            failedComponents.add("com.talderex.artery.RECEIVE_MESSAGE");
        }

        if ((flags & FLAG_PERMISSION_READ_PHONE_STATE) == 0) {
            failedComponents.add("android.permission.READ_PHONE_STATE");
        }

        if ((flags & FLAG_PERMISSION_WAKE_LOCK) == 0) {
            failedComponents.add("android.permission.WAKE_LOCK");
        }

        if ((flags & FLAG_SERVICE_PUSH_SERVICE) == 0) {
            failedComponents.add(PushService.class.getName());
        }

        if ((flags & FLAG_SERVICE_INTENT_SERVICE) == 0) {
            failedComponents.add(IntentActionService.class.getName());
        }

        if ((flags & FLAG_RECEIVER_INTENT_RECEIVER) == 0) {
            failedComponents.add(IntentActionReceiver.class.getName());
        }

        if ((flags & FLAG_RECEIVER_DEVICE_RECEIVER) == 0) {
            failedComponents.add(DeviceReceiver.class.getName());
        }

        if ((flags & FLAG_RECEIVER_PACKAGE_RECEIVER) == 0) {
            failedComponents.add(PackageReceiver.class.getName());
        }

        if ((flags & FLAG_ACTIVITY_NO_CONTROL_UI) == 0) {
            failedComponents.add(ControlActivity.class.getName());
        }

        if (failedComponents.isEmpty()) {
            Log.v("DPush-v201", "check() Congratulations! AndroidManifest.xml file check passed!");
        } else {
            // Toast.makeText needs a thread with a Looper, so this failure path expects to be
            // called on such a thread, normally the main one.
            Toast.makeText(context,
                    "Oops, some components not found in AndroidManifest.xml file!!!",
                    Toast.LENGTH_LONG).show();
            StringBuilder sb = new StringBuilder();
            sb.append("Oops, These components not found in AndroidManifest.xml file: ")
                    .append(ArteryUtils.toJson(failedComponents));
            Log.e("DPush-v201", "check() " + sb.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Fetches this package once with its permissions, services, receivers and activities, then ORs
     * in a flag for each expected name it finds. If the lookup fails it logs the error and returns
     * 0, and checkManifest then lists every expected entry.
     */
    private static int getComponentFlags(Context context) {
        int flags = 0;
        List<String> failedPermissions = new ArrayList<String>();
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PERMISSIONS | PackageManager.GET_SERVICES |
                            PackageManager.GET_RECEIVERS | PackageManager.GET_ACTIVITIES);

            // Each of these arrays is null when the package declares nothing of that kind, which
            // is why every loop is guarded.
            PermissionInfo[] permissions = packageInfo.permissions;
            if ((permissions != null) && (permissions.length > 0)) {
                for (PermissionInfo permissionInfo : permissions) {
                    if ("com.talderex.artery.CONTROL_SERVICE".equals(permissionInfo.name)) {
                        flags |= FLAG_PERMISSION_CONTROL_SERVICE;
                    } else if ("com.talderex.artery.RECEIVE_MESSAGE".equals(permissionInfo.name)) {
                        flags |= FLAG_PERMISSION_RECEIVE_MESSAGE;
                    } else if ("android.permission.READ_PHONE_STATE".equals(permissionInfo.name)) {
                        flags |= FLAG_PERMISSION_READ_PHONE_STATE;
                    } else if ("android.permission.WAKE_LOCK".equals(permissionInfo.name)) {
                        flags |= FLAG_PERMISSION_WAKE_LOCK;
                    }
                }
            }

            String[] requestedPermissions = packageInfo.requestedPermissions;
            if (requestedPermissions != null) {
                for (String name : requestedPermissions) {
                    if ("android.permission.READ_PHONE_STATE".equals(name)) {
                        flags |= FLAG_PERMISSION_READ_PHONE_STATE;
                    } else if ("android.permission.WAKE_LOCK".equals(name)) {
                        flags |= FLAG_PERMISSION_WAKE_LOCK;
                    }
                }
            }

            ServiceInfo[] services = packageInfo.services;
            if (services != null && services.length > 0) {
                for (ServiceInfo serviceInfo : services) {
                    if (PushService.class.getName().equals(serviceInfo.name)) {
                        flags |= FLAG_SERVICE_PUSH_SERVICE;
                    } else if (IntentActionService.class.getName().equals(serviceInfo.name)) {
                        flags |= FLAG_SERVICE_INTENT_SERVICE;
                    }
                }
            }

            // Receivers come back as ActivityInfo, and their name field holds the fully qualified
            // class name that is matched here.
            ActivityInfo[] receivers = packageInfo.receivers;
            if ((receivers != null) && (receivers.length > 0)) {
                for (ActivityInfo receiverInfo : receivers) {
                    if (IntentActionReceiver.class.getName().equals(receiverInfo.name)) {
                        flags |= FLAG_RECEIVER_INTENT_RECEIVER;
                    } else if (DeviceReceiver.class.getName().equals(receiverInfo.name)) {
                        flags |= FLAG_RECEIVER_DEVICE_RECEIVER;
                    } else if (PackageReceiver.class.getName().equals(receiverInfo.name)) {
                        flags |= FLAG_RECEIVER_PACKAGE_RECEIVER;
                    }
                }
            }

            ActivityInfo[] activities = packageInfo.activities;
            if ((activities != null) && (activities.length > 0)) {
                for (ActivityInfo activityInfo : activities) {
                    if (ControlActivity.class.getName().equals(activityInfo.name)) {
                        flags |= FLAG_ACTIVITY_NO_CONTROL_UI;
                    }
                }
            }

        } catch (PackageManager.NameNotFoundException ex) {
            Logger.e("DPush-v201", "getManifestComponents() ex=" + ex);
        }
        return flags;
    }
}
