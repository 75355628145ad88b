/*
 * Provides the app-side entry point for controlling the push service. One PushClient per process
 * wraps an IPushClient chosen at construction by device type and forwards most calls to it.
 * ClientBase turns each call into an Intent with an action and extras, or into a command broadcast
 * built by Helper. Its two subclasses differ only in delivery: IntentHandler.sendAction, or an
 * ordered broadcast restricted to holders of the control permission. start first applies debug
 * mode, broadcasts an unregister to older services and wakes services on a background thread;
 * ClientBase then posts the START intent after a ONE_SECOND delay.
 */
package com.talderex.push;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.talderex.push.app.ControlActivity;
import com.talderex.push.internal.IntentHandler;
import com.talderex.push.internal.Logger;
import com.talderex.push.internal.Settings;
import com.talderex.push.internal.util.PackageUtils;
import com.talderex.push.utils.ArteryUtils;

import java.util.List;

public class PushClient implements
        ServiceConst,
        IPushClient {

    public static class Helper {

        /**
         * Only the process whose name equals the package name should initialise, so secondary
         * processes of the same app get false.
         */
        public static boolean shouldInitApp(Context context) {
            return isMainProcess(context);
        }

        /**
         * Looks for an entry with this pid whose process name equals the package name; a process
         * running under a custom process name therefore returns false.
         */
        public static boolean isMainProcess(Context context) {
            ActivityManager am = ((ActivityManager) context.getSystemService(Context
                    .ACTIVITY_SERVICE));
            // getRunningAppProcesses can return null on some systems; that case is treated as not
            // the main process.
            List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
            if (processInfos == null) {
                return false;
            }
            String mainProcessName = context.getPackageName();
            int myPid = android.os.Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : processInfos) {
                if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                    return true;
                }
            }
            return false;
        }

        public static void checkManifest(Context context) {
            PackageUtils.checkManifest(context);
        }

        public static String generateUDID(Context context) {
            return UDID.generate(context);
        }

        /**
         * Tries each running push service in the order PackageUtils lists them and stops at the
         * first successful bind. Flags 0 omits BIND_AUTO_CREATE, so a stopped service is not
         * started. Returns false for null arguments, a null list, or when no bind succeeds.
         */
        public static boolean bindService(Context context, ServiceConnection conn) {
            boolean ok = false;
            if (context != null && conn != null) {
                List<ActivityManager.RunningServiceInfo> services = PackageUtils.getRunningPushServices(context);
                if (services != null) {
                    for (ActivityManager.RunningServiceInfo service : services) {
                        Intent intent = new Intent("com.talderex.artery.action.BIND");
                        intent.setComponent(service.service);
                        ok = context.bindService(intent, conn, 0);
                        if (ok) {
                            break;
                        }
                    }
                }
            }
            return ok;
        }

        /**
         * Any exception from unbindService, such as for a connection that was never bound, is
         * swallowed and reported as false.
         */
        public static boolean unbindService(Context context, ServiceConnection conn) {
            boolean ok = false;
            if (context != null && conn != null) {
                try {
                    context.unbindService(conn);
                    ok = true;
                } catch (Throwable ignore) {
                }
            }
            return ok;
        }

        /**
         * Returns the process name of the first running push service in the list, or an empty
         * string when the list is null or empty.
         */
        public static String getRunningPushService(Context context) {
            List<ActivityManager.RunningServiceInfo> services = PackageUtils.getRunningPushServices(context);
            String processName = "";
            if (services != null && !services.isEmpty()) {
                ActivityManager.RunningServiceInfo pushService = services.get(0);
                processName = pushService.process;
            }
            return processName;
        }

        /**
         * Returns the command name itself, not a result; the broadcast is ordered and sent without
         * a receiver permission.
         */
        public static String sendCommand(Context context, String command, Bundle args) {
            Intent intent = createCommandIntent(context, command, args);
            context.sendOrderedBroadcast(intent, null);
            return command;
        }

        /**
         * @param targetVersion 发给哪个版本的service
         */
        public static String sendCustomCommand(Context context, String command, Bundle args,
                                               int targetVersion, String pkgName, String pkgPath, final int versionCode) {
            // Like sendCommand, but createCustomIntent also carries targetVersion and the package
            // name, path and version code.
            Intent intent = IntentHandler.createCustomIntent(context, "com.talderex.artery.action.COMMAND", targetVersion,
                    pkgName, pkgPath, versionCode);
            intent.putExtra("extra_command", command);
            if (args != null) {
                // putExtras replaces keys already set, so an args entry named extra_command would
                // overwrite the command.
                intent.putExtras(args);
            }
            context.sendOrderedBroadcast(intent, null);
            return command;
        }

        static Intent createCommandIntent(Context context, String command, Bundle args) {
            Intent intent = IntentHandler.createIntent(context, "com.talderex.artery.action.COMMAND");
            intent.putExtra("extra_command", command);
            if (args != null) {
                intent.putExtras(args);
            }
            return intent;
        }
    }

    /**
     * Process-wide singleton created lazily in getInstance under the class lock; once it exists,
     * later calls ignore their context argument.
     */
    private static PushClient sInstance;

    public synchronized static PushClient getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PushClient(context);
        }
        return sInstance;
    }

    private final static String TAG = "DPush-v" + BuildConfig.VERSION_CODE + ":" + PushClient.class.getSimpleName();

    private Context mContext;

    private IPushClient mClient;

    private PushClient(Context context) {
        Log.v(TAG, "new instance=" + hashCode());
        Log.v(TAG, "device=" + Build.FINGERPRINT);
        // The singleton keeps the application context instead of the caller's, so no Activity
        // stays referenced for the life of the process.
        mContext = context.getApplicationContext();
        // The application context is passed as well; ClientBase keeps whatever it is given.
        mClient = createClient(mContext);
    }

    /**
     * 根据不同的手机类型，选择通过service还是broadcast来和service通信
     */
    private static IPushClient createClient(Context context) {
        // MIUI v6 and Flyme 4 devices get ClientServiceImpl, which delivers through
        // IntentHandler.sendAction; every other device gets ClientBroadcastImpl, which sends
        // ordered broadcasts.
        if(!ArteryUtils.isMIUIv6() && !ArteryUtils.isFlyme4()){
            Log.v(TAG, "create new ClientBroadcastImpl instance");
            return new ClientBroadcastImpl(context);
        }else{
            Log.v(TAG, "create new ClientServiceImpl instance");
            return new ClientServiceImpl(context);
        }
    }

    /**
     * A failure to start the activity, such as ControlActivity not being declared, is only logged.
     */
    public void showControlPanel() {
        try {
            Logger.v(TAG, "DEBUG showControlPanel()");
            Intent intent = new Intent(mContext, ControlActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } catch (Throwable ex) {
            Log.e(TAG, "DEBUG showControlPanel() ex=" + ex);
        }
    }

    /**
     * Reads the id stored in Settings; no request goes to the service.
     */
    public String getDeviceId() {
        return com.talderex.push.internal.Settings.getInstance(mContext).getDeviceId();
    }

    @Override
    public String sendCommand(String command, Bundle args) {
        return mClient.sendCommand(command, args);
    }

    @Override
    public void sendIntent(final Intent intent) {
        mClient.sendIntent(intent);
    }

    @Override
    public String debugStart(int serviceVersion, String pkgName, String pkgPath, final int versionCode) {
        return mClient.debugStart(serviceVersion, pkgName, pkgPath, versionCode);
    }

    /**
     * Same as start(false): debug mode is only restored from Settings and is never switched on.
     */
    public String start() {
        return start(false);
    }

    @Override
    public String start(boolean debug) {
        // The order is deliberate: debug mode is applied first so the logging in the later steps
        // uses the chosen levels. Then the unregister broadcast goes out and services are woken on
        // a background thread. Only after that is START queued, and ClientBase sends it after its
        // ONE_SECOND delay.
        checkDebug(debug);
        stopOldService();
        wakeUpServices();
        return mClient.start(debug);
    }

    /**
     * Does nothing once DEBUG is already true, so start(false) never turns debug off. Otherwise
     * start(true) enables and persists it, and start(false) applies a stored true value through
     * load.
     */
    private void checkDebug(boolean debug) {
        if (!DebugConfig.DEBUG) {
            if (debug) {
                DebugConfig.setEnabled(mContext, true, "start()");
            } else {
                DebugConfig.load(mContext);
            }
        }
    }

    private void stopOldService() {
        // stop service from old release
        try {
            Logger.v(TAG, "stopOldService()");
            Intent intent = IntentHandler.createIntent(mContext, "com.talderex.artery.action.UNREGISTER_APP");
            // The broadcast is tagged with this build's VERSION_CODE and sent unordered, without a
            // receiver permission; any exception is only logged.
            intent.putExtra("targetVersion", BuildConfig.VERSION_CODE);
            mContext.sendBroadcast(intent);
        } catch (Throwable ex) {
            Logger.e(TAG, "stopOldService() ex=" + ex);
        }
    }

    /**
     * 在后台线程中唤醒推送服务
     */
    private void wakeUpServices() {
        final Context context = mContext;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Logger.startTrace("wakeUpServices()");

                // Returns how many services were started; zero is logged as an error and nothing
                // else is done.
                int startedCount = PackageUtils.wakeUpServices(context);
                if (startedCount > 0) {
                    Logger.d(TAG, "wakeUpServices() good work, started=" + startedCount);
                } else {
                    Logger.e(TAG, "wakeUpServices() oops, no service started!");
                }

                Logger.stopTrace("wakeUpServices()");
            }
        };
        // A new thread is started on every start() call, so start returns without waiting for
        // services to wake.
        new Thread(runnable).start();
    }

    @Override
    public String stop() {
        return mClient.stop();
    }

    @Override
    public String queryStatus() {
        return mClient.queryStatus();
    }

    @Override
    public String setDebug(boolean debug) {
        // The local flag is set and persisted before the SETTING intent goes out, so this process
        // switches log levels even if delivery fails.
        DebugConfig.setEnabled(mContext, debug, "setDebug()");
        return mClient.setDebug(debug);
    }

    @Override
    public String setReceiver(Class<?> receiver) {
        return mClient.setReceiver(receiver);
    }

    @Override
    public String setNoDisturb(int start, int end) {
        return mClient.setNoDisturb(start, end);
    }

    @Override
    public String subscribeTopics(String topics) {
        return mClient.subscribeTopics(topics);
    }

    @Override
    public String unsubscribeTopics(String topics) {
        return mClient.unsubscribeTopics(topics);
    }

    @Override
    public String mqttReconnect() {
        return mClient.mqttReconnect();
    }

    @Override
    public String mqttPing() {
        return mClient.mqttPing();
    }

    @Override
    public String mqttConnect() {
        return mClient.mqttConnect();
    }

    @Override
    public String mqttDisconnect() {
        return mClient.mqttDisconnect();
    }

    @Override
    public String killService() {
        return mClient.killService();
    }

    @Override
    public String rebootService() {
        return mClient.rebootService();
    }

    @Override
    public String setMessage(String topic, String message) {
        return mClient.setMessage(topic, message);
    }

    @Override
    public String dumpInfo(boolean verbose) {
        return mClient.dumpInfo(verbose);
    }

    /**
     * Routes action intents through IntentHandler.sendAction; chosen only on MIUI v6 and Flyme 4.
     */
    static final class ClientServiceImpl extends ClientBase {

        public ClientServiceImpl(Context context) {
            super(context);
        }

        @Override
        public void sendIntent(final Intent intent) {
            IntentHandler.sendAction(getContext(), intent);
        }
    }

    static final class ClientBroadcastImpl extends ClientBase {

        public ClientBroadcastImpl(Context context) {
            super(context);
        }

        @Override
        public void sendIntent(final Intent intent) {
            // Only receivers holding the control permission get this ordered broadcast.
            getContext().sendOrderedBroadcast(intent, "com.talderex.artery.CONTROL_SERVICE");
        }
    }

    /**
     * Shared request builders. Action-style methods build an Intent and pass it to the subclass's
     * sendIntent; command-style methods go through Helper.sendCommand. The returned string names
     * what was sent, not a result from the service.
     */
    static abstract class ClientBase implements IPushClient {

        private Context mContext;
        private Handler mHandler;
        private boolean mDelayStart;

        public ClientBase(Context context) {
            mContext = context;
            // new Handler() binds to the constructing thread's Looper. So the first
            // PushClient.getInstance call must run on a thread that has one, and delayed start
            // intents then run on that thread.
            mHandler = new Handler();
        }

        protected Context getContext() {
            return mContext;
        }

        /**
         * A null runnable is dropped without any log.
         */
        protected void postDelay(Runnable r, long delayInMillis) {
            if (r != null && mHandler != null) {
                Logger.v(TAG, "postDelay() delayInMillis=" + delayInMillis + "ms");
                mHandler.postDelayed(r, delayInMillis);
            }
        }

        @Override
        public String sendCommand(String command, Bundle args) {
            // Commands always go out through Helper's ordered broadcast without a permission,
            // bypassing the subclass's sendIntent.
            return Helper.sendCommand(mContext, command, args);
        }

        @Override
        public String debugStart(int serviceVersion, String pkgName, String pkgPath, final int versionCode) {
            try {
                Logger.v(TAG, "debugStart() context=" + mContext);
                // Sent at once, without the delay start uses, and built with createCustomIntent so
                // it carries the given service version and package details; failures are logged
                // and START's name is returned anyway.
                Intent intent = IntentHandler.createCustomIntent(mContext, "com.talderex.artery.action.START", serviceVersion, pkgName, pkgPath, versionCode);
                sendIntent(intent);
            } catch (Throwable ex) {
                Logger.e(TAG, "debugStart() ex=" + ex);
            }
            return "com.talderex.artery.command.START";
        }

        @Override
        public String start(boolean debug) {
            Logger.v(TAG, "start() context=" + mContext);
            // The post time is captured so the runnable can log how long the delay actually
            // lasted.
            final long start = System.currentTimeMillis();
            final Intent intent = IntentHandler.createIntent(mContext, "com.talderex.artery.action.START");
            intent.putExtra("debug_state", debug);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    long delay = System.currentTimeMillis() - start;
                    Logger.v(TAG, "start() send intent now, delay=" + delay + "ms");
                    sendIntent(intent);
                }
            };
            // The command name is returned at once, before the intent is actually sent.
            postDelay(runnable, ONE_SECOND);
            return "com.talderex.artery.command.START";
        }

        @Override
        public String stop() {
            // Unlike queryStatus, this method catches nothing, so failures reach the caller.
            Intent intent = IntentHandler.createIntent(getContext(), "com.talderex.artery.action.STOP");
            sendIntent(intent);
            return "com.talderex.artery.command.STOP";
        }

        @Override
        public String queryStatus() {
            try {
                Logger.v(TAG, "queryStatus()");
                Intent intent = IntentHandler.createIntent(mContext, "com.talderex.artery.action.QUERY");
                sendIntent(intent);
            } catch (Throwable ex) {
                Logger.e(TAG, "queryStatus() ex=" + ex);
            }
            return "com.talderex.artery.command.QUERY";
        }

        @Override
        public String setDebug(boolean debug) {
            try {
                Logger.v(TAG, "setDebug() enable=" + debug);
                Intent intent = IntentHandler.createIntent(mContext, "com.talderex.artery.action.SETTING");
                // extra_type picks the SETTING kind: debug, receiver or the no-disturb window.
                intent.putExtra("extra_type", SETTING_DEBUG_MODE);
                intent.putExtra("debug_state", debug);
                sendIntent(intent);
            } catch (Throwable ex) {
                Logger.e(TAG, "setDebug() ex=" + ex);
            }
            return "com.talderex.artery.command.SET_DEBUG_MODE";
        }

        @Override
        public String setReceiver(Class<?> receiver) {
            try {
                // getName() is called inside the try, so a null receiver ends in the catch; it is
                // only logged, and the command name is still returned.
                Logger.v(TAG, "setReceiver() receiver=" + receiver.getName());
                Intent intent = IntentHandler.createIntent(mContext, "com.talderex.artery.action.SETTING");
                intent.putExtra("extra_type", SETTING_RECEIVER);
                intent.putExtra("class_name", receiver.getName());
                sendIntent(intent);
            } catch (Throwable ex) {
                Logger.e(TAG, "setReceiver() ex=" + ex);
            }
            return "com.talderex.artery.command.SET_RECEIVER";
        }

        @Override
        public String setNoDisturb(int start, int end) {
            // Hours are checked before the try, so out-of-range values throw to the caller. start
            // may exceed end, e.g. 22 and 7, and is passed on unchanged.
            if (start < 0 || end < 0 || start > 23 || end > 23) {
                throw new IllegalArgumentException("start and end must between 0~23");
            }
            try {
                Logger.v(TAG, "setNoDisturb() start=" + start + " end=" + end);
                Intent intent = IntentHandler.createIntent(mContext, "com.talderex.artery.action.SETTING");
                intent.putExtra("extra_type", SETTING_NO_DISTURBING);
                intent.putExtra("extra_start", start);
                intent.putExtra("extra_end", end);
                sendIntent(intent);
            } catch (Throwable ex) {
                Logger.e(TAG, "setNoDisturb() ex=" + ex);
            }
            return "com.talderex.artery.command.SET_NO_DISTURBING";
        }

        @Override
        public String subscribeTopics(String topics) {
            try {
                Logger.v(TAG, "subscribeTopics");
                Bundle args = new Bundle();
                args.putString("topics", topics);
                // sendCommand returns this same command name, so the result matches the fallback
                // below.
                return sendCommand("com.talderex.artery.command.SUBSCRIBE_TOPIC", args);
            } catch (Throwable ex) {
                Logger.e(TAG, "subscribeTopics() ex=" + ex);
            }
            return "com.talderex.artery.command.SUBSCRIBE_TOPIC";
        }

        @Override
        public String unsubscribeTopics(String topics) {
            try {
                Logger.v(TAG, "unsubscribeTopics");
                Bundle args = new Bundle();
                args.putString("topics", topics);
                return sendCommand("com.talderex.artery.command.UNSUBSCRIBE_TOPIC", args);
            } catch (Throwable ex) {
                Logger.e(TAG, "unsubscribeTopics() ex=" + ex);
            }
            return "com.talderex.artery.command.UNSUBSCRIBE_TOPIC";
        }

        @Override
        public String mqttReconnect() {
            try {
                Logger.v(TAG, "mqttReconnect()");
                // A null Bundle means no extras beyond extra_command.
                return sendCommand("com.talderex.artery.command.MQTT_RECONNECT", null);
            } catch (Throwable ex) {
                Logger.e(TAG, "mqttReconnect() ex=" + ex);
            }
            return "com.talderex.artery.command.MQTT_RECONNECT";
        }

        @Override
        public String mqttPing() {
            try {
                Logger.v(TAG, "mqttPing()");
                return sendCommand("com.talderex.artery.command.MQTT_PING", null);
            } catch (Throwable ex) {
                Logger.e(TAG, "mqttPing() ex=" + ex);
            }
            return "com.talderex.artery.command.MQTT_PING";
        }

        @Override
        public String mqttConnect() {
            // Unlike mqttPing and mqttReconnect, the commands from here on catch nothing, so send
            // failures reach the caller.
            return sendCommand("com.talderex.artery.command.MQTT_CONNECT", null);
        }

        @Override
        public String mqttDisconnect() {
            return sendCommand("com.talderex.artery.command.MQTT_DISCONNECT", null);
        }

        @Override
        public String killService() {
            return sendCommand("com.talderex.artery.command.KILL_SERVICE", null);
        }

        @Override
        public String rebootService() {
            return sendCommand("com.talderex.artery.command.RESTART_SERVICE", null);
        }

        @Override
        public String setMessage(String topic, String message) {
            Bundle bundle = new Bundle();
            // A null topic or message is stored as a null extra and passed on as is.
            bundle.putString("mqtt_topic", topic);
            bundle.putString("extra_message", message);
            return sendCommand("com.talderex.artery.command.SET_MESSAGE", bundle);
        }

        @Override
        public String dumpInfo(boolean verbose) {
            Bundle bundle = new Bundle();
            // Only the verbose flag is sent; the dump itself is produced by whatever handles the
            // command.
            bundle.putBoolean("extra_verbose", verbose);
            return sendCommand("com.talderex.artery.command.DUMP_INFO", bundle);
        }
    }

}
