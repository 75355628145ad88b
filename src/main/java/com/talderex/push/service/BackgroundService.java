/*
 * Static helpers build an intent with an action, the message id and an optional device id, then
 * start this service. onHandleIntent fills in a missing device id from Settings and picks the
 * feedback or report path by action. Feedback reads the pending items, due check, count and last
 * report time from Settings and writes them back, and it changes them only after a successful
 * post. Report posts a single item at once and keeps no state.
 */
package com.talderex.push.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.talderex.group.GroupApplication;
import com.talderex.push.internal.Logger;
import com.talderex.push.internal.Settings;
import com.talderex.push.internal.api.http.HttpRequest;
import com.talderex.push.internal.api.http.HttpResponse;
import com.talderex.push.internal.api.http.RequestParams;
import com.talderex.push.utils.ArteryUtils;

import java.util.Set;

/**
 * Sends message delivery state to the push API off the caller's thread.
 * Feedback: the "id,receivedAt" items that Settings collects go out together, once Settings says
 * a report is due (more than 50 items, or an hour since the last report).
 * Report: one message shown or handed to the app goes out at once.
 * Both are POST forms of ids ("id,receivedAt" items joined by ';') and device_id.
 */
public class BackgroundService extends BaseIntentService {

    private static final String TAG = "DPush-v201:" + BackgroundService.class.getSimpleName();

    private static final String ACTION_MESSAGE_FEEDBACK = "com.talderex.artery.action.MESSAGE_FEEDBACK";
    private static final String ACTION_MESSAGE_REPORT = "com.talderex.artery.action.MESSAGE_REPORT";

    public BackgroundService() {
        super("BackgroundService");
    }

    /**
     * On this path msgId is only logged. The items sent are the batch Settings has already stored.
     */
    public static void messageFeedback(Context context, String msgId, Bundle extras) {
        start(context, ACTION_MESSAGE_FEEDBACK, msgId, extras);
    }

    public static void messageReport(Context context, String msgId, Bundle extras) {
        start(context, ACTION_MESSAGE_REPORT, msgId, extras);
    }

    /**
     * Only extra_device_id is copied from extras, and any other extras are dropped.
     */
    private static void start(Context context, String action, String msgId, Bundle extras) {
        Intent intent = new Intent(context, BackgroundService.class);
        intent.setAction(action);
        intent.putExtra("extra_id", msgId);
        if (extras != null) {
            intent.putExtra("extra_device_id", extras.getString("extra_device_id"));
        }
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String deviceId = intent.getStringExtra("extra_device_id");
        // An empty or missing device id falls back to the one stored in Settings.
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = Settings.getInstance(this).getDeviceId();
        }
        String msgId = intent.getStringExtra("extra_id");

        // An action other than these two is ignored.
        if (ACTION_MESSAGE_FEEDBACK.equals(intent.getAction())) {
            handleFeedback(msgId, deviceId);
        } else if (ACTION_MESSAGE_REPORT.equals(intent.getAction())) {
            handleReport(msgId, deviceId);
        }
    }

    private void handleFeedback(String msgId, String deviceId) {
        Settings settings = Settings.getInstance(this);
        if (!settings.needMessageFeedback()) {
            Logger.v(TAG, "handleFeedback() messageId=" + msgId + " not due, count=" + settings.getMessageCount());
            return;
        }

        // A null set means there is nothing to send, and count and report time stay as they are.
        Set<String> items = settings.getFeedbackData();
        if (items == null) {
            return;
        }

        if (post("/v2/push/feedback", TextUtils.join(";", items), deviceId)) {
            // Items saved while the request ran stay for the next report.
            Set<String> rest = settings.getFeedbackData();
            // The set is read again after the post. For example, sending {a,b} while c arrived
            // saves {c} and sets the count to 1.
            if (rest != null) {
                rest.removeAll(items);
            }
            if (rest == null || rest.isEmpty()) {
                settings.clearFeedbackData();
            } else {
                settings.saveFeedbackData(rest);
            }
            // The count restarts from what is left, so the threshold of more than 50 counts only
            // unsent items.
            settings.saveMessageCount(rest == null ? 0 : rest.size());
            // Reached only on success. After a failed post the items and the old report time stay,
            // so the next feedback call tries again.
            settings.saveLastReportTime(System.currentTimeMillis());
        }
    }

    private void handleReport(String msgId, String deviceId) {
        if (!TextUtils.isEmpty(msgId)) {
            // The item has the same "id,receivedAt" shape as a feedback item, stamped with the
            // current time.
            post("/v2/push/report", msgId + "," + ArteryUtils.dateNow(), deviceId);
        }
    }

    private boolean post(String path, String ids, String deviceId) {
        RequestParams params = new RequestParams();
        params.put("ids", ids);
        params.put("device_id", deviceId);
        try {
            HttpResponse response = HttpRequest.post(GroupApplication.getBaseUrl() + path, params).getResponse();
            int status = response.getResponseCode();
            Logger.v(TAG, "post() " + path + " ids=" + ids + " status=" + status);
            // Any status below 400 counts as delivered, 3xx included.
            return status < 400;
        } catch (Throwable ex) {
            Logger.e(TAG, "post() " + path + " error:" + ex);
            return false;
        }
    }
}
