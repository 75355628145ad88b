/*
 * Holds the process-wide debug flag and applies it. setEnabled persists the choice through
 * Settings and switches console, file and MQTT client log levels together; load reapplies a
 * persisted true value at startup and leaves a stored false untouched.
 */
package com.talderex.push;

import android.content.Context;
import android.util.Log;

import com.talderex.push.internal.Logger;
import com.talderex.push.internal.Settings;

import org.eclipse.paho.client.mqttv3.AndroidMqttClient;

/**
 * 调试模式开关。
 */
public class DebugConfig {

    public static final String DEBUG_TAG = "DPush-v" + BuildConfig.VERSION_CODE;
    public static volatile boolean DEBUG = false;

    public static void load(Context context) {
        boolean debug = Settings.getInstance(context).getDebugMode();
        if (debug) {
            setEnabled(context, true, "DebugConfig.load()");
        }
    }

    /**
     * Returns true only when the new value differs from the stored one, but the flag, the stored
     * value and all log levels are written either way.
     */
    public static boolean setEnabled(Context context, boolean newDebug, String from) {
        boolean oldDebug = Settings.getInstance(context).getDebugMode();
        Log.v(DEBUG_TAG, "setEnabled() debug=" + newDebug + " old=" + oldDebug);
        DEBUG = newDebug;
        Settings.getInstance(context).saveDebugMode(newDebug);
        Logger.setLevel(newDebug ? Log.VERBOSE : Log.ASSERT);
        Logger.setFileLoggingLevel(context, newDebug ? Log.DEBUG : Log.ASSERT);
        AndroidMqttClient.LOG_LEVEL = newDebug ? Log.VERBOSE : Log.ASSERT;
        return newDebug != oldDebug;
    }
}
