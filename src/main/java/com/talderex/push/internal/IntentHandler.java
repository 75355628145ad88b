/*
 * Handles the push-service broadcast intents that apps with the same push component send to each
 * other, and uses a version number carried in each intent to decide which app's PushService should
 * run. handle() is the entry point. It drops intents that have no action or sender package, and
 * sends SETTING intents by type to handlers that store values in Settings and reply with a
 * command-result broadcast. For every other action it first records any higher sender version,
 * then starts, checks, stops or forwards to the local PushService. createIntent stamps outgoing
 * intents with this side's version 201, its package, version info and device id, so each receiver
 * can run the same comparison. Stopping the service also disables its component, and a start with
 * enable set turns it back on.
 */
package com.talderex.push.internal;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.text.TextUtils;
import android.util.Log;

import com.talderex.push.DebugConfig;
import com.talderex.push.PushClient;
import com.talderex.push.UDID;
import com.talderex.push.internal.util.PackageUtils;
import com.talderex.push.service.PushService;

import java.util.List;

public class IntentHandler {
    private static final String TAG = "DPush-v201:" + IntentHandler.class.getSimpleName();

    /**
     * If the package lookup returns null, an empty PackageInfo is used instead, so versionName is
     * null and versionCode is 0 rather than the call throwing; the service version is always 201.
     */
    public static Intent createIntent(Context context, String action) {
        PackageInfo packageInfo = PackageUtils.getCurrentPackageInfo(context);
        if (packageInfo == null) {
            packageInfo = new PackageInfo();
        }
        return createCustomIntent(
                context, action, 201,
                context.getPackageName(), packageInfo.versionName, packageInfo.versionCode);
    }

    public static Intent createCustomIntent(Context context, String action, int version,
                                            String pkg, String versionName, int versionCode) {
        Intent intent = new Intent(action);
        // The device id is read before any extra is put, so a failure there returns an intent with
        // only the action set; the error is logged, not rethrown.
        try {
            String udid = Settings.getInstance(context).getDeviceId();
            intent.putExtra("service_version", version);
            intent.putExtra("service_package", pkg);
            // The package is written under two keys; handle() identifies the sender by
            // "package_name".
            intent.putExtra("package_name", pkg);
            intent.putExtra("version_name", versionName);
            intent.putExtra("version_code", versionCode);
            intent.putExtra("extra_device_id", udid);
        } catch (Throwable e) {
            Log.e(TAG, "DEBUG createIntent() ex=" + e);
        }
        return intent;
    }

    private static void sendDebugMessage(Context context, String message) {
        Intent intent = createIntent(context, "com.talderex.artery.action.DEBUG_MESSAGE");
        intent.putExtra("debug_message", message);
        // This reads the device id again outside createIntent's try block, so a failure here
        // reaches the caller instead of being logged.
        intent.putExtra("extra_device_id", Settings.getInstance(context).getDeviceId());
        context.sendBroadcast(intent);
    }

    public static void sendCommandResult(Context context, String command,
                                         String toPackage, boolean ok, String message) {
        // Returns without broadcasting when any of these three is null; a null message is still
        // sent.
        if (context == null || command == null || toPackage == null) {
            return;
        }
        Intent intent = createIntent(context, "com.talderex.artery.action.COMMAND_RESULT");
        intent.putExtra("extra_command", command);
        // 0 means success and -1 means failure; no other codes are produced.
        intent.putExtra("result_code", ok ? 0 : -1);
        intent.putExtra("result_message", message);
        // setPackage limits delivery to the requesting package.
        intent.setPackage(toPackage);
        context.sendBroadcast(intent);
    }

    /**
     * handle() answers a NOTICE from another package with a lower version by calling this method,
     * so a lower-version sender learns that a newer one exists.
     */
    public static void sendStatusNotice(Context context) {
        Intent intent = createIntent(context, "com.talderex.artery.action.NOTICE");
        PushClient.getInstance(context).sendIntent(intent);
    }

    /**
     * A receiver whose version is below the 201 stamped here stops and disables its own
     * PushService in handleActionCheck, unless that service is already disabled.
     */
    public static void sendCheckService(Context context) {
        Intent intent = createIntent(context, "com.talderex.artery.action.CHECK");
        PushClient.getInstance(context).sendIntent(intent);
    }

    /**
     * Wraps actionIntent as an extra in one explicit INTENT-action intent per service found.
     * Returns false only when no service is found; otherwise it returns true without checking what
     * startService returned.
     */
    public static boolean sendAction(Context context, Intent actionIntent) {
        List<ServiceInfo> services = PackageUtils.getIntentActionServices(context);
        if (services == null || services.isEmpty()) {
            return false;
        }
        for (ServiceInfo info : services) {
            Intent intent = new Intent("com.talderex.artery.action.INTENT");
            intent.putExtra("extra_intent", actionIntent);
            intent.setClassName(info.packageName, info.name);
            context.startService(intent);
        }
        return true;
    }

    /**
     * Save max service package info, and handle the intent action
     * @return true - if the intent been handled, false - if not handled.
     */
    public static boolean handle(Context context, Intent intent) {
        if (context == null || intent == null) {
            return false;
        }
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return false;
        }

        // A missing service_version reads as 0, which is below 201, so such a sender is treated as
        // lower-version.
        int version = intent.getIntExtra("service_version", 0);
        String pkg = intent.getStringExtra("package_name");
        String myPkg = context.getPackageName();
        boolean samePackage = myPkg.equals(pkg);

        // A sender package is required by every branch below, including the SETTING replies, which
        // are addressed to it.
        if (TextUtils.isEmpty(pkg)) {
            IntentHandler.logv(context, "handle() no package name, ignore action");
            return false;
        }

        // SETTING intents skip saveMaxSdkInfo and all version checks. An unknown or missing
        // extra_type (0) does nothing and falls through to return false.
        if ("com.talderex.artery.action.SETTING".equals(action)) {
            int type = intent.getIntExtra("extra_type", 0);
            switch (type) {
                case 1:
                    handleSetDebug(context, intent);
                    break;
                case 2:
                    handleSetReceiver(context, intent);
                    break;
                case 3:
                    handleSetNoDisturbing(context, intent);
                    break;
            }
        } else {
            // Save max service info.
            IntentHandler.saveMaxSdkInfo(context, version, pkg);

            if ("com.talderex.artery.action.START".equals(action)) {
                Logger.startTrace("handleStart()");
                boolean debugState = intent.getBooleanExtra("debug_state", false);
                // Only a true debug_state is applied and acknowledged here; false leaves the
                // setting as it is, unlike a SETTING intent of type 1.
                if (debugState) {
                    handleSetDebug(context, intent);
                }

                handleActionStart(context, intent, version, pkg, 201);

                // Warns when start handling takes longer than 200 ms.
                long cost = Logger.stopTrace("handleStart()");
                if (cost > 200) {
                    Logger.fw(TAG, "handleStart() using too long " + cost + "ms");
                }
            } else if ("com.talderex.artery.action.CHECK".equals(action)) {
                handleActionCheck(context, version, 201);
            } else if ("com.talderex.artery.action.STOP".equals(action)) {
                handleActionStop(context);
            } else if ("com.talderex.artery.action.NOTICE".equals(action)) {
                // Only other packages with a version below 201 get a reply, so two apps at the
                // same version do not keep answering each other's notices.
                if (!samePackage && 201 > version) {
                    Logger.v(TAG, "handle() status notice, from lower version, send response");
                    IntentHandler.sendStatusNotice(context);
                }
            } else {
                // The local service gets the intent only when the sender is at or below 201 and
                // the service is already running, and the component is not re-enabled. This is the
                // only path on which handle() returns true; a handled START still returns false.
                if (201 >= version) {
                    boolean running = PackageUtils.isCurrentServiceRunning(context);
                    Logger.v(TAG, "handle() action " + action + " running=" + running);
                    // Ignore the intent when the push service is not running.
                    if (running) {
                        handleIntent(intent, context, false);
                        return true;
                    }
                } else {
                    Logger.v(TAG, "handle() current version lower, ignore " + action);
                }
            }
        }
        return false;
    }

    private static void handleActionStop(Context context) {
        IntentHandler.logv(context, "handle() stop current service");
        IntentHandler.stopPushService(context, "(receive stop service action)");
    }

    private static void handleActionCheck(Context context, int version, int myVersion) {
        // Only a higher sender version leads to a stop, and the disabled check skips stopping a
        // component that is already off.
        if (myVersion < version) {
            boolean disabled = PackageUtils.isDisabled(context, PushService.class);
            if (!disabled) {
                logw(context, "handleActionCheck() current version is lower, stop service");
                IntentHandler.stopPushService(context, "(current version is lower)");
            }
        }
    }

    /**
     * Compares versions three ways. If the sender is higher, this side stops and returns false. If
     * the sender is lower, this side adopts its device id, sends CHECK, re-enables and starts. If
     * they are equal, handleStartCheck breaks the tie. Being static synchronized, concurrent
     * starts run one at a time.
     */
    private static synchronized boolean handleActionStart(
            Context context, Intent intent, int version, String pkg, int myVersion) {
        IntentHandler.logv(context, "handleStart() from " + pkg + "-v" + version);

        if (myVersion < version) {
            IntentHandler.logw(context, "handleStart() current version lower, stop service");
            IntentHandler.stopPushService(context, "(current version is lower)");
            return false;
        } else if (myVersion > version) {
            String deviceId = intent.getStringExtra("extra_device_id");
            // Takes the sender's id only when it has exactly UDID.LENGTH characters; a missing or
            // wrong-length id keeps the stored one.
            if (deviceId != null && deviceId.length() == UDID.LENGTH) {
                boolean changed = Settings.getInstance(context).saveDeviceId(deviceId);
                if (changed) {
                    IntentHandler.logd(context, "handleStart() device id updated from " + pkg);
                }
            }

            IntentHandler.logv(context, "handleStart() current version higher,handle intent, send check service");
            // The CHECK carries version 201, so every lower-version receiver stops its own
            // service.
            IntentHandler.sendCheckService(context);
            // Re enable push service.
            PackageUtils.enablePushService(context);
            // When start service for specific service, should allow start to ensure service started.
            IntentHandler.handleIntent(intent, context, true);
            return true;
        }

        IntentHandler.logv(context, "handleStart() same version, check package");
        return handleStartCheck(context, intent, pkg);
    }

    /**
     * Breaks a tie between equal versions, in this order. It records the caller's package, then
     * stops and sends a notice if Settings reports a max SDK version above 201. Next it stops if
     * the caller is another app whose package was updated more recently, then stops if another
     * app's push service is running and its package is newer. Otherwise it starts the service with
     * enable set and returns true.
     */
    private static boolean handleStartCheck(Context context, Intent intent, String pkg) {
        String versionName = intent.getStringExtra("version_name");
        Settings settings = Settings.getInstance(context);
        // The caller is recorded before any check, so it is saved even when this side then stops.
        settings.saveAppPackage(pkg, versionName);

        // Check max service version.
        settings.checkMaxSdkPackage();
        int maxSdkVersion = settings.getMaxSdkVersion();
        String maxSdkPkg = settings.getMaxSdkPackage();

        if (!TextUtils.isEmpty(maxSdkPkg)) {
            IntentHandler.logv(context, "handleStartCheck() maxSdk=" + maxSdkPkg + "-v" + maxSdkVersion);
            if (201 < maxSdkVersion) {
                Logger.d(TAG, "handleStartCheck() found higher sdk, stop service");
                // A higher service version exists, so stop this one.
                IntentHandler.stopPushService(context, "(found higher service version)");
                // Just send status notice and not check.
                IntentHandler.sendStatusNotice(context);
                return false;
            }
        }

        PackageManager manager = context.getPackageManager();
        String currentPkg = context.getPackageName();
        if (!pkg.equals(currentPkg)) {
            try {
                PackageInfo packageInfo = manager.getPackageInfo(pkg, 0);
                PackageInfo currentPkgInfo = manager.getPackageInfo(currentPkg, 0);

                // For example, if the caller was updated at 1000 and this package at 900, this
                // side stops and the newer caller keeps running; on equal times this side
                // continues.
                if (currentPkgInfo.lastUpdateTime < packageInfo.lastUpdateTime) {
                    IntentHandler.logw(context, "handleStartCheck() current is older than caller, stop service");
                    IntentHandler.stopPushService(context, "(current package old than caller)");
                    return false;
                }
            } catch (PackageManager.NameNotFoundException e) {
                Logger.e(TAG, "handleStartCheck() package not found:" + pkg);
            }
        } else {
            IntentHandler.logv(context, "handleStartCheck() from current package");
        }

        // Only the first running push service of another package is compared.
        PackageInfo runningInfo = IntentHandler.getOtherRunningServiceInfo(context);
        if (runningInfo != null && !context.getPackageName().equals(runningInfo.packageName)) {
            try {
                // If the lookup fails, the error is logged and the start goes ahead.
                PackageInfo currentPkgInfo = manager.getPackageInfo(context.getPackageName(), 0);
                if (currentPkgInfo.lastUpdateTime < runningInfo.lastUpdateTime) {
                    IntentHandler.logw(context, "handleStartCheck() current is older than running, stop service");
                    IntentHandler.stopPushService(context, "(current package old than running)");
                    return false;
                }
            } catch (PackageManager.NameNotFoundException e) {
                Logger.e(TAG, "handleStartCheck() package not found:" + pkg);
            }
        } else {
            Logger.v(TAG, "handleStartCheck() no other running services");
        }

        IntentHandler.logd(context, "handleStartCheck() check passed, handle intent");
        IntentHandler.handleIntent(intent, context, true);
        return true;
    }

    private static void handleSetDebug(Context context, Intent intent) {
        String pkg = intent.getStringExtra("package_name");
        // A missing debug_state turns debug off.
        boolean debugState = intent.getBooleanExtra("debug_state", false);
        boolean changed = DebugConfig.setEnabled(context, debugState, "ServiceReceiver.handleSetDebug()");
        // The acknowledgement always reports success, whether or not the state changed. A null
        // package makes sendCommandResult return without sending.
        sendCommandResult(context, "com.talderex.artery.command.SET_DEBUG_MODE", pkg, true, "ok");
        // The running service gets the intent only when the setting actually changed, and the
        // component is not re-enabled.
        if (changed) {
            if (PackageUtils.isCurrentServiceRunning(context)) {
                IntentHandler.handleIntent(intent, context, false);
            }
        }
    }

    private static void handleSetReceiver(Context context, Intent intent) {
        String pkg = intent.getStringExtra("package_name");
        String className = intent.getStringExtra("class_name");
        IntentHandler.logv(context, "handleSetReceiver() className=" + className);
        // An empty or missing class name is not saved and is reported back as a failure.
        if (!TextUtils.isEmpty(className)) {
            Settings.getInstance(context).saveReceiverClass(pkg, className);
            sendCommandResult(context, "com.talderex.artery.command.SET_RECEIVER", pkg, true, "ok");
        } else {
            sendCommandResult(context, "com.talderex.artery.command.SET_RECEIVER", pkg, false, "no class name");
        }
    }

    private static void handleSetNoDisturbing(Context context, Intent intent) {
        String pkg = intent.getStringExtra("package_name");
        // Missing start or end values default to 0 and are stored as given, with no range check.
        int start = intent.getIntExtra("extra_start", 0);
        int end = intent.getIntExtra("extra_end", 0);
        IntentHandler.logv(context, "handleSetNoDisturbing() start=" + start + " end=" + end + " for " + pkg);
        Settings.getInstance(context).saveNoDisturbing(pkg, start, end);
        sendCommandResult(context, "com.talderex.artery.command.SET_NO_DISTURBING", pkg, true, "ok");
    }

    /**
     * Records only other packages whose version is above 201. For example, another app at 202 is
     * saved, while 201, lower versions and this app's own package are ignored.
     */
    private static void saveMaxSdkInfo(Context context, int version, String pkg) {
        if (!context.getPackageName().equals(pkg)) {
            if (version > 201) {
                Settings settings = Settings.getInstance(context);
                settings.saveMaxSdkInfo(pkg, version);
            }
        }
    }

    /**
     * Returns the package info of the first running push service that belongs to another package,
     * or null when there is none or the package lookup fails.
     */
    private static PackageInfo getOtherRunningServiceInfo(Context context) {
        PackageInfo result = null;
        List<ActivityManager.RunningServiceInfo> runningServices
                = PackageUtils.getRunningPushServices(context);
        if (runningServices != null && !runningServices.isEmpty()) {
            ActivityManager.RunningServiceInfo running = null;
            for (ActivityManager.RunningServiceInfo info : runningServices) {
                if (!context.getPackageName().equals(info.service.getPackageName())) {
                    running = info;
                    break;
                }
            }
            if (running != null && running.service != null) {
                PackageManager manager = context.getPackageManager();
                try {
                    result = manager.getPackageInfo(running.service.getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    Logger.e(TAG, "getRunningServiceInfo() package not found");
                }
            }
        }
        return result;
    }

    /**
     * True as soon as any running push service belongs to a package other than this one.
     */
    private static boolean otherServiceRunning(Context context) {
        List<ActivityManager.RunningServiceInfo> runningServices
                = PackageUtils.getRunningPushServices(context);
        if (runningServices != null && !runningServices.isEmpty()) {
            for (ActivityManager.RunningServiceInfo info : runningServices) {
                if (!context.getPackageName().equals(info.service.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Disabling the component after stopping it keeps the service off until enablePushService runs
     * again, for example on a start from a lower-version sender.
     */
    private static void stopPushService(Context context, String debugInfo) {
        Logger.v(TAG, "handle() stop and disable push service for " + debugInfo);
        Intent intent = new Intent(context, PushService.class);
        context.stopService(intent);
        PackageUtils.disablePushService(context);
    }

    private static boolean handleIntent(Intent intent, Context context, boolean enable) {
        boolean success = false;
        try {
            if (enable) {
                PackageUtils.enablePushService(context);
            }
            // Copies the incoming intent and retargets the copy at the local PushService, so the
            // action and extras carry over while the caller's intent is left unchanged.
            intent = new Intent(intent).setClass(context, PushService.class);
            ComponentName componentName = context.startService(intent);
            Logger.v(TAG, "handleIntent() service started=" + componentName
                    + " enable=" + enable);
            // Success means startService returned a component; any exception, including one from
            // enabling the component, is caught and gives false.
            success = componentName != null;
        } catch (Throwable e) {
            Logger.e(TAG, "handleIntent() failed to start service, ex=" + e);
        }
        return success;
    }

    /**
     * Each log helper writes through Logger and, while DebugConfig.DEBUG is on, also broadcasts
     * the text with a level prefix through sendDebugMessage.
     */
    private static void logv(Context context, String message) {
        Logger.v(TAG, message);
        if (DebugConfig.DEBUG) {
            sendDebugMessage(context, "[VERBOSE] " + message);
        }
    }

    /**
     * Same as logv but logs at debug level with a "[DEBUG]" prefix.
     */
    private static void logd(Context context, String message) {
        Logger.d(TAG, message);
        if (DebugConfig.DEBUG) {
            sendDebugMessage(context, "[DEBUG] " + message);
        }
    }

    /**
     * Same as logv but logs at warning level with a "[WARNING]" prefix.
     */
    private static void logw(Context context, String message) {
        Logger.w(TAG, message);
        if (DebugConfig.DEBUG) {
            sendDebugMessage(context, "[WARNING] " + message);
        }
    }
}
