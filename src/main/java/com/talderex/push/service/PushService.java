/*
 * Keeps one MQTT connection open as an Android service, turns arriving messages into broadcasts or
 * notifications for target apps, and reports its state to other apps. Requests arrive as start
 * intents from callers and alarms, as permission-guarded COMMAND broadcasts, or through the bound
 * IPushService binder. Each request is routed to a do* method that checks a busy flag, takes a
 * timed wake lock and hands the blocking MQTT work to a single-thread executor. Connection
 * outcomes set a status code that is saved through Settings and announced to listeners. Failures
 * schedule reconnect alarms with exponential backoff, or wait for a network-change broadcast.
 * Topics, client id, device id and the last message id persist in Settings, while registered
 * IPushServiceCallback objects receive status, command results, messages and debug log lines.
 */
package com.talderex.push.service;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.talderex.push.DebugConfig;
import com.talderex.push.IPushService;
import com.talderex.push.IPushServiceCallback;
import com.talderex.push.R;
import com.talderex.push.ServiceConst;
import com.talderex.push.app.ControlActivity;
import com.talderex.push.internal.IntentHandler;
import com.talderex.push.internal.Logger;
import com.talderex.push.internal.Settings;
import com.talderex.push.internal.api.ApiError;
import com.talderex.push.internal.util.NetworkUtils;
import com.talderex.push.internal.util.PackageUtils;
import com.talderex.push.model.MessageNotification;
import com.talderex.push.model.PushMessage;
import com.talderex.push.utils.ArteryUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.AndroidPingSender;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Implementing ServiceConst brings its constants into scope unqualified: the STATUS_ and MQTT_
 * codes, the time units such as ONE_SECOND and HALF_MINUTE, PUSH_SDK_VERSION and the RESULT_
 * codes. The class keeps its state in plain fields. Those fields are touched from the main thread
 * (receivers, onStartCommand), from binder threads, from the MQTT client's callback thread and
 * from the worker executor, which is why most of them are volatile.
 */
public class PushService extends Service implements ServiceConst {
    private static final String TAG = "DPush-v201:" + PushService.class.getSimpleName();

    /**
     * Pairs a command name with the package that asked for it, so that dispatchCommandResult can
     * report the outcome back. Passing a null ServiceCommand, or one whose command is null, means
     * the outcome is reported to nobody.
     */
    static class ServiceCommand {
        public final String command;
        public final String target;

        public ServiceCommand(String command, String packageName) {
            this.command = command;
            this.target = packageName;
        }

        @Override
        public String toString() {
            return "{" +
                    "command='" + command + '\'' +
                    ", target='" + target + '\'' +
                    '}';
        }
    }

    /**
     * A list capped at maxSize that drops its oldest element once the cap is passed. Only add(E)
     * is overridden, so only that method enforces the bound. With a cap of 50, the 51st add leaves
     * elements 2 through 51 in the list.
     */
    static class BoundedLinkedList<E> extends LinkedList<E> {
        private int maxSize;

        public BoundedLinkedList(int size) {
            this.maxSize = size;
        }

        @Override
        public boolean add(E object) {
            boolean ret = super.add(object);
            // The check runs after super.add, so the size briefly reaches maxSize + 1 before
            // removeFirst evicts the oldest entry. The returned value is whatever LinkedList.add
            // reported.
            if (size() > maxSize) {
                removeFirst();
            }
            return ret;
        }
    }

    /**
     * Bridges MQTT client events into the service. The service is held through a WeakReference, so
     * the client's reference to this callback does not by itself keep a destroyed service
     * reachable. Events that arrive after the service has been collected are silently dropped.
     */
    static class MqttConnectionCallback implements MqttCallback {
        private WeakReference<PushService> mServiceRef;

        public MqttConnectionCallback(PushService service) {
            Logger.v(TAG, "new MqttConnectionCallback instance");
            mServiceRef = new WeakReference<PushService>(service);
        }

        @Override
        public void connectionLost(Throwable throwable) {
            Logger.v(TAG, "connectionLost() ex=" + throwable);
            PushService service = mServiceRef.get();
            if (service != null) {
                service.onMqttConnectionLost(throwable);
            }

        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            Logger.v(TAG, "messageArrived() topic=" + topic);
            PushService service = mServiceRef.get();
            if (service != null) {
                service.onMqttMessageReceived(topic, message);
            }

        }

        /**
         * Delivery acknowledgements are only logged. Nothing in this class waits on them.
         */
        @Override
        public void deliveryComplete(IMqttDeliveryToken mqttDeliveryToken) {
            Logger.v(TAG, "deliveryComplete()");

        }

        @Override
        public String toString() {
            return "MqttConnectionCallback{" +
                    "mService=" + mServiceRef.get() +
                    '}';
        }
    }

    private BroadcastReceiver mNetworkReceiver;
    private BroadcastReceiver mCommandReceiver;

    /**
     * Guards acquire and release of the shared wake lock, so that main-thread, binder and
     * worker-thread callers do not interleave on mWakeLock.
     */
    private final Object mLock = new Object();

    /**
     * Notification ids count down from Integer.MAX_VALUE. Each notification pre-decrements the
     * counter, so the first id is MAX_VALUE - 1. Both showNotification and showDebugNotification
     * draw from this counter, so ids stay distinct for the life of the process.
     */
    private volatile int mNotificationId = Integer.MAX_VALUE;

    /**
     * A lazily loaded cache of subscribed topics. Subscribe and unsubscribe requests edit this
     * same set in place and then write the whole set back through Settings.
     */
    private volatile Set<String> mTopics;
    private MqttClient mMqtt;

    /**
     * The backoff exponent for reconnect alarms. scheduleReconnect increments it on every
     * scheduled retry, and it is reset to 0 on a successful connect or when a connect finds the
     * client already connected.
     */
    private volatile int mRetryCount = 0;

    private boolean mXiaomiDevice;
    private boolean mMIUIDevice;
    private boolean mMIUIv6Device;

    /**
     * The wall-clock time in ms of the last successful connect, with 0 meaning not connected.
     * getMqttConnectedTime and the alive records turn it into a duration.
     */
    private volatile long mLastConnTime;
    /**
     * Set on connect and on each received message, so getMqttActiveTime measures the time since
     * the last traffic. Like mLastConnTime, it is 0 while disconnected.
     */
    private volatile long mLastActiveTime;
    private volatile long mCreatedTime;
    /**
     * The time of the last accepted ping alarm. handleMqttPing uses it to drop alarms that arrive
     * within a minute of each other. It starts at 0, so the first alarm always passes.
     */
    private volatile long mLastMqttPingTime;
    private volatile PushMessage mLastMessage;
    private volatile String mLastError;
    private volatile String mProcessName;

    /**
     * The lengths in seconds of the most recent 50 connections, appended on each connection loss
     * and exposed in the verbose status bundle.
     */
    private volatile List<Long> mMqttAliveRecords;

    /**
     * Busy flags that make overlapping connect, disconnect, reconnect and ping requests return
     * early. Connect and ping set their flag on the calling thread before queueing. Disconnect and
     * reconnect set theirs only once their task starts running on the worker.
     */
    private volatile boolean mDoConnecting;
    private volatile boolean mDoDisconnecting;
    private volatile boolean mDoReconnecting;
    private volatile boolean mDoMqttPing;

    /**
     * The last STATUS_ code passed to onStatusChanged. A copy is also persisted through Settings,
     * and isSuicide reads this field as a stop marker.
     */
    private volatile int mServiceStatus;

    /**
     * A CopyOnWriteArraySet is created in initService. Each dispatch loop iterates a snapshot of
     * it, so a loop can remove a dead callback mid-iteration without a
     * ConcurrentModificationException.
     */
    private Set<IPushServiceCallback> mCallbacks;

    private PowerManager.WakeLock mWakeLock;

    public PushService() {
    }

    private Context getContext() {
        return getApplicationContext();
    }

    private Application getApp() {
        return getApplication();
    }

    /**
     * Order matters here. The crash handler goes first so that failures later in startup are
     * recorded. initService must run before writeServiceLog and onStatusChanged, because their
     * logging iterates mCallbacks, which initService creates. initMQTT only builds the client;
     * connecting starts from onStartCommand.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Log.v(TAG, "onCreate()");

        // Created here and removed by deleteLockFile in onDestroy, so the file exists while this
        // instance is alive.
        ServiceUtils.createLockFile(this);

        initExceptionHandler();
        initService();
        initDebug();

        writeServiceLog("onCreate() process=" + getMyProcessName());

        registerCommandReceiver();
        initMQTT();

        onStatusChanged(STATUS_SERVICE_IDLE, "onCreate()");

        Settings.getInstance(this).checkOldDeviceId();
        //清除仍然含有MAX_SDK_VERSION的版本状态
        Settings.getInstance(this).checkMaxSdkPackage();
    }

    /**
     * Wraps whatever default handler was installed before. An uncaught exception on any thread,
     * including executor threads, is first written to a crash file and the service log. It is then
     * passed on to the previous handler, or, if there was none, the process is killed. The
     * previous handler is captured before the replacement is set, which keeps the chain intact.
     */
    private void initExceptionHandler() {
        final Thread.UncaughtExceptionHandler exceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable ex) {
                ex.printStackTrace();
                ServiceUtils.writeCrashFile(getApplicationContext(), ex);

                writeServiceLog("service crashed, error:" + ex);
                loge("service crashed, error: " + ex);

                if (exceptionHandler != null) {
                    exceptionHandler.uncaughtException(t, ex);
                } else {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    private void initDebug() {
        DebugConfig.load(this);
        onDebugStateChanged();
    }

    private void onDebugStateChanged() {
        checkWriteStatusTask();
    }

    /**
     * Cancels any pending status write, then, in debug mode, schedules a single write five minutes
     * out. schedule is used rather than a repeating call, so each call to this method produces at
     * most one write. cancel(false) lets a write that is already running finish.
     */
    private void checkWriteStatusTask() {
        if (mWriteStatusFuture != null) {
            mWriteStatusFuture.cancel(false);
            mWriteStatusFuture = null;
        }

        if (DebugConfig.DEBUG) {
            mWriteStatusFuture = getScheduledExecutor().schedule(mWriteStatusRunnable, 5, TimeUnit.MINUTES);
        }
    }

    private void writeServiceStatus() {
        if (DebugConfig.DEBUG) {
            StringBuilder statusSb = new StringBuilder();
            statusSb.append("status:{");
            statusSb.append(" connected=").append(isMqttConnected());
            statusSb.append(" status=").append(getServiceStatusCode());

            statusSb.append(" alive=").append(ArteryUtils.getReadableTime(getServiceCreatedAt()));
            statusSb.append(" conn=").append(ArteryUtils.getReadableTime(getMqttConnectedTime()));

            statusSb.append(" net:").append(NetworkUtils.getNetworkTypeName(this));

            statusSb.append("}");

            Logger.v(TAG, statusSb.toString());
            Logger.fd(TAG, statusSb.toString());
        }
    }

    /**
     * Every message goes through logd, which in debug mode also fans out to the debug broadcast
     * and the callbacks. In debug mode, a copy annotated with the current connection duration is
     * also passed to Logger.fd.
     */
    private void writeServiceLog(String message) {
        logd("" + message);

        if (DebugConfig.DEBUG) {
            StringBuilder logSb = new StringBuilder();
            logSb.append(message);
            logSb.append(" {");
            logSb.append(" conn=").append(ArteryUtils.getReadableTime(getMqttConnectedTime()));
            logSb.append("}");

            Logger.fd(TAG, logSb.toString());
        }
    }

    /**
     * Must run before anything dispatches to callbacks or records alive times. Those are the two
     * collections this method creates.
     */
    private void initService() {
        mXiaomiDevice = ArteryUtils.isXiaomiDevice();

        mMIUIDevice = ArteryUtils.isMIUI();
        mMIUIv6Device = ArteryUtils.isMIUIv6();

        mCreatedTime = System.currentTimeMillis();

        mCallbacks = new CopyOnWriteArraySet<IPushServiceCallback>();

        // Caps the alive history at 50 entries, using BoundedLinkedList's eviction of the oldest
        // entry.
        mMqttAliveRecords = new BoundedLinkedList<Long>(50);
    }

    /**
     * Builds the client once and returns the cached one afterwards. The ping sender is given the
     * MQTT_PING PendingIntent from getMqttPingPi, the same intent that handleMqttPing receives and
     * cancelScheduleMqttPing cancels. Ping schedule logging is attached only in debug mode.
     */
    private MqttClient initMQTT() {
        if (mMqtt == null) {
            if (DebugConfig.DEBUG) {
                logv("initMQTT() new MqttProxy instance");
            }

            AndroidPingSender pingSender = new AndroidPingSender(this, getMqttPingPi());
            MqttCallback callback = new MqttConnectionCallback(this);
            if (DebugConfig.DEBUG) {
                AndroidPingSender.PingCallback pingCallback = new AndroidPingSender.PingCallback() {
                    @Override
                    public void onSchedule(long next) {
                        logi("PingSender, next mqtt ping schedule at " + ArteryUtils.formatDate(next));
                    }

                    @Override
                    public void onCancel() {
                        logv("PingSender, next mqtt ping cancelled.");
                    }
                };

                pingSender.setCallback(pingCallback);
            }

            mMqtt = new MqttClient(this, pingSender, callback);
        }

        return mMqtt;
    }

    /**
     * Lazily creates the client, so callers such as the binder's getMqttStatus and dumpInfo get a
     * client object even before any connect has been attempted.
     */
    private MqttClient getMqtt() {
        if (mMqtt == null) {
            initMQTT();
        }
        return mMqtt;
    }

    /**
     * Unregistering can throw if the receiver is already gone, so errors are only logged. The
     * field is cleared either way, so registerCommandReceiver can register again.
     */
    private void unRegisterCommandReceiver() {
        if (mCommandReceiver != null) {
            logv("unRegisterCommandReceiver()");
            try {
                unregisterReceiver(mCommandReceiver);
            } catch (Throwable ex) {
                loge("unRegisterCommandReceiver() error:" + ex);
            }

            mCommandReceiver = null;
        }
    }

    /**
     * The receiver is registered with the RECEIVE_MESSAGE permission, so only broadcasters holding
     * that permission reach it. On a COMMAND action it handles the command and then calls
     * abortBroadcast, so an ordered COMMAND broadcast goes no further to lower-priority receivers.
     * Repeat calls while the receiver is registered do nothing.
     */
    private void registerCommandReceiver() {
        if (mCommandReceiver == null) {
            mCommandReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    if (DebugConfig.DEBUG) {
                        String sourcePackage = intent.getStringExtra("package_name");
                        int sourceVersion = intent.getIntExtra("service_version", 0);

                        logv("Service.onReceive() from " + sourcePackage + "-v" + sourceVersion);
                    }

                    final String action = intent.getAction();
                    if ("com.talderex.artery.action.COMMAND".equals(action)) {
                        handleCommand(intent);
                        abortBroadcast();
                    }
                }
            };
            logv("registerCommandReceiver()");

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.talderex.artery.action.COMMAND");
            registerReceiver(mCommandReceiver, filter, "com.talderex.artery.RECEIVE_MESSAGE", null);
        }
    }

    private void unRegisterNetworkReceiver() {
        if (mNetworkReceiver != null) {
            logv("unRegisterNetworkReceiver()");

            try {
                unregisterReceiver(mNetworkReceiver);
            } catch (Throwable ex) {
                loge("unRegisterNetworkReceiver() error:" + ex);
            }

            mNetworkReceiver = null;
        }

    }

    /**
     * A one-shot wait for connectivity. It listens for CONNECTIVITY_ACTION, unregisters itself as
     * soon as NetworkUtils reports a connection, and then reruns the reconnect strategy. The
     * WAIT_NETWORK status is set only when the receiver is actually registered, so repeat calls
     * leave the status unchanged.
     */
    private void registerNetworkReceiver(String from) {
        if (mNetworkReceiver == null) {
            logd("registerNetworkReceiver() on " + from);

            mNetworkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (DebugConfig.DEBUG) {
                        logd("onReceive() network changed, type="
                                + NetworkUtils.getNetworkTypeName(getApplication()));
                    }
                    if (NetworkUtils.isConnected(getApplication())) {
                        unRegisterNetworkReceiver();
                        handleNetworkChanged();
                    }
                }
            };
            onStatusChanged(STATUS_WAIT_NETWORK, "register network receiver, " + from);

            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(mNetworkReceiver, filter);
        }
    }

    /**
     * A null intent is what the system passes when it restarts a START_STICKY service after
     * killing it. That case skips the version check and goes straight to a plain start with no
     * caller to report to.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent == null) {
            logd("onStartCommand() intent is null");

            handleActionStart(null);
            return START_STICKY;
        }

        if (DebugConfig.DEBUG) {
            String sourcePackage = intent.getStringExtra("package_name");
            int sourceVersion = intent.getIntExtra("service_version", 0);
        }

        return checkVersion(intent);
    }

    /**
     * Compares the caller's service_version extra with this build's PUSH_SDK_VERSION. If the
     * caller's is higher, this copy stops, disables its own service component through
     * PackageUtils, and returns START_NOT_STICKY so the system does not restart it. An intent
     * without the extra reads 0 and never triggers this, and equal versions proceed to
     * handleIntent.
     */
    private int checkVersion(Intent intent) {
        int sourceVersion = intent.getIntExtra("service_version", 0);
        int version = PUSH_SDK_VERSION;

        if (version < sourceVersion) {
            logw("current service version is lower, stop self");
            suicide("current service version is lower");
            PackageUtils.disablePushService(this);
            return START_NOT_STICKY;
        }

        handleIntent(intent);
        return START_STICKY;
    }

    /**
     * Routes by action; unknown actions are ignored. A START with debug_state true reruns the
     * status-writer scheduling before connecting. SETTING reacts only to the debug-mode type.
     */
    private void handleIntent(Intent intent) {
        final String action = intent.getAction();
        if ("com.talderex.artery.action.START".equals(action)) {
            boolean debugMode = intent.getBooleanExtra("debug_state", false);
            if (debugMode) {
                onDebugStateChanged();
            }
            handleActionStart(intent);
        } else if ("com.talderex.artery.action.QUERY".equals(action)) {
            handleQueryStatus(intent);
        } else if ("com.talderex.artery.action.MQTT_PING".equals(action)) {
            handleMqttPing(intent);
        } else if ("com.talderex.artery.action.MQTT_RECONNECT".equals(action)) {
            handleMqttReconnect(intent);
        } else if ("com.talderex.artery.action.COMMAND".equals(action)) {
            handleCommand(intent);
        } else if ("com.talderex.artery.action.SETTING".equals(action)) {
            int type = intent.getIntExtra("extra_type", 0);
            if (type == SETTING_DEBUG_MODE) {
                onDebugStateChanged();
            }
        }
    }

    /**
     * Shared by three entry points: the command receiver, COMMAND start intents and the binder's
     * sendCommand. The command result is addressed to package_name. Unknown commands produce no
     * result at all, only a debug warning.
     */
    private void handleCommand(Intent intent) {
        String command = intent.getStringExtra("extra_command");
        String target = intent.getStringExtra("package_name");
        final ServiceCommand serviceCommand = new ServiceCommand(command, target);

        if ("com.talderex.artery.command.SUBSCRIBE_TOPIC".equals(command)) { /* COMMAND SUBSCRIBE_TOPIC */
            handleSubscribeTopics(intent, serviceCommand);
        } else if ("com.talderex.artery.command.UNSUBSCRIBE_TOPIC".equals(command)) { /* COMMAND UNSUBSCRIBE_TOPIC */
            handleUnSubscribeTopics(intent, serviceCommand);
        } else if ("com.talderex.artery.command.MQTT_PING".equals(command)) { /* COMMAND MQTT_PING*/
            handleMqttPing(intent);
        } else if ("com.talderex.artery.command.MQTT_RECONNECT".equals(command)) {/* COMMAND MQTT_RECONNECT*/
            handleMqttReconnect(intent);
        } else if ("com.talderex.artery.command.RESTART_SERVICE".equals(command)) { /* COMMAND RESTART_SERVICE*/
            handleRestartService(serviceCommand);
        } else if ("com.talderex.artery.command.KILL_SERVICE".equals(command)) { /* COMMAND KILL_SERVICE*/
            handleKillService(serviceCommand);
        } else if ("com.talderex.artery.command.MQTT_CONNECT".equals(command)) { /* COMMAND MQTT_CONNECT*/
            doConnectMQTT(serviceCommand);
        } else if ("com.talderex.artery.command.MQTT_DISCONNECT".equals(command)) { /* COMMAND MQTT_DISCONNECT*/
            doDisconnectMQTT(serviceCommand);
        } else if ("com.talderex.artery.command.DUMP_INFO".equals(command)) {
            boolean verbose = intent.getBooleanExtra("extra_verbose", false);
            dumpInfo(verbose);
        } else if ("com.talderex.artery.command.SET_MESSAGE".equals(command)) {
            String topic = intent.getStringExtra("mqtt_topic");
            String rawJson = intent.getStringExtra("extra_message");

            handleSetMessage(topic, rawJson);
        } else {
            if (DebugConfig.DEBUG) {
                logw("handleCommand() unknown command=" + serviceCommand);
            }
        }
    }


    /**
     * The result is reported as success once stopSelf has been requested. The actual teardown
     * happens later in onDestroy, where the suicide status keeps the reason from being
     * overwritten.
     */
    private void handleKillService(ServiceCommand command) {
        logv("handleKillService()");
        suicide("kill service");
        dispatchCommandResult(command, true, "ok");
    }

    /**
     * Topics arrive as one comma-separated string, so "a,b," splits to [a, b] because trailing
     * empty pieces are dropped. A missing or empty extra returns here without sending any command
     * result.
     */
    private void handleUnSubscribeTopics(Intent intent, ServiceCommand command) {
        String tps = intent.getStringExtra("topics");
        logv("handleUnSubscribeTopics() topics=" + tps );
        if (!TextUtils.isEmpty(tps)) {
            String[] topics = tps.split(",");
            doUnSubscribeTopics(topics, command);
        }
    }

    /**
     * The local set and the persisted copy are updated before the broker call. The stored topic
     * list therefore reflects the request even if the broker call later fails. The five-second
     * wake lock covers the queued task, which releases the lock when it finishes.
     */
    private void doUnSubscribeTopics(String[] topics, final ServiceCommand command) {
        logv("doSubscribeTopics() topics=" + Arrays.toString(topics));
        if (topics != null && topics.length != 0) {
            for (final String topic : topics) {
                getSavedTopics().remove(topic);
            }

            Settings.getInstance(this).saveTopics(getSavedTopics());

            final String[] finalTopics = topics;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    unsubscribe(finalTopics, command);
                    releaseWakeLock("unsubscribe");
                }
            };

            acquireWakeLock(5 * ONE_SECOND, "unsubscribe");

            execute(runnable);
        } else {
            dispatchCommandResult(command, false, "topics is empty, ignore");
        }
    }

    private void handleSubscribeTopics(Intent intent, ServiceCommand command) {
        String tps = intent.getStringExtra("topics");
        logv("handleSubscribeTopics() topics=" + tps );
        if (!TextUtils.isEmpty(tps)) {
            String[] topics = tps.split(",");
            doSubscribeTopics(topics, command);
        }
    }

    /**
     * Mirrors doUnSubscribeTopics in the other direction: the topics are added and saved first,
     * and then the broker subscription runs on the worker under a five-second wake lock. This path
     * calls getExecutor().execute directly rather than the execute wrapper.
     */
    private void doSubscribeTopics(String[] topics, final ServiceCommand command) {
        logv("doSubscribeTopics() topics=" + Arrays.toString(topics));
        if (topics != null && topics.length != 0) {
            for (final String topic : topics) {
                getSavedTopics().add(topic);
            }

            Settings.getInstance(this).saveTopics(getSavedTopics());


            final String[] finalTopics = topics;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    subscribe(finalTopics, command);
                    releaseWakeLock("subscribe");
                }
            };

            acquireWakeLock(5 * ONE_SECOND, "subscribe");

            getExecutor().execute(runnable);
        } else {
            dispatchCommandResult(command, false, "topics is empty, ignore");
        }
    }

    /**
     * Queues a resubscription of every saved topic under its own wake lock. The connection flag is
     * only logged; subscribeSavedTopics makes the broker call regardless of it.
     */
    private void doSubscribeSavedTopics() {
        boolean connected = isMqttConnected();
        logd("doSubscribeSavedTopics() isConnected=" + connected);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                subscribeSavedTopics();
                releaseWakeLock("subscribeSavedTopics");
            }
        };

        acquireWakeLock(5 * ONE_SECOND, "subscribeSavedTopics");

        execute(runnable);
    }

    /**
     * Binder calls run on binder threads, not the main thread. The action methods only queue work
     * through the do* methods, so they return before the work is done. connect ignores its force
     * argument. getTopics returns a copy, so callers cannot edit the live set.
     */
    private final IPushService.Stub mBinder = new IPushService.Stub() {
        public boolean isConnected() throws RemoteException {
            return PushService.this.isMqttConnected();
        }

        public long getActiveTime() throws RemoteException {
            return PushService.this.getMqttActiveTime();
        }

        public long getConnectedTime() throws RemoteException {
            return PushService.this.getMqttConnectedTime();
        }

        // getMqtt creates the client if none exists yet, so this call never meets a null client.
        public int getMqttStatus() throws RemoteException {
            return PushService.this.getMqtt().getConnState();
        }

        public int getStatus() throws RemoteException {
            return PushService.this.getServiceStatusCode();
        }

        public int getVersion() throws RemoteException {
            return PUSH_SDK_VERSION;
        }

        public String getClientId() throws RemoteException {
            return PushService.this.getMyClientId();
        }

        public String getDeviceId() throws RemoteException {
            return PushService.this.getMyDeviceId();
        }

        public List<String> getTopics() throws RemoteException {
            return new ArrayList<String>(PushService.this.getSavedTopics());
        }

        public void connect(boolean force) throws RemoteException {
            PushService.this.doConnectMQTT(null);
        }

        public void disconnect() throws RemoteException {
            PushService.this.doDisconnectMQTT(null);
        }

        public void reconnect() throws RemoteException {
            PushService.this.doReconnectMQTT(null);
        }

        public void ping() throws RemoteException {
            PushService.this.doPingMQTT(null);
        }

        public String getLastMessage() throws RemoteException {
            return PushService.this.getLastMessageRaw();
        }

        public String getProcessName() {
            return PushService.this.getMyProcessName();
        }

        public Bundle getDebug(boolean verbose) throws RemoteException {
            return PushService.this.dumpInfo(verbose);
        }

        public void setMessage(String rawJson, String topic) throws RemoteException {
            PushService.this.handleSetMessage(topic, rawJson);
        }

        // Wraps the command in a synthetic COMMAND intent so that binder and broadcast commands
        // share handleCommand. The extras must carry package_name for a result to be addressed to
        // anyone, and topics or the other command-specific keys for the command to have input.
        public void sendCommand(String command, Bundle extras) throws RemoteException {
            Intent intent = new Intent("com.talderex.artery.action.COMMAND");
            intent.putExtra("extra_command", command);
            intent.putExtras(extras);

            PushService.this.handleCommand(intent);
        }

        public void registerCallback(IPushServiceCallback callback) {
            PushService.this.addRemoteCallback(callback);
        }

        public void unregisterCallback(IPushServiceCallback callback) {
            PushService.this.removeRemoteCallback(callback);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        logv("onBind() intent=" + ArteryUtils.dumpIntent(intent, true));
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        logv("onUnbind() intent=" + ArteryUtils.dumpIntent(intent, true));
        return super.onUnbind(intent);
    }

    /**
     * Teardown order. The lock file is removed first. The disconnect task is queued, and
     * destroyExecutors then calls shutdown, which still lets that queued task run. The reconnect
     * alarm is cancelled and both receivers are unregistered. If the stop was a suicide, the
     * status is left as set so listeners see that reason rather than DESTROYED.
     */
    @Override
    public void onDestroy() {
        ServiceUtils.deleteLockFile(this);

        doDisconnectMQTT(null);
        destroyExecutors();
        cancelScheduleReconnect("onDestroy");
        unRegisterCommandReceiver();
        unRegisterNetworkReceiver();

        if (!isSuicide()) {
            onStatusChanged(STATUS_SERVICE_DESTROYED, "(unknown reason)");
        } else {
            dispatchStatusChanged(false);
        }

        writeServiceLog("onDestroy() for (unknown reason)");

        Log.v(TAG, "onDestroy()");
        super.onDestroy();

        // resetData runs last and empties mCallbacks, so the disconnect task queued above may
        // finish after no callbacks remain.
        resetData();
    }

    /**
     * Clears counters, timestamps, the last message and error, and the callbacks. mTopics,
     * mServiceStatus, the busy flags and the alive records keep their values.
     */
    private void resetData() {
        mRetryCount = 0;
        mCreatedTime = 0;

        mLastActiveTime = 0;
        mLastConnTime = 0;
        mLastMessage = null;
        mLastError = null;

        mCallbacks.clear();
    }


    /**
     * On connect, both timestamps are set to now, and the backoff count is reset. Any wait for
     * network and any pending start or reconnect alarms are dropped. Finally the hourly
     * forced-reconnect alarm is installed.
     */
    private void onMqttConnectionSuccess() {
        writeServiceLog("mqtt connection success, connected now");

        long now = System.currentTimeMillis();
        mLastConnTime = now;
        mLastActiveTime = now;

        onStatusChanged(STATUS_MQTT_CONNECTED, "mqtt connected");

        resetRetryCount();
        unRegisterNetworkReceiver();

        cancelScheduleServiceStart("onMqttConnectionSuccess");
        cancelScheduleReconnect("onMqttConnectionSuccess");
        scheduleMqttReconnect();
    }

    /**
     * ex is null when no client id could be obtained or when connect returned without connecting.
     * Both timestamps are cleared, and then a backoff alarm or a network wait follows.
     */
    private void onMqttConnectionFailed(Throwable ex) {
        if (DebugConfig.DEBUG) {
            writeServiceLog("mqtt connection failed, error: " + ex);
        }
        onStatusChanged(STATUS_MQTT_CONNECT_FAIL, "mqtt connect failed");

        mLastConnTime = 0;
        mLastActiveTime = 0;

        checkScheduleReconnect("onMqttConnectionFailed");
    }

    /**
     * Runs on the MQTT client's callback thread. The session length is recorded in whole seconds:
     * a connection lost 95,500 ms after it was made appends 95. If no connect time was recorded, 0
     * is appended.
     */
    private void onMqttConnectionLost(Throwable ex) {
        long connectedTime = (mLastConnTime > 0 ? (System.currentTimeMillis() - mLastConnTime) : 0);

        mMqttAliveRecords.add(connectedTime / ONE_SECOND);

        mLastConnTime = 0;
        mLastActiveTime = 0;
        mLastError = "onMqttConnectionLost() error:" + ex;

        // A one-second wake lock covers the synchronous status change and the rescheduling below,
        // and is released at the end of this method.
        acquireWakeLock(ONE_SECOND, "onMqttConnectionLost");

        if (DebugConfig.DEBUG) {
            ex.printStackTrace();

            logw("onMqttConnectionLost() connected: " + ArteryUtils.getReadableTime(connectedTime));
            logv("onMqttConnectionLost() alives:" + mMqttAliveRecords);

            writeServiceLog("mqtt connection lost, error:" + ex.getMessage());
        }

        onStatusChanged(STATUS_MQTT_CONNECTION_LOST, "mqtt lost");

        // Cancels the hourly forced reconnect and then picks a retry plan from the current network
        // type.
        handleConnectionLost();

        releaseWakeLock("onMqttConnectionLost");
    }


    /**
     * Broker messages and messages injected through SET_MESSAGE both come through here. The steps
     * are: parse, reject invalid, drop a repeat of the last id, save the id, notify callbacks,
     * record feedback, and then deliver unless quiet hours apply. Quiet hours therefore suppress
     * only the broadcast or notification; callbacks and feedback still run. Any exception is
     * logged, and the wake lock is released in finally.
     */
    private void onMqttMessageReceived(String topic, MqttMessage message) {
        if (DebugConfig.DEBUG) {
            logv("onMqttMessageReceived() raw=" + message);
        }

        mLastActiveTime = System.currentTimeMillis();

        try {
            acquireWakeLock(2 * ONE_SECOND, "onMqttMessageReceived");

            /**
             * 非法消息, 忽略.
             */
            PushMessage pushMessage = PushMessage.from(message, topic);
            if (pushMessage == null || pushMessage.isInvalid()) {
                logw("onMqttMessageReceived() invalid push:" + message);
                return;
            }

            logv("onMqttMessageReceived() push message:" + message);

            if (DebugConfig.DEBUG) {
                String pushInfo = "onMqttMessageReceived() id=" + pushMessage.id
                        + ",type=" + pushMessage.type
                        + ",target=" + pushMessage.target.packageName;

                writeServiceLog(pushInfo);
            }

            /** 重复消息, 忽略 */
            final String lastPushMessageId = Settings.getInstance(this).getLastPushMessageId();
            // Only the single most recent id is remembered. The sequence A, B, A accepts all
            // three, while A, A drops the second.
            if (pushMessage.id.equals(lastPushMessageId)) {
                logw("onMqttMessageReceived() duplicate push:" + message);
                return;
            }

            // The id is saved before dispatch, so a redelivery of the same id that arrives during
            // handling is dropped.
            Settings.getInstance(this).saveLastPushMessageId(pushMessage.id);

            mLastMessage = pushMessage;

            dispatchMessageReceived(pushMessage);

            checkMessageFeedback(pushMessage);

            boolean inNoDisturbingPeriod = inNoDisturbingPeriod(pushMessage.target.packageName);
            if (inNoDisturbingPeriod) {
                logd("onMqttMessageReceived() in no disturbing period, ignore message");
            } else {
                /**
                 * 处理消息类型, 包括显示通知, 发送广播, 等等.
                 */
                handleMessageReceived(pushMessage);
            }


        } catch (Throwable ex) {
            loge("onMqttMessageReceived() error:" + ex);
        } finally {
            releaseWakeLock("onMqttMessageReceived");
        }
    }

    /**
     * Runs for every accepted message, including those held back by quiet hours. The message is
     * stored as a feedback item through Settings, and BackgroundService is asked to report receipt
     * together with the short status bundle.
     */
    public void checkMessageFeedback(PushMessage message) {
        logv("doMessageFeedback() messageId=" + message.id );

        Settings.getInstance(this).saveFeedbackItem(message);

        BackgroundService.messageFeedback(this, message.id, createStatusBundle(false));
    }

    private ScheduledFuture<?> mWriteStatusFuture;

    private ScheduledExecutorService mScheduledExecutor;
    private Runnable mWriteStatusRunnable = new Runnable() {
        @Override
        public void run() {
            if (DebugConfig.DEBUG) {
                writeServiceStatus();
            }
        }
    };

    /**
     * The status is stored both in memory and through Settings. Listeners are told on every change
     * only in debug mode; otherwise they hear of status through handleQueryStatus and onDestroy.
     */
    private void onStatusChanged(int status, String from) {
        mServiceStatus = status;
        Settings.getInstance(this).saveServiceStatus(status);

        logd("onStatusChanged() status is " + getServiceStatusMessage() + " action: " + from);

        if (DebugConfig.DEBUG) {
            dispatchStatusChanged(true);
        }
    }

    private boolean isMqttConnected() {
        return mMqtt != null && mMqtt.isConnected();
    }

    private int getServiceStatusCode() {
        return mServiceStatus;
    }

    /**
     * The stop marker is just the current status code, so any later onStatusChanged call clears
     * it. disconnectMQTT and onDestroy check it so they do not overwrite the stop reason.
     */
    private boolean isSuicide() {
        return mServiceStatus == STATUS_SERVICE_SUICIDE;
    }

    private int getMqttStatusCode() {
        return mMqtt != null ? mMqtt.getConnState() : MQTT_CLOSED;
    }

    private String getServiceStatusMessage() {
        return ArteryUtils.getMessageByServiceStatus(getServiceStatusCode());
    }

    private String getMqttStateMessage() {
        return ArteryUtils.getMessageByMqttStatus(getMqtt().getConnState());
    }

    /**
     * The status is set before stopSelf, so that onDestroy and the disconnect it queues can see
     * that this stop was requested.
     */
    private void suicide(String reason) {
        writeServiceLog("suicide, stop service for reason: " + reason);
        onStatusChanged(STATUS_SERVICE_SUICIDE, "suicide");

        stopSelf();
    }

    /**
     * Submission errors are only logged. In that case the task's own releaseWakeLock never runs,
     * and the wake lock instead lapses at its timeout.
     */
    private void execute(Runnable runnable) {
        try {
            getExecutor().execute(runnable);
        } catch (Throwable ex) {
            loge("execute() ex=" + ex);
        }
    }

    private ExecutorService mExecutor;

    /**
     * Synchronized lazy creation. A shut-down executor is replaced, so submissions after
     * destroyExecutors get a fresh one. The single worker thread runs connect, disconnect,
     * reconnect, ping and subscribe tasks one at a time in submission order.
     */
    private synchronized ExecutorService getExecutor() {
        if (mExecutor == null
                || mExecutor.isShutdown()
                || mExecutor.isTerminated()) {
            mExecutor = Executors.newSingleThreadExecutor();
        }

        return mExecutor;
    }

    /**
     * Recreated on demand like the worker executor. Its only caller in this class is
     * checkWriteStatusTask.
     */
    private ScheduledExecutorService getScheduledExecutor() {
        if (mScheduledExecutor == null
                || mScheduledExecutor.isShutdown()
                || mScheduledExecutor.isTerminated()) {
            mScheduledExecutor = Executors.newSingleThreadScheduledExecutor();
        }

        return mScheduledExecutor;
    }

    /**
     * shutdown rather than shutdownNow, so tasks already queued, such as the disconnect from
     * onDestroy, still run. Nulling the fields makes the getters build new executors if they are
     * needed afterwards.
     */
    private void destroyExecutors() {
        if (mExecutor != null) {
            mExecutor.shutdown();
            mExecutor = null;
        }

        if (mScheduledExecutor != null) {
            mScheduledExecutor.shutdown();
            mScheduledExecutor = null;
        }
    }

    /**
     * Stops the service and then arms a one-shot START broadcast HALF_MINUTE later through
     * getServiceStartPi. The START intent is what brings the service back.
     */
    private void handleRestartService(ServiceCommand command) {
        logv("handleRestartService() ");

        suicide("force restart service");
        dispatchCommandResult(command, true, "will start service 30s later.");

        scheduleServiceStart(HALF_MINUTE);
    }

    /**
     * Runs the raw JSON through the same path as a broker message, on the caller's thread, with
     * the same validity and duplicate checks.
     */
    private void handleSetMessage(String topic, String rawJson) {
        MqttMessage message = new MqttMessage(rawJson.getBytes(CHARSET_UTF8));

        onMqttMessageReceived(topic, message);
    }

    private void handleMqttReconnect(Intent intent) {
        if (DebugConfig.DEBUG) {
            int alarmCount = intent.getIntExtra(Intent.EXTRA_ALARM_COUNT, 0);
            writeServiceLog("mqtt reconnect alarm received, count=" + alarmCount);
        }

        String target = intent.getStringExtra("package_name");
        ServiceCommand command = new ServiceCommand("com.talderex.artery.command.MQTT_RECONNECT", target);

        doReconnectMQTT(command);
    }

    private void forceMqttReconnect() {
        doReconnectMQTT(null);
    }

    /**
     * If connected, a disconnect followed by a connect is queued. If not, the request becomes a
     * plain connect with a null command, so the reconnect's requester gets no result. The busy
     * flag is set only once the task starts, so two requests made before that both queue and then
     * run one after the other on the single worker.
     */
    private void doReconnectMQTT(final ServiceCommand command) {
        if (mDoReconnecting) {
            logi("doReconnectMQTT() task is running, ignore.");
            dispatchCommandResult(command, false, "reconnect task is running, ignore");
            return;
        }

        boolean isMqttConnected = isMqttConnected();
        if (isMqttConnected) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    mDoReconnecting = true;
                    long start = SystemClock.elapsedRealtime();

                    reconnectMQTT(command);

                    long spend = SystemClock.elapsedRealtime() - start;
                    logd("doReconnectMQTT() using " + spend + " ms");

                    mDoReconnecting = false;
                    releaseWakeLock("reconnectMQTT");
                }
            };

            acquireWakeLock(10 * ONE_SECOND, "reconnectMQTT");

            execute(runnable);
        } else {
            logi("doReconnectMQTT() not connected, start connect.");
            doConnectMQTT(null);
        }
    }

    /**
     * A debounce. If the last accepted ping was at t, an alarm at t + 40 s gives timeDelta 40,000
     * ms, which is below ONE_MINUTE and is ignored, while one at t + 61 s proceeds. The timestamp
     * is updated before the ping runs, whatever the ping's outcome.
     */
    private void handleMqttPing(Intent intent) {
        long now = System.currentTimeMillis();
        long timeDelta = now - mLastMqttPingTime;
        if (timeDelta < ONE_MINUTE) {
            /**
             * MQTT 连接在保活的时候会自动触发PING, 这时候会触发PING的广播.
             * 所以, 当收到PING广播的时候, 先检测一下, 是否直接忽略.
             */
            logw("handleMqttPing() last ping at " + (timeDelta / ONE_SECOND) + "s ago, ignore");
            return;
        }

        mLastMqttPingTime = now;

        if (DebugConfig.DEBUG) {
            int alarmCount = intent.getIntExtra(Intent.EXTRA_ALARM_COUNT, 0);
            writeServiceLog("mqtt ping alarm received, count=" + alarmCount);
        }

        doPingMQTT(null);
    }

    /**
     * The flag is set on the calling thread before queueing and cleared at the end of the task, so
     * pings cannot stack up on the worker. When the client is not connected, a ping request turns
     * into a connect attempt.
     */
    private void doPingMQTT(String target) {
        boolean isMqttConnected = isMqttConnected();
        if (isMqttConnected) {
            if (mDoMqttPing) {
                logv("doPingMQTT() task running, ignore");
                return;
            }

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    long start = SystemClock.elapsedRealtime();
                    checkPingMQTT();
                    releaseWakeLock("checkPingMQTT");

                    long spend = SystemClock.elapsedRealtime() - start;
                    logd("mqtt ping using " + spend + " ms");
                    mDoMqttPing = false;
                }
            };

            acquireWakeLock(ONE_SECOND, "checkPingMQTT");

            mDoMqttPing = true;
            execute(runnable);
        } else {
            logi("doPingMQTT() not connected, start connect.");
            doConnectMQTT(null);
        }
    }


    /**
     * Returns false when the client's ping throws, after recording the error in mLastError. In
     * debug mode the log line prefers the cause's message over the exception's own.
     */
    private boolean checkPingMQTT() {
        long connectedTime = getMqttConnectedTime();
        logd("checkPingMQTT() connected time:" + ArteryUtils.getReadableTime(connectedTime));

        try {
            logv("checkPingMQTT() start");
            boolean ret = getMqtt().ping();
            logv("checkPingMQTT() end, ret=" + ret);
        } catch (Throwable ex) {
            mLastError = "checkPingMQTT() error:" + ex;

            if (DebugConfig.DEBUG) {
                String msg = (ex.getCause() == null ? ex.getMessage() : ex.getCause().getMessage());
                writeServiceLog("mqtt ping faild, error:" + msg);
            }

            return false;
        }
        return true;
    }

    /**
     * A start from an app that gives both package and version sends that app the device id, and
     * records the app's version through Settings only when it differs from the saved one. Either
     * way a connect follows. For an intent start, the connect result is addressed to that package.
     */
    private void handleActionStart(final Intent intent) {
        ServiceCommand command;

        if (intent != null) {

            final Settings settings = Settings.getInstance(this);

            final String appPackage = intent.getStringExtra("package_name");
            final String appVersion = intent.getStringExtra("version_name");

            logv("handleActionStart() from package:" + appPackage + "-v" + appVersion);

            if (!TextUtils.isEmpty(appPackage) && !TextUtils.isEmpty(appVersion)) {

                dispatchDeviceId(appPackage);

                String savedVer = settings.getAppPackage(appPackage);
                if (!appVersion.equals(savedVer)) {
                    settings.saveAppPackage(appPackage, appVersion);
                }
            }

            command = new ServiceCommand("com.talderex.artery.command.START", appPackage);
        } else {
            logv("handleActionStart() from null intent");
            command = null;
        }

        doConnectMQTT(command);
    }

    /**
     * Queued even when the client is not connected, so a disconnect request always produces a
     * result unless one is already running.
     */
    private void doDisconnectMQTT(final ServiceCommand command) {
        if(mDoDisconnecting) {
            logi("doDisconnectMQTT() task is running, ignore.");

            dispatchCommandResult(command, false, "disconnect task is running, ignore");
            return;
        }

        boolean isMqttConnected = isMqttConnected();
        logv("doDisconnectMQTT() is connected=" + isMqttConnected);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                mDoDisconnecting = true;

                long start = SystemClock.elapsedRealtime();
                disconnectMQTT(command);
                long spend = SystemClock.elapsedRealtime() - start;

                logd("doDisconnectMQTT() using " + spend + " ms");

                mDoDisconnecting = false;
                releaseWakeLock("disconnectMQTT");
            }
        };

        acquireWakeLock(ONE_SECOND, "disconnectMQTT");

        execute(runnable);
    }

    /**
     * The flag is set on the calling thread before queueing, so a second request made while the
     * first waits in the queue is rejected with a result. connectMQTT's finally and the task
     * itself both clear the flag. The task gets a client id (cached or from the server), saves it,
     * and connects. An empty id counts as a connection failure.
     */
    private void doConnectMQTT(final ServiceCommand command) {
        if (mDoConnecting) {
            logi("doConnectMQTT() task is running, ignore.");

            dispatchCommandResult(command, false, "connect task is running, ignore");
            return;
        }

        if (isMqttConnected()) {
            resetRetryCount();
            unRegisterNetworkReceiver();

            logi("doConnectMQTT() is connected, ignore.");

            dispatchCommandResult(command, true, "is connected, ignore");
        } else {

            if (DebugConfig.DEBUG) {
                String networkType = NetworkUtils.getNetworkTypeName(this);
                logv("doConnectMQTT() network type is " + networkType);
            }

            Runnable connectTask = new Runnable() {
                @Override
                public void run() {
                    mDoConnecting = true;
                    long start = SystemClock.elapsedRealtime();

                    String clientId = getOrRequestClientId();
                    boolean hasClientId = !TextUtils.isEmpty(clientId);

                    if (hasClientId) {
                        Settings.getInstance(getContext()).saveClientId(clientId);
                        connectMQTT(clientId, command);
                    } else {
                        logw("doConnectMQTT() can not get clientId.");

                        onMqttConnectionFailed(null);
                        dispatchCommandResult(command, false, "can not get clientId");
                    }

                    long spend = SystemClock.elapsedRealtime() - start;
                    logd("doConnectMQTT() using " + spend + " ms");

                    mDoConnecting = false;
                    releaseWakeLock("connectMQTT");

                    // After a successful connect, every saved topic is subscribed again on the
                    // same worker thread, with no command result sent.
                    if (isMqttConnected()) {
                        subscribeSavedTopics();
                    }
                }
            };

            mDoConnecting = true;
            acquireWakeLock(10 * ONE_SECOND, "connectMQTT");
            execute(connectTask);
        }
    }

    /**
     * Success is judged by asking the client whether it is connected after connect returns. A
     * thrown exception with a connected client still counts as success. The return value is true
     * only on those two success paths.
     */
    private boolean connectMQTT(String clientId, ServiceCommand command) {
        logv("connectMQTT() clientId=" + clientId);

        boolean reCheckConnectionState = false;

        onStatusChanged(STATUS_MQTT_CONNECTING, "start connect mqtt");

        final MqttClient mqtt = getMqtt();
        try {
            logv("connectMQTT() start, connected=" + mqtt.isConnected());
            mqtt.connect(clientId, getMyDeviceId());

            if (mqtt.isConnected()) {
                onMqttConnectionSuccess();
                dispatchCommandResult(command, true, "connect successful");
                reCheckConnectionState = true;
            } else {
                onMqttConnectionFailed(null);
                dispatchCommandResult(command, false, "connect failed");
            }

            logv("connectMQTT() end, connected=" + mqtt.isConnected());
        } catch (Throwable ex) {
            mLastError = "connectMQTT() error:" + ex;

            loge("connectMQTT() error:" +ex);

            if (mqtt.isConnected()) {
                onMqttConnectionSuccess();
                dispatchCommandResult(command, true, "connect successful with error");
                reCheckConnectionState = true;
            } else {
                onMqttConnectionFailed(ex);
                dispatchCommandResult(command, false, "connect error:" + ex);
                reCheckConnectionState = false;
            }
        } finally {
            mDoConnecting = false;
        }

        return reCheckConnectionState;
    }

    /**
     * Uses the client id stored in Settings when one exists. Otherwise it sets GET_CLIENT_ID
     * status and asks the server, passing the device id. Every failure is caught and recorded in
     * mLastError, and the unchanged empty or null id is returned, which the caller treats as
     * failure.
     */
    private String getOrRequestClientId() {
        String clientId = getMyClientId();
        boolean hasClientId = !TextUtils.isEmpty(clientId);

        if (!hasClientId) {
            onStatusChanged(STATUS_GET_CLIENT_ID, "request client id from server");

            try {

                clientId = ServiceUtils.getClientId(this, getMyDeviceId());
                logv("getOrRequestClientId() result=" + clientId);
            } catch (ApiError ex) {
                mLastError = "connectMQTT() error:" + ex;
                loge("getOrRequestClientId() api error, error:" + ex);
            } catch (IOException ex) {
                mLastError = "connectMQTT() error:" + ex;
                loge("getOrRequestClientId() io exception, error:" + ex);
            } catch (Throwable ex) {
                mLastError = "connectMQTT() error:" + ex;
                loge("getOrRequestClientId() unknown error, error:" + ex);
            }
        } else {
            logi("getOrRequestClientId() have client id, ignore");
        }

        logv("getOrRequestClientId() clientId=" + clientId);
        return clientId;
    }

    /**
     * The disconnect carries a null command, so only the connect's outcome reaches the requester.
     * The reconnect reuses the stored client id and never asks the server for a new one.
     */
    private void reconnectMQTT(ServiceCommand command) {
        boolean isMqttConnected = isMqttConnected();
        logv("reconnectMQTT() isConnected=" + isMqttConnected + ", disconnecting...");
        disconnectMQTT(null);

        isMqttConnected = isMqttConnected();
        logv("reconnectMQTT() isConnected=" + isMqttConnected + ", connecting...");
        connectMQTT(getMyClientId(), command);

        isMqttConnected = isMqttConnected();
        logv("reconnectMQTT() isConnected=" + isMqttConnected + ", done");
    }

    private String getMyClientId() {
        return Settings.getInstance(this).getClientId();
    }

    private String getMyDeviceId() {
        return Settings.getInstance(this).getDeviceId();
    }

    private String getLastMessageRaw() {
        return mLastMessage == null ? "" : mLastMessage.rawJson;
    }

    private long getServiceCreatedAt() {
        return mCreatedTime;
    }

    /**
     * Converts the connect timestamp into a duration, keeping 0 as "not connected". Connected at T
     * and asked at T + 90,000 ms, it returns 90,000.
     */
    private long getMqttConnectedTime() {
        return mLastConnTime > 0 ? System.currentTimeMillis() - mLastConnTime : 0;
    }

    private long getMqttActiveTime() {
        return mLastActiveTime > 0 ? System.currentTimeMillis() - mLastActiveTime : 0;
    }

    private String getLastException() {
        return mLastError;
    }

    /**
     * Builds the verbose status bundle, adds the running push processes and the build info, and,
     * when verbose, adds the client's own dump. The result is logged and also returned to binder
     * callers.
     */
    private Bundle dumpInfo(boolean verbose) {
        Bundle bundle = createStatusBundle(true);
        fillExtrasInfo(bundle);
        if (verbose) {
            bundle.putAll(getMqtt().dump());
        }
        logi(ArteryUtils.toString(bundle));

        return bundle;
    }

    private void fillExtrasInfo(Bundle bundle) {
        if (bundle != null) {
            final String pushProcesses = String.valueOf(PackageUtils.getRunningPushProcesses(this));
            bundle.putString("processes_push", pushProcesses);
            bundle.putString("os_build", ArteryUtils.getBuildInfo(true));
        }
    }

    private String getMyProcessName() {
        if (mProcessName == null) {
            mProcessName = PackageUtils.getCurrentServiceProcessName(this);
        }
        return mProcessName;
    }

    /**
     * The status is set to DISCONNECTED unless a suicide is under way, so the stop reason
     * survives. Any throw is reported to the requester and recorded in mLastError.
     */
    private boolean disconnectMQTT(ServiceCommand command) {
        boolean ret = false;
        logv("disconnectMQTT() client id=" + getMyClientId());

        try {
            if (getMqtt() != null) {
                getMqtt().disconnect();
            }

            int mqttStatus = getMqttStatusCode();
            logd("disconnectMQTT() mqtt status: " + mqttStatus);

            if(!isSuicide()) {
                onStatusChanged(STATUS_MQTT_DISCONNECTED, "manual disconnect");
            }

            dispatchCommandResult(command, true, "ok");

            ret = true;
        } catch (Throwable ex) {
            mLastError = "disconnectMQTT() error:" + ex;

            dispatchCommandResult(command, false, "error:" + ex);

            loge("disconnectMQTT() error:" + ex + " is connected:" + isMqttConnected());
            ret = false;
        }
        return ret;
    }

    /**
     * The delay doubles per retry up to a cap. mRetryCount 3 gives 1 << 3 = 8, so HALF_MINUTE × 8.
     * Counts of 5 and above stay at 1 << 5 = 32.
     */
    private int getReconnectInterval() {
        // 30s, 60s, 2min, 4min, 8min, 16min, 16min...
        int power = Math.min(mRetryCount, 5);
        int plus = 1 << power;
        return HALF_MINUTE * plus;
    }

    /**
     * With a network, a backoff alarm is set using the current retry count. Without one, the
     * service waits for the connectivity receiver instead, and no alarm is set.
     */
    private void checkScheduleReconnect(String reason) {
        logv("checkScheduleReconnect() for:" + reason);

        boolean isConnected = NetworkUtils.isConnected(this);
        if (isConnected) {
            long delay = getReconnectInterval();
            scheduleReconnect(delay);
        } else {
            registerNetworkReceiver("check schedule reconnect");
        }
    }

    /**
     * The client's boolean result is only logged. Success means the subscribe call did not throw,
     * and the same outcome goes to the requester.
     */
    private boolean subscribe(String[] topics, ServiceCommand command) {
        if (topics == null || topics.length == 0) {
            return false;
        }

        logv("subscribe() topics=" + Arrays.toString(topics));

        try {
            boolean ret = getMqtt().subscribe(topics);
            logv("subscribe() ret=" + ret);

            dispatchCommandResult(command, true, "ok, topics is " + Arrays.toString(topics));
            return true;
        } catch (Throwable ex) {
            loge("subscribe() error:" + ex);

            dispatchCommandResult(command, false, "error: " + ex);
            return false;
        }
    }

    /**
     * A null command means no result is broadcast. toArray takes a snapshot, so the broker call
     * does not iterate the live set.
     */
    private boolean subscribeSavedTopics() {
        Set<String> topics = getSavedTopics();

        boolean subTopic;

        if (topics == null || topics.isEmpty()) {
            return false;
        }

        logv("subscribeSavedTopics() topics=" + topics);

        try {
            subTopic = subscribe(topics.toArray(new String[0]), null);
            logv("subscribeSavedTopics() ret=" + subTopic);
        } catch (Throwable ex) {
            logv("subscribeSavedTopics() error:" + ex);
            subTopic = false;
        }
        return subTopic;
    }

    /**
     * Only MqttException is turned into a failure result. A successful result carries the topic
     * list as its message.
     */
    private boolean unsubscribe(String[] topics, ServiceCommand command) {
        logv("unsubscribe() topics=" + Arrays.toString(topics));
        if (topics == null || topics.length == 0) {
            return false;
        }

        try {
            logv("unsubscribe() start");

            boolean ret = getMqtt().unsubscribe(topics);
            logv("unsubscribe() ret=" + ret);

            dispatchCommandResult(command, true, Arrays.toString(topics));

            return true;
        } catch (MqttException ex) {
            dispatchCommandResult(command, false, "error:" + ex);

            loge("unsubscribe() error:" + ex);
            return false;
        }
    }

    /**
     * The first call loads the set from Settings, or uses an empty set if Settings has none. After
     * that, the same instance is returned and edited in place.
     */
    private Set<String> getSavedTopics() {
        if (mTopics == null) {
            mTopics = Settings.getInstance(this).getTopics();
        }

        if (mTopics == null) {
            mTopics = new HashSet<String>();
        }

        return mTopics;
    }

    /**
     * A one-shot RTC_WAKEUP alarm that sends the START service intent, which leads back through
     * onStartCommand and handleActionStart into a connect. Because the PendingIntent is the same
     * each time, a new alarm replaces any pending one. The retry count is logged before it is
     * incremented, so the log shows the exponent just used.
     */
    private void scheduleReconnect(long delay) {
        long triggerAt = System.currentTimeMillis() + delay;

        logv("scheduleReconnect() delay=" + (delay));

        onStatusChanged(STATUS_CONNECT_SCHEDULE, "schedule reconnect delay");

        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, triggerAt, getRegisterPi());

        writeServiceLog("schedule reconnect at " + ArteryUtils.formatDate(triggerAt) + " retry=" + (mRetryCount));

        mRetryCount++;
    }


    private void cancelScheduleReconnect(String reason) {
        logv("cancelScheduleReconnectService() for:" + reason);

        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.cancel(getRegisterPi());
    }

    /**
     * A service PendingIntent with request code 0 and the START action aimed at this class.
     * cancelScheduleReconnect cancels this exact PendingIntent.
     */
    private PendingIntent getRegisterPi() {
        Intent intent = IntentHandler.createIntent(this, "com.talderex.artery.action.START");
        intent.setClass(this, PushService.class);

        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    }

    /**
     * No network means waiting for connectivity. WiFi gets the exponential backoff. 2G and 3G get
     * fixed one- and five-minute delays, though scheduleReconnect still increments mRetryCount for
     * those. Any other type reported by NetworkUtils schedules nothing.
     */
    private void scheduleReconnectStrategy() {
        int networkType = NetworkUtils.getNetworkType(this);

        switch (networkType) {
            case NetworkUtils.TYPE_NONE:
                registerNetworkReceiver("no connection, delay connect");
                break;
            case NetworkUtils.TYPE_WIFI:
                checkScheduleReconnect("network:WIFI");
                break;
            case NetworkUtils.TYPE_2G:
                scheduleReconnect(ONE_MINUTE);
                break;
            case NetworkUtils.TYPE_3G:
                scheduleReconnect(5 * ONE_MINUTE);
                break;

        }
    }

    private void cancelScheduleMqttPing() {
        logv("cancelScheduleMqttPing()");

        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.cancel(getMqttPingPi());
    }

    /**
     * The client's keep-alive interval is added to currentTimeMillis, so it is treated as
     * milliseconds. An inexact repeating alarm lets the system batch the wakeups.
     */
    private void scheduleMqttPing() {
        logv("scheduleMqttPing()");

        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        long keepAliveInterval = getMqtt().getKeepAliveInterval();
        long triggerAt = System.currentTimeMillis() + keepAliveInterval;
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, triggerAt, keepAliveInterval, getMqttPingPi());
        logd("scheduleMqttPing() at " + ArteryUtils.formatDate(triggerAt));
    }

    /**
     * Uses request code 0 like the other PendingIntents. The distinct MQTT_PING action is what
     * keeps it separate from them.
     */
    private PendingIntent getMqttPingPi() {
        Intent intent = new Intent("com.talderex.artery.action.MQTT_PING");
        intent.setClass(this, PushService.class);

        return PendingIntent.getService(
                this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void cancelScheduleMqttReconnect() {
        logv("cancelScheduleMqttReconnect()");

        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.cancel(getMqttReconnectPi());
    }

    /**
     * An hourly inexact repeating alarm sends MQTT_RECONNECT, and handleMqttReconnect then tears
     * the connection down and rebuilds it. Losing the connection cancels this alarm, and a
     * successful connect arms it again.
     */
    private void scheduleMqttReconnect() {
        logv("scheduleMqttReconnect()");

        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        long interval = ONE_HOUR;
        long triggerAt = System.currentTimeMillis() + interval;
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, triggerAt, interval, getMqttReconnectPi());

        logd("scheduleMqttReconnect() at " + ArteryUtils.formatDate(triggerAt));
    }

    private PendingIntent getMqttReconnectPi() {
        Intent intent = new Intent("com.talderex.artery.action.MQTT_RECONNECT");
        intent.setClass(this, PushService.class);

        return PendingIntent.getService(
                this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void cancelScheduleServiceStart(String from) {
        logv("cancelScheduleServiceStart() by " + from);

        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.cancel(getServiceStartPi());
    }

    /**
     * Arms the same START broadcast as a restart, three minutes out.
     */
    private void scheduleServiceRevive() {
        int delay = 3 * ONE_MINUTE;
        scheduleServiceStart(delay);
    }

    private void scheduleServiceStart(int delayInMillis) {
        logv("scheduleServiceStart()");

        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        long triggerAt = System.currentTimeMillis() + delayInMillis;
        am.set(AlarmManager.RTC_WAKEUP, triggerAt, getServiceStartPi());
        logd("scheduleServiceStart() at " + ArteryUtils.formatDate(triggerAt));
    }

    /**
     * This is a broadcast PendingIntent, unlike the service one from getRegisterPi. The two are
     * different PendingIntents even though both carry the START action, so
     * cancelScheduleServiceStart matches only this one.
     */
    private PendingIntent getServiceStartPi() {
        Intent intent = IntentHandler.createIntent(this, "com.talderex.artery.action.START");

        return PendingIntent.getBroadcast(
                this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void handleConnectionLost() {
        if (DebugConfig.DEBUG) {
            logw("handleConnectionLost() network is " + NetworkUtils.getNetworkTypeName(this));
        }

        cancelScheduleMqttReconnect();
        scheduleReconnectStrategy();
    }

    private void handleNetworkChanged() {
        if (DebugConfig.DEBUG) {
            logd("handleNetworkChanged() network is " + NetworkUtils.getNetworkTypeName(this));
        }

        scheduleReconnectStrategy();
    }

    /**
     * Replies with the verbose status only to the package that asked. A query without package_name
     * gets no reply.
     */
    private void handleQueryStatus(Intent intent) {
        String sourcePackage = intent.getStringExtra("package_name");
        int sourceVersion = intent.getIntExtra("service_version", 0);

        if (!TextUtils.isEmpty(sourcePackage)) {
            logv("handleQueryStatus() status=" + getServiceStatusMessage());

            dispatchStatusChanged(true, sourcePackage);
        }
    }

    /**
     * Debug log lines go to any receiver of this action, not just one app, and each carries the
     * short status bundle as well as the message.
     */
    private void broadcastDebugMessage(String message) {

        Bundle extras = new Bundle();
        extras.putString("debug_message", message);

        sendBroadcastToAll("com.talderex.artery.action.DEBUG_MESSAGE", false, extras);
    }

    private void broadcastStatusChange(boolean verbose, String targetPackage) {
        if (TextUtils.isEmpty(targetPackage)) {
            sendBroadcastToAll("com.talderex.artery.action.STATUS_CHANGE", verbose, null);
        } else {
            sendBroadcastToApp("com.talderex.artery.action.STATUS_CHANGE", verbose, null, targetPackage);
        }
    }

    /**
     * Sends one explicit broadcast to the given package and then calls every callback. A callback
     * whose process has died raises DeadObjectException and is dropped from the set.
     */
    private void dispatchDeviceId(String targetPackage) {
        broadcastDeviceId(targetPackage);

        for (IPushServiceCallback callback : mCallbacks) {
            try {
                callback.onNewDeviceId(getMyDeviceId());
            } catch (Throwable ex) {
                Logger.e(TAG, "dispatchDeviceId() ex=" + ex);
                if (ex instanceof DeadObjectException) {
                    mCallbacks.remove(callback);
                }
            }
        }
    }

    private void broadcastDeviceId(String targetPackage) {
        logv("broadcastDeviceId(), deviceId=" + getMyDeviceId() + " to " + targetPackage);

        Intent intent = new Intent("com.talderex.artery.action.NOTIFY_DEVICE_ID");

        sendExplicitBroadcastToPackage(targetPackage, null, intent);
    }

    /**
     * Requests made without a command return here before any broadcast or callback. The broadcast
     * is sent only in debug mode, while callbacks receive every result as RESULT_SUCCESS or
     * RESULT_FAILURE.
     */
    private void dispatchCommandResult(ServiceCommand command, boolean result, String message) {
        if (command == null || command.command == null) {
            return;
        }

        broadcastCommandResult(command, result, message);

        for (IPushServiceCallback callback : mCallbacks) {
            try {
                callback.onCommandResult(command.command, result ? RESULT_SUCCESS : RESULT_FAILURE, message);
            } catch (Throwable ex) {
                Logger.e(TAG, "dispatchCommandResult() ex=" + ex);
                if (ex instanceof DeadObjectException) {
                    mCallbacks.remove(callback);
                }
            }
        }
    }

    private void broadcastCommandResult(ServiceCommand command, boolean result, String message) {
        if (!DebugConfig.DEBUG) {
            return;
        }

        if (command != null && command.command != null && command.target != null) {
            IntentHandler.sendCommandResult(this, command.command, command.target, result, message);
        }
    }

    private void sendBroadcastToAll(String action, boolean verbose, Bundle extras) {
        sendBroadcast(action, verbose, extras, null);
    }

    private void sendBroadcastToApp(String action, boolean verbose, Bundle extras, String targetPackage) {
        sendBroadcast(action, verbose, extras, targetPackage);
    }

    /**
     * The status bundle is added first and the caller's extras second, so a caller key with the
     * same name as a status key wins. An empty target means an implicit broadcast to every
     * matching receiver.
     */
    private void sendBroadcast(String action, boolean verbose, Bundle extras, String targetPackage) {
        Intent intent = new Intent(action);
        if (!TextUtils.isEmpty(targetPackage)) {
            intent.setPackage(targetPackage);
        }

        intent.putExtras(createStatusBundle(verbose));

        if (extras != null) {
            intent.putExtras(extras);
        }

        // From API 12, the flag also delivers to apps the user has force-stopped, which would
        // otherwise be skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }

        sendBroadcast(intent);
    }

    /**
     * The short form carries device id, client id, service package, version, service status and
     * MQTT status. The verbose form adds the process name, build stamps, connection timings, the
     * last error and message, and the alive history.
     */
    public Bundle createStatusBundle(boolean verbose) {
        Bundle bundle = new Bundle();
        bundle.putString("extra_device_id", getMyDeviceId());
        bundle.putString("client_id", getMyClientId());
        bundle.putString("service_package", getPackageName());
        bundle.putInt("service_version", PUSH_SDK_VERSION);
        bundle.putInt("service_status", getServiceStatusCode());
        bundle.putInt("mqtt_status", getMqttStatusCode());

        if (verbose) {
            bundle.putString("service_process", getMyProcessName());
            bundle.putString("build_time", "2015-05-22 11:47:58");
            bundle.putString("git_sha", "ab63a05");

            bundle.putBoolean("mqtt_connected", isMqttConnected());
            bundle.putLong("mqtt_active_time", getMqttActiveTime());
            bundle.putLong("mqtt_connected_time", getMqttConnectedTime());

            bundle.putString("last_error", getLastException());
            bundle.putString("last_message", getLastMessageRaw());

            bundle.putString("mqtt_alive_records", ArteryUtils.toString(mMqttAliveRecords));
        }

        return bundle;
    }

    private void resetRetryCount() {
        mRetryCount = 0;
    }

    /**
     * A timed acquire means the lock lapses on its own even if the matching release never runs.
     * From HONEYCOMB on, the lock keeps the default reference counting, so each acquire is matched
     * by its own release or timeout.
     */
    private void acquireWakeLock(long timeout, String name) {

        logi("acquireWakeLock() timeout=" + timeout + " on " + name);

        synchronized (mLock) {
            try {
                getWakeLock().acquire(timeout);
            } catch (Throwable ex) {
                mLastError = "acquireWakeLock() error:" + ex;
                loge("acquireWakeLock() ,error:" + ex);
            }
        }
    }

    private void releaseWakeLock(String name) {
        logi("releaseWakeLock() on " + name);

        synchronized (mLock) {
            try {
                // isHeld is checked so that releasing a lock that has already timed out does not
                // throw.
                if (mWakeLock != null && mWakeLock.isHeld()) {
                    mWakeLock.release();
                }
            } catch (Throwable ex) {
                mLastError = "releaseWakeLock() error:" + ex;
                loge("releaseWakeLock() ,error:" + ex);
            }
        }
    }

    private PowerManager.WakeLock getWakeLock() {
        if (mWakeLock == null) {
            logd("create new wake lock");

            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);

            // Below HONEYCOMB, counting is switched off, so a single release ends every
            // outstanding hold.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                mWakeLock.setReferenceCounted(false);
            }
        }

        return mWakeLock;
    }

    /**
     * Each log level writes through Logger and, in debug mode, also becomes a debug broadcast plus
     * a callback call. In debug mode, every log line therefore costs a broadcast.
     */
    private void logv(String message) {
        Logger.v(TAG, message);

        if (DebugConfig.DEBUG) {
            dispatchDebugMessage("[VERBOSE] " + message);
        }
    }

    private void logd(String message) {
        Logger.d(TAG, message);

        if (DebugConfig.DEBUG) {
            dispatchDebugMessage("[DEBUG] " + message);
        }
    }

    private void logi(String message) {
        Logger.i(TAG, message);

        if (DebugConfig.DEBUG) {
            dispatchDebugMessage("[INFO] " + message);
        }
    }

    private void logw(String message) {
        Logger.w(TAG, message);

        if (DebugConfig.DEBUG) {
            dispatchDebugMessage("[WARNING] " + message);
        }
    }

    private void loge(String message) {
        Logger.e(TAG, message);

        if (DebugConfig.DEBUG) {
            dispatchDebugMessage("[ERROR] " + message);
        }
    }

    /**
     * Callback errors are only logged here. Dead callbacks are pruned when another dispatcher
     * meets DeadObjectException.
     */
    private void dispatchMessageReceived(PushMessage message) {
        for (IPushServiceCallback callback : mCallbacks) {
            try {
                callback.onMessageReceived(message.rawJson, message.topic);
            } catch (Throwable ex) {
                Logger.e(TAG, "dispatchMessageReceived() ex=" + ex);
            }
        }
    }

    private void dispatchDebugMessage(String newMessage) {
        broadcastDebugMessage(newMessage);

        for (IPushServiceCallback callback : mCallbacks) {
            try {
                callback.onDebugMessage(newMessage);
            } catch (Throwable ex) {
                Logger.e(TAG, "dispatchDebugMessage() ex=" + ex);
                if (ex instanceof DeadObjectException) {
                    mCallbacks.remove(callback);
                }
            }
        }
    }

    private void dispatchStatusChanged(boolean verbose) {
        dispatchStatusChanged(verbose, null);
    }

    /**
     * The broadcast goes to one package when one is given, otherwise to all. Every callback
     * receives the current status code, and failures are only logged.
     */
    private void dispatchStatusChanged(boolean verbose, String targetPackage) {
        broadcastStatusChange(verbose, targetPackage);

        int status = getServiceStatusCode();
        for (IPushServiceCallback callback : mCallbacks) {
            try {
                callback.onStatusChanged(status);
            } catch (Throwable ex) {
                Logger.e(TAG, "dispatchStatusChanged() ex=" + ex);
            }
        }
    }

    private void addRemoteCallback(IPushServiceCallback callback) {
        if (callback != null) {
            mCallbacks.add(callback);
        }
    }

    private void removeRemoteCallback(IPushServiceCallback callback) {
        if (callback != null) {
            mCallbacks.remove(callback);
        }
    }

    /**
     * Uses local HOUR_OF_DAY (0 to 23) and the app's start and end hours. Start 8 and end 23 make
     * hours 8 through 22 quiet. Start 23 and end 7 wrap past midnight, making 23 and 0 through 6
     * quiet. Equal start and end mean never quiet.
     */
    private boolean inNoDisturbingPeriod(String targetPackage) {
        Settings settings = Settings.getInstance(this);

        boolean ret = false;

        boolean enabled = settings.isNoDisturbingEnabled(targetPackage);
        if (!enabled) {
            return false;
        }

        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        int begin; // ex 8
        int end; //ex 23
        begin = settings.getNoDisturbingStart(targetPackage);
        end = settings.getNoDisturbingEnd(targetPackage);

        if (begin < end) {
            if (hour >= begin && hour < end) {
                ret = true;
            }
        } else if (begin > end) {
            if (hour >= begin) {
                ret = true;
            } else if (hour < end) {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Dispatches on typeId. Control messages end here after the earlier bookkeeping, and debug
     * messages are shown only in debug mode.
     */
    private void handleMessageReceived(final PushMessage message) {
        logv("handleMessageReceived() type=" + message.type);
        switch (message.typeId) {
            case PushMessage.TYPE_ID_MESSAGE:
            /** 直接发送广播到目标应用 */
                broadcastMessageToApp(message);
                break;
            case PushMessage.TYPE_ID_NOTIFICATION:
            /** 显示通知 */
                showMessageNotification(message);
                break;
            case PushMessage.TYPE_ID_CONTROL:
            /** 忽略 */
                break;
            case PushMessage.TYPE_ID_DEBUG:
            /** DEBUG: 显示调试通知 */
                if (DebugConfig.DEBUG) {
                    showDebugNotification(message);
                }
                break;
            default:
                logw("handleMessageReceived() unknown type");
                break;
        }
    }

    /**
     * In debug mode, if the target app is not installed, its saved entry is removed and the
     * message is redirected to the fixed test package. The broadcast carries the raw JSON and the
     * topic.
     */
    private void broadcastMessageToApp(final PushMessage message) {
        logd("broadcastMessageToApp() [" + message.rawJson + "]");

        String targetPackage = message.target.packageName;
        String targetClass = message.target.className;
        if (DebugConfig.DEBUG) {
            boolean isAppInstalled = PackageUtils.isAppInstalled(this, targetPackage);
            if (!isAppInstalled) {
                logw("broadcastMessageToApp() target app not found: " + targetPackage);

                Settings.getInstance(this).removeAppPackage(targetPackage);
                //使用测试App包名
                targetPackage = "com.talderex.arterytest";
            }
        }

        {
            Intent intent = new Intent("com.talderex.artery.action.MESSAGE_RECEIVE");
            intent.putExtra("extra_message", message.rawJson);
            intent.putExtra("mqtt_topic", message.topic);

            sendExplicitBroadcastToPackage(targetPackage, targetClass, intent);
        }
    }

    /**
     * The receiver class is taken from the argument, then from the class saved through Settings,
     * then from the convention package + ".receiver.MessageReceiver". For example,
     * "com.example.app" becomes "com.example.app.receiver.MessageReceiver". The broadcast is
     * ordered, and the receiving side must hold RECEIVE_MESSAGE.
     */
    public void sendExplicitBroadcastToPackage(String targetPackage, String targetClass, Intent intent) {
        intent.putExtras(createStatusBundle(false));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }

        if (TextUtils.isEmpty(targetClass)) {
            targetClass = Settings.getInstance(this).getReceiverClass(targetPackage);
        }

        if (TextUtils.isEmpty(targetClass)) {
            targetClass = targetPackage + ".receiver.MessageReceiver";
        }

        intent.setClassName(targetPackage, targetClass);

        if (DebugConfig.DEBUG) {
            writeServiceLog("send explicit broadcast to " + targetClass);
        }

        sendOrderedBroadcast(intent, "com.talderex.artery.RECEIVE_MESSAGE");
    }

    /**
     * With no click intent nothing is shown and nothing is reported. Otherwise the intent carries
     * the message, topic and short status, the notification is posted, and BackgroundService
     * reports the display.
     */
    private void showMessageNotification(final PushMessage message) {
        logv("showMessageNotification() id=" + message.id);

        final MessageNotification notification = message.notification;
        final Intent intent = getClickIntent(message);
        if (intent == null) {
            logw("showMessageNotification() can't create intent");
            return;
        }

        {
            intent.putExtra("extra_message", message.rawJson);
            intent.putExtra("mqtt_topic", message.topic);
            intent.putExtras(createStatusBundle(false));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            }

            if (DebugConfig.DEBUG) {
                writeServiceLog("show message(" + message.id + ") notification for " + message.target.packageName);
            }

            showNotification(notification, intent);

            BackgroundService.messageReport(this, message.id, createStatusBundle(false));
        }
    }

    private void showNotification(MessageNotification messageNotification, Intent intent) {
        final String title = messageNotification.title;
        final String text = messageNotification.text;
        String ticker = messageNotification.ticker;
        if (TextUtils.isEmpty(ticker)) {
            ticker = messageNotification.text;
        }

        // The pre-decremented id doubles as the PendingIntent request code. This keeps
        // FLAG_UPDATE_CURRENT from overwriting the extras of an earlier notification's intent.
        final int nid = --mNotificationId;
        PendingIntent pi = PendingIntent.getActivity(this, nid,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);


        NotificationManager nm = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(getNotificationIcon(messageNotification))
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(ticker);

        builder.setContentIntent(pi);

        // BigTextStyle lets the full text show when the notification is expanded.
        Notification notification = new NotificationCompat.BigTextStyle(builder).bigText(text).build();

        logv("showNotification() nid=" + nid + " title=" + title);

        nm.notify(nid, notification);
    }

    /**
     * Maps handlerId to one of four click behaviours. The URI cases restrict the intent to the
     * target package. The launcher case returns null when the package has no launch activity. An
     * unknown handler also yields null, which makes the caller skip the notification.
     */
    private Intent getClickIntent(PushMessage message) {
        Intent clickIntent = null;

        String targetPackage = message.target.packageName;
        final MessageNotification messageNotification = message.notification;

        switch (message.handlerId) {
            case PushMessage.HANDLER_NOTIFICATION_OPEN_URI_DEFAULT_ACTION:
                clickIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(messageNotification.uri));
                clickIntent.setPackage(targetPackage);
                break;
            case PushMessage.HANDLER_NOTIFICATION_OPEN_URI_CUSTOM_ACTION: {
                clickIntent = new Intent(messageNotification.action).setData(Uri.parse(messageNotification.uri));
                clickIntent.setPackage(targetPackage);
            }
            break;
            case PushMessage.HANDLER_NOTIFICATION_OPEN_LAUNCHER_ACTIVITY: {
                PackageManager pm = getPackageManager();
                clickIntent = pm.getLaunchIntentForPackage(targetPackage);
            }
            break;
            case PushMessage.HANDLER_NOTIFICATION_OPEN_CUSTOM_ACTIVITY: {
                clickIntent = new Intent().setClassName(targetPackage, messageNotification.activity);
            }
            break;
        }

        return clickIntent;
    }

    /**
     * Each lookup treats 0 as "not found" and falls through: the message's own icon name, then
     * stat_notify_push, then ic_launcher, and finally a system icon, so a non-zero id is always
     * returned.
     */
    private int getNotificationIcon(MessageNotification messageNotification) {
        int icon = 0;

        if (!TextUtils.isEmpty(messageNotification.icon)) {
            icon = ServiceUtils.getDrawableId(this, messageNotification.icon);
        }

        if (icon == 0) {
            icon = ServiceUtils.getDrawableId(this, "stat_notify_push");
        }

        if (icon == 0) {
            icon = ServiceUtils.getDrawableId(this, "ic_launcher");
        }

        if (icon == 0) {
            icon = android.R.drawable.stat_notify_error;
        }

        return icon;
    }

    /**
     * Text comes from the payload if there is one, else from the notification's title and text,
     * else from the creation time and extras.
     */
    private void showDebugNotification(PushMessage message) {
        String shortText = null;
        String fullText;

        if (message.message != null) {
            shortText = message.message.payload;
            fullText = message.message.payload;
        } else if (message.notification != null) {
            shortText = message.notification.title;
            fullText = message.notification.text;
        } else {
            shortText = message.createdAt;
            fullText = message.extras;
        }

        showDebugNotification(shortText, fullText);
    }

    /**
     * Every debug notification opens ControlActivity through the same request code 0. Before
     * JELLY_BEAN a plain notification is built instead of the big-text style. The id comes from
     * the shared countdown used by message notifications.
     */
    private void showDebugNotification(CharSequence shortText, CharSequence fullText) {
        NotificationManager nm = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.artery_stat_notify_icon)
                .setAutoCancel(true)
                .setContentTitle(getString(R.string.artery_debug_notification_title))
                .setContentText(shortText)
                .setTicker(shortText);

        Intent intent = new Intent(this, ControlActivity.class);
        builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));

        Notification notification = null;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build();
        } else {
            notification = new NotificationCompat.BigTextStyle(builder)
                    .bigText(fullText)
                    .build();
        }
        nm.notify(--mNotificationId, notification);
    }
}
