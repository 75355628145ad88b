/*
 * Keeps one bound connection to the push service and exposes its state to the rest of the app,
 * turning each remote failure into a default value instead of an exception. start() binds through
 * PushClient.Helper and begins a log loop on a Handler. The ServiceConnection callbacks store or
 * clear the IPushService proxy through setService, and every getter reads that shared field. When
 * the proxy is null, or a call throws RemoteException (which also clears it), getters return
 * fallback values such as null, -1, false, STATUS_SERVICE_STOPPED or MQTT_CLOSED. stop() unbinds
 * and cancels the loop, and start() can run again afterwards.
 */
package com.talderex.push;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.talderex.push.internal.Logger;
import com.talderex.push.utils.ArteryUtils;

public class PushMonitor {

    private static final String TAG = "DPush-v201:" + PushMonitor.class.getSimpleName();

    private static PushMonitor sInstance;
    /**
     * Lazily creates the shared instance under the class lock. The context from the first call is
     * kept for all later callers, and later context arguments are ignored.
     */
    public static synchronized PushMonitor getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PushMonitor(context);
        }

        return sInstance;
    }

    private Context mContext;
    private ServiceConnection mServiceConnection;
    private ComponentName mComponentName;
    private IPushService mPushService;
    private Handler mHandler;

    public PushMonitor(Context context) {
        mContext = context;
        // new Handler() ties the handler to the Looper of the constructing thread, so that thread
        // must have a Looper, and the log runnable runs on it.
        mHandler = new Handler();
    }

    private void bindPushService() {
        final Context context = mContext;

        // Binds only while no proxy is held. The connection object is created once and reused
        // until unbindPushService clears it, so repeated binds pass the same callbacks.
        if (mPushService == null) {
            if (mServiceConnection == null) {
                mServiceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        Logger.v(TAG, "bindService() connected, name=" + name);
                        Logger.v(TAG, "bindService() connected, binder=" + binder);
                        // asInterface wraps the raw binder in the IPushService proxy that the
                        // getters call.
                        setService(name, IPushService.Stub.asInterface(binder));
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        Logger.v(TAG, "bindService() disconnected, name=" + name);
                        // Clearing the proxy here makes every getter fall back to its default
                        // until the service connects again.
                        setService(name, null);
                    }
                };
            }

            final boolean ret;
            ret = PushClient.Helper.bindService(context, mServiceConnection);
            Logger.v(TAG, "bindService() ret=" + ret);
        }
    }

    private void unbindPushService() {
        final Context context = mContext;
        // The proxy is dropped before unbinding, so getters return defaults at once, whatever
        // unbindService reports.
        setService(null, null);

        if (mServiceConnection != null) {
            final boolean ret;

            ret = PushClient.Helper.unbindService(context, mServiceConnection);
            // Nulling the connection makes the next bindPushService build a fresh one.
            mServiceConnection = null;
            Logger.v(TAG, "unbindService() ret=" + ret);
        }
    }

    private void setService(ComponentName componentName, IPushService service) {
        Logger.v(TAG, "setService() service=" + service);
        mComponentName = componentName;
        mPushService = service;
    }

    private Runnable mLogRunnable = new Runnable() {
        @Override
        public void run() {
            // When bound, each getter is a separate remote call, so the four values are not one
            // snapshot. If an earlier call throws, it clears the proxy and the later values are
            // defaults.
            final int st = getServiceStatus();
            final int ct = getConnectionStatus();
            final int sv = getServiceVersion();
            final String sp = getServiceProcess();

            StringBuilder sb = new StringBuilder();
            sb.append("PushService:{");
            sb.append("service.status:").append(ArteryUtils.getMessageByServiceStatus(st)).append(",");
            sb.append("service.mqtt:").append(ArteryUtils.getMessageByMqttStatus(ct)).append(",");
            sb.append("service.process:").append(sp).append("-").append(sv).append(") ");
            sb.append("}");

            Logger.d(TAG, sb.toString());
            // Reschedules itself every ONE_MINUTE / 6 = 60000 / 6 = 10000 ms (10 s) until
            // endLogging removes it. With no service bound, the process part reads "null--1) "
            // because the process is null and the version is -1.
            mHandler.postDelayed(mLogRunnable, ServiceConst.ONE_MINUTE / 6);
        }
    };

    private void startLogging() {
        // The first log line appears 10 s after start(), not immediately.
        mHandler.postDelayed(mLogRunnable, ServiceConst.ONE_MINUTE / 6);
    }

    private void endLogging() {
        mHandler.removeCallbacks(mLogRunnable);
    }

    public void start() {
        bindPushService();
        startLogging();
    }

    /**
     * Unbinds first, then cancels logging. Calling it again only repeats setService(null, null),
     * since the connection is already null and no tick is queued.
     */
    public void stop() {
        unbindPushService();
        endLogging();
    }

    /**
     * Returns the raw proxy, which may be null. Callers using it directly must handle
     * RemoteException themselves, while the getters below catch it.
     */
    public IPushService getService() {
        return mPushService;
    }

    public String getDeviceId() {
        String deviceId = null;

        // Every getter below follows this pattern: call the proxy when one is held, and on
        // RemoteException clear it with setService(null, null) so later calls skip the remote side
        // until a reconnect. The preset value is returned in both the unbound and the failed case.
        if (mPushService != null) {
            try {
                deviceId = mPushService.getDeviceId();
            } catch (RemoteException e) {
                setService(null, null);
            }
        }

        return deviceId;
    }

    public long getActiveTime() {
        // -1 means the service could not be asked, for both time getters.
        long activeTime = -1;

        if (mPushService != null) {
            try {
                activeTime = mPushService.getActiveTime();
            } catch (RemoteException e) {
                setService(null, null);
            }
        }

        return activeTime;
    }

    public long getConnectedTime() {
        long connectedTime = -1;

        if (mPushService != null) {
            try {
                connectedTime = mPushService.getConnectedTime();
            } catch (RemoteException e) {
                setService(null, null);
            }
        }

        return connectedTime;
    }

    public boolean isServerConnected() {
        boolean isConnected = false;

        if (mPushService != null) {
            try {
                isConnected = mPushService.isConnected();
            } catch (RemoteException e) {
                setService(null, null);
            }
        }

        return isConnected;
    }

    public int getServiceStatus() {
        // Defaults to STATUS_SERVICE_STOPPED (0) when no service answers.
        int status = ServiceConst.STATUS_SERVICE_STOPPED;

        if (mPushService != null) {
            try {
                status = mPushService.getStatus();
            } catch (RemoteException e) {
                setService(null, null);
            }
        }

        return status;
    }

    public int getConnectionStatus() {
        // Defaults to MQTT_CLOSED (4), a code from the MQTT family, not the service-status family.
        int status = ServiceConst.MQTT_CLOSED;

        if (mPushService != null) {
            try {
                status = mPushService.getMqttStatus();
            } catch (RemoteException e) {
                setService(null, null);
            }
        }

        return status;
    }

    public int getServiceVersion() {
        int version = -1;

        if (mPushService != null) {
            try {
                version = mPushService.getVersion();
            } catch (RemoteException e) {
                setService(null, null);
            }
        }

        return version;
    }

    public String getServiceProcess() {
        String process = null;

        if (mPushService != null) {
            try {
                process = mPushService.getProcessName();
            } catch (RemoteException e) {
                setService(null, null);
            }
        }

        return process;
    }

    public Bundle getDebug(boolean verbose) {
        // Null means no bundle was obtained. verbose is passed to the service unchanged.
        Bundle bundle = null;

        if (mPushService != null) {
            try {
                bundle = mPushService.getDebug(verbose);
            } catch (RemoteException e) {
                setService(null, null);
            }
        }

        return bundle;
    }
}
