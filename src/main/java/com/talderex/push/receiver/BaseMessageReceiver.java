/*
 * Handles push deliveries and device-id notices broadcast by the push service. It parses each
 * message, drops invalid or repeated ones, and dispatches the rest to subclass callbacks.
 * onReceive is final, so subclasses plug in only through onMessageReceived, which they must
 * implement, and the optional onNotificationReceived and onNewDeviceId. While a callback runs,
 * getMessageRaw returns the raw JSON of the message being handled; afterwards it returns null.
 */
package com.talderex.push.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.talderex.push.UDID;
import com.talderex.push.internal.Logger;
import com.talderex.push.internal.Settings;
import com.talderex.push.model.PushMessage;
import com.talderex.push.service.BackgroundService;

public abstract class BaseMessageReceiver extends WakefulBroadcastReceiver {

    public static final String TAG = "DPush-v201:MessageReceiver";

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }

        Context appContext = context.getApplicationContext();
        String action = intent.getAction();

        // In the ordered MESSAGE_RECEIVE broadcast, each receiver raises the result code by one
        // and sets the result data to the new count plus its package, for example "3:<package>"
        // for the third. This happens before parsing, so invalid messages are counted too.
        if ("com.talderex.artery.action.MESSAGE_RECEIVE".equals(action)) {
            // count this receiver in the ordered broadcast result
            setResult(getResultCode() + 1, (getResultCode() + 1) + ":" + appContext.getPackageName(), null);
            handlePushMessage(intent, appContext);
        } else if ("com.talderex.artery.action.NOTIFY_DEVICE_ID".equals(action)) {
            handleNewDeviceId(intent, appContext);
        } else {
            Logger.w(TAG, "onReceive() unknown action=" + action);
        }
    }

    private void handleNewDeviceId(Intent intent, Context context) {
        int version = intent.getIntExtra("service_version", 0);
        intent.getStringExtra("package_name");
        String newDeviceId = intent.getStringExtra("extra_device_id");

        // The id must be exactly UDID.LENGTH characters long; null or any other length returns
        // here with no callback.
        if (newDeviceId == null || newDeviceId.length() != UDID.LENGTH) {
            Logger.v(TAG, "handleNewDeviceId() invalid deviceId:" + newDeviceId);
            return;
        } else {
            // Only notices from a service version below 201 are saved to Settings here. Version
            // 200 saves and 201 does not, and a missing version reads as 0 and so also saves.
            if (version < 201) {
                boolean replaced =
                        Settings.getInstance(context).saveDeviceId(newDeviceId);
                Logger.d(TAG, "handleNewDeviceId() save device id from old version sdk, replaced=" + replaced);
            }

            Logger.v(TAG, "handleNewDeviceId() new deviceId=" + newDeviceId);
        }

        onNewDeviceId(context, newDeviceId, intent.getExtras());
    }

    private void handlePushMessage(Intent intent, Context context) {
        String msgJson = intent.getStringExtra("extra_message");
        String topic = intent.getStringExtra("mqtt_topic");
        // Yields null when the extra is missing or empty, and the check below handles that case.
        PushMessage message =
                PushMessage.from(msgJson, topic);

        // first inbound boundary
        if (message == null || message.isInvalid()) {
            Logger.w(TAG, "handlePushMessage() invalid push:" + message);
            return;
        }

        String lastReceivedMessageId = Settings.getInstance(context).getLastReceivedMessageId();

        // id is non-empty here because every valid message passed the id check; only the single
        // most recent id is remembered, so this catches an immediate repeat of the last message.
        if (message.id.equals(lastReceivedMessageId)) {
            Logger.w(TAG, "handlePushMessage() duplicate message:" + message);
            return;
        }

        Logger.v(
                TAG, "handlePushMessage() " + message + " pkg=" + context.getPackageName());

        // Saved before the callbacks run, so an immediate redelivery is treated as a duplicate
        // even if a callback throws.
        Settings.getInstance(context).saveLastReceivedMessageId(message.id);

        mMessageRaw = msgJson;
        Bundle bundle = intent.getExtras();

        // Only plain messages are reported to BackgroundService, before the subclass callback;
        // valid control and debug messages reach only the warning below.
        if (PushMessage.TYPE_ID_MESSAGE == message.typeId) {
            BackgroundService.messageReport(context, message.id, bundle);
            onMessageReceived(context, message, bundle);
        } else if (PushMessage.TYPE_ID_NOTIFICATION == message.typeId) {
            onNotificationReceived(context, message, bundle);
        } else {
            Logger.w(TAG, "handlePushMessage() unknown type:" + message.type);
        }

        mMessageRaw = null;
    }

    private String mMessageRaw;

    /**
     * 获取原始的推送消息json串
     * @return json串
     */
    protected String getMessageRaw() {
        return mMessageRaw;
    }


    /**
     * 新的 deviceId 通知
     * @param context applicationContext
     * @param deviceId 新的 deviceId
     * @param extras
     */
    protected void onNewDeviceId(Context context, String deviceId, Bundle extras) {
        // for subclass override
        // noop
    }

    /**
     * 消息通知
     * <p> 原始json参考使用{@link #getMessageRaw()}</p>
     * @param context applicationContext
     * @param message 消息体
     * @param extras
     */
    protected void onNotificationReceived(Context context, PushMessage message, Bundle extras) {
        // for subclass override
        // noop
    }

    /**
     * 透传消息通知
     * @param context applicationContext
     * @param message 消息体
     * @param extras
     */
    protected abstract void onMessageReceived(Context context, PushMessage message, Bundle extras);
}
