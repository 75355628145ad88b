/*
 * Receives the service's broadcasts for status changes, debug messages and command results. It
 * reads each one's extras and forwards them to overridable callbacks that do nothing by default.
 * The latest status and command are kept in fields of this receiver instance for subclasses to
 * read.
 */
package com.talderex.push.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import com.talderex.push.internal.Logger;
import com.talderex.push.utils.ArteryUtils;

public class BaseControlReceiver extends WakefulBroadcastReceiver {

    public static final String TAG = "DPush-v201";

    private int mLastStatus;
    private String mLastCommand;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }

        // Callbacks always get the application context, not the context the broadcast arrived
        // with.
        Context appContext = context.getApplicationContext();
        String action = intent.getAction();

        if ("com.talderex.artery.action.STATUS_CHANGE".equals(action)) {
            handleStatusChanged(intent, appContext);
        } else if ("com.talderex.artery.action.DEBUG_MESSAGE".equals(action)) {
            handleDebugMessage(intent, appContext);
        } else if ("com.talderex.artery.action.COMMAND_RESULT".equals(action)) {
            handleCommandResult(intent, appContext);
        } else {
            Logger.w(TAG, "received unknown broadcast ,action=" + action);
        }
    }

    private void handleCommandResult(Intent intent, Context appContext) {
        // A result without a command name is dropped with no callback, and the last command stays
        // unchanged.
        String command = intent.getStringExtra("extra_command");
        if (!TextUtils.isEmpty(command)) {
            // A missing result_code reads as 0.
            int resultCode = intent.getIntExtra("result_code", 0);
            Logger.v(TAG, "handleCommandResult() command=" + command + " resultCode=" + resultCode);
            onCommandResult(appContext, command, resultCode, intent.getExtras());

            // Recorded only after the callback returns, so getLastCommand inside onCommandResult
            // still gives the previous command.
            mLastCommand = command;
        }
    }

    private void handleDebugMessage(Intent intent, Context appContext) {
        String debugMessage = intent.getStringExtra("debug_message");
        // An empty or absent debug text produces no callback.
        if (!TextUtils.isEmpty(debugMessage)) {
            onDebugMessage(appContext, debugMessage, intent.getExtras());
        }
    }

    private void handleStatusChanged(Intent intent, Context appContext) {
        // A missing service_status extra reads as 1.
        int status = intent.getIntExtra("service_status", 1);
        Logger.v(TAG, "handleStatusChanged() status="
                + ArteryUtils.getMessageByServiceStatus(status));
        onStatusChanged(appContext, status, intent.getExtras());

        // As with commands, this is stored after the callback, so getLastServiceStatus inside
        // onStatusChanged gives the previous status.
        mLastStatus = status;
    }

    /**
     * 获取保存近期状态
     */
    protected int getLastServiceStatus() {
        // Returns 0 until this instance has handled a status broadcast.
        return mLastStatus;
    }

    /**
     * 获取近期执行的Command
     */
    protected String getLastCommand() {
        // Returns null until this instance has handled a command result with a non-empty command.
        return mLastCommand;
    }

    /**
     * status change callback, called when service status change.
     * <p> 状态值取自 "service_status" 属性</p>
     */
    protected void onStatusChanged(
            Context context,
            int status,
            Bundle extras) {
        // noop
    }

    /**
     * debug message callback
     */
    protected void onDebugMessage(Context context, String debugMessage, Bundle extras) {
        // noop
    }

    /**
     * command result callback
     */
    protected void onCommandResult(Context context,
            String command, int resultCode, Bundle extras) {
        // noop
    }
}
