/*
 * Writes each log line through Logger under a fixed tag and, when DebugConfig.DEBUG is set, also
 * broadcasts the same line with a level prefix such as "[ERROR] ". The broadcast goes through the
 * static sendDebugMessage, which builds the intent with IntentHandler, so callers without an
 * instance can use it with any Context and optional extras.
 */
package com.talderex.push.internal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.talderex.push.DebugConfig;

public class DebugSender {
    private static final String TAG = "DPush-v207";

    private static DebugSender sSender;
    /**
     * The first call fixes the shared instance and its Context; later calls return that instance
     * and ignore their argument.
     */
    public static DebugSender get(Context context) {
        if (sSender == null) {
            sSender = new DebugSender(context);
        }
        return sSender;
    }

    private Context mContext;
    public DebugSender(Context context) {
        mContext = context;
    }

    public void v(String msg) {
        Logger.v(TAG, msg);
        if (DebugConfig.DEBUG) {
            sendDebugMessage(mContext, "[VERBOSE] " + msg);
        }
    }

    public void d(String msg) {
        Logger.d(TAG, msg);
        if (DebugConfig.DEBUG) {
            sendDebugMessage(mContext, "[DEBUG] " + msg);
        }
    }

    public void i(String msg) {
        Logger.i(TAG, msg);
        if (DebugConfig.DEBUG) {
            sendDebugMessage(mContext, "[INFO] " + msg);
        }
    }

    public void w(String msg) {
        Logger.w(TAG, msg);
        if (DebugConfig.DEBUG) {
            sendDebugMessage(mContext, "[WARNING] " + msg);
        }
    }

    public void e(String msg) {
        Logger.e(TAG, msg);
        if (DebugConfig.DEBUG) {
            sendDebugMessage(mContext, "[ERROR] " + msg);
        }
    }

    /**
     * The message and the stack trace are joined by a newline, and that one text is both logged
     * and broadcast.
     */
    public void e(String msg, Throwable tr) {
        String full = msg + '\n' + Log.getStackTraceString(tr);
        Logger.e(TAG, full);
        if (DebugConfig.DEBUG) {
            sendDebugMessage(mContext, "[ERROR] " + full);
        }
    }

    public static void sendDebugMessage(Context context, String msg) {
        sendDebugMessage(context, msg, null);
    }

    /**
     * The bundle is merged after "debug_message" is set, so a bundle key with that name would
     * replace the message text.
     */
    public static void sendDebugMessage(Context context, String msg, Bundle bundle) {
        Intent intent = IntentHandler.createIntent(context, "com.talderex.artery.action.DEBUG_MESSAGE");
        intent.putExtra("debug_message", msg);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        context.sendBroadcast(intent);
    }

}
