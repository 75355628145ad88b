/*
 * Turns MQTT messages into actions for target apps. process parses a PushMessage, then drops it if
 * invalid, if its id was already seen, or if the target app's quiet hours are active; otherwise
 * feedback is saved and reported, and the message is dispatched by type. Plain messages are
 * broadcast explicitly to the target package, notifications are posted with a click intent chosen
 * by handler id and then reported, and debug messages are shown only in debug builds. Both
 * notification paths draw ids from one counter that only counts down, so each post gets a fresh
 * id.
 */
package com.talderex.push.processor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.talderex.push.DebugConfig;
import com.talderex.push.R;
import com.talderex.push.internal.DebugSender;
import com.talderex.push.internal.Logger;
import com.talderex.push.internal.Settings;
import com.talderex.push.internal.util.PackageUtils;
import com.talderex.push.model.MessageNotification;
import com.talderex.push.model.PushMessage;
import com.talderex.push.service.BackgroundService;
import com.talderex.push.service.PushService;
import com.talderex.push.utils.ArteryUtils;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public class PushMessageProcessor implements MessageProcessor {

    private static final String TAG = PushMessageProcessor.class.getSimpleName();

    private PushService mService;
    private DebugSender mSender;
    /**
     * Counts down from Integer.MAX_VALUE; it is decremented before each notify, so the first
     * notification id is Integer.MAX_VALUE - 1.
     */
    private int mNotificationId = Integer.MAX_VALUE;
    /**
     * Holds every id accepted since this processor was created; nothing in this class removes
     * entries.
     */
    private volatile Set<String> mMessageIds;

    public PushMessageProcessor(PushService context) {
        mService = context;
        mSender = DebugSender.get(context);
        mMessageIds = new HashSet<>();
    }

    @Override
    public void process(String topic, MqttMessage message) {
        onMessageReceived(topic, message);
    }

    /**
     * Callback for when the client receives a message from the server.
     *
     * @param topic MQTT topic.
     * @param message The message data.
     */
    private void onMessageReceived(String topic, MqttMessage message) {
        // PushMessage.from may yield null; a null result and an invalid message are handled the
        // same way, with a warning and no further work.
        PushMessage pm = PushMessage.from(message, topic);

        if (pm == null || pm.isInvalid()) {
            mSender.w("onMessageReceived() invalid push.");
            return;
        }

        mSender.v("onMessageReceived() message id=" + pm.id);

        if (DebugConfig.DEBUG) {
            String log = "message received " + pm.id + " to " + pm.target.packageName;
            Logger.fd(TAG, log);
        }

        // The duplicate check records the id as a side effect, so a message later dropped for
        // quiet hours still counts as seen, and a resend of it is ignored as a duplicate.
        if (isDuplicateMessage(pm)) {
            mSender.d("onMessageReceived() duplicate id=" + pm.id + ", ignore message");
            return;
        }

        if (isNoDisturbingPeriod(pm.target.packageName)) {
            mSender.d("onMessageReceived() in no disturbing period, ignore message");
            return;
        }

        // Record and report feedback for this message.
        checkMessageFeedback(pm);

        // Feedback has already been saved and reported by this point for every type, including
        // control messages and unknown types.
        handleMessageReceived(pm);
    }

    private void handleMessageReceived(PushMessage pm) {
        mSender.v("handleMessageReceived() type=" + pm.type);

        // Control messages are accepted and reported but have no action here; debug messages are
        // shown only when DebugConfig.DEBUG is set.
        switch (pm.typeId) {
            case PushMessage.TYPE_ID_MESSAGE:
                broadcastMessageToApp(pm);
                break;
            case PushMessage.TYPE_ID_NOTIFICATION:
                showMessageNotification(pm);
                break;
            case PushMessage.TYPE_ID_CONTROL:
                break;
            case PushMessage.TYPE_ID_DEBUG:
                if (DebugConfig.DEBUG) {
                    showDebugNotification(pm);
                }
                break;
            default:
                mSender.w("handleMessageReceived() unknown type");
                break;
        }
    }

    private void showMessageNotification(PushMessage message) {
        mSender.v("showMessageNotification() id=" + message.id);

        MessageNotification notification = message.notification;
        // A null intent comes from an unknown handler id or from a package with no launch intent;
        // in that case nothing is shown and no report is sent.
        Intent clickIntent = getClickIntent(message);
        if (clickIntent == null) {
            mSender.w("showMessageNotification() can't create intent");
            return;
        }

        // The receiving activity gets the raw JSON, the topic and the service status bundle, the
        // same payload a plain message broadcast carries plus the status.
        clickIntent.putExtra("extra_message", message.rawJson);
        clickIntent.putExtra("mqtt_topic", message.topic);
        clickIntent.putExtras(mService.createStatusBundle(false));

        // FLAG_INCLUDE_STOPPED_PACKAGES exists from API 12, so older devices skip it.
        if (Build.VERSION.SDK_INT >= 12) {
            clickIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }

        if (DebugConfig.DEBUG) {
            String debug = "show message(" + message.id + ") notification for " + message.target.packageName;
            mSender.d(debug);
        }

        showNotification(notification, clickIntent);

        // The report is sent only after notify has been called, so a message whose click intent
        // failed is never reported here.
        BackgroundService.messageReport(mService, message.id, mService.createStatusBundle(false));
    }

    private void showNotification(MessageNotification no, Intent intent) {
        String title = no.title;
        String text = no.text;
        // TextUtils.isEmpty treats null and "" alike, so a missing ticker falls back to the body
        // text.
        String ticker = TextUtils.isEmpty(no.ticker) ? no.text : no.ticker;

        // The request code is the counter before its decrement, so every notification gets a
        // distinct request code; with FLAG_UPDATE_CURRENT this keeps one notification's extras
        // from overwriting another's.
        PendingIntent pi = PendingIntent.getActivity(mService, mNotificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager nm = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mService);
        builder.setSmallIcon(getNotificationIcon(no))
               .setAutoCancel(true)
               .setContentTitle(title)
               .setContentText(text)
               .setTicker(ticker);

        builder.setContentIntent(pi);

        // BigTextStyle shows the full text when the notification is expanded.
        Notification notification = new NotificationCompat.BigTextStyle(builder).bigText(text).build();
        // Decrementing first means the id used by notify differs from the request code used above
        // by exactly one.
        int sameNotificationId = --mNotificationId;
        mSender.v("showNotification() nid=" + sameNotificationId + " title=" + title);
        nm.notify(sameNotificationId, notification);
    }

    private Intent getClickIntent(PushMessage message) {
        Intent intent = null;

        String targetPackage = message.target.packageName;
        MessageNotification no = message.notification;

        // Launcher handler: the app's launch intent, which can be null. URI default handler:
        // ACTION_VIEW on the URI, limited to the target package. Custom activity handler: an
        // explicit class in the target package. Custom action handler: the given action on the
        // URI, limited to the target package. Any other id yields null.
        switch (message.handlerId) {
            case PushMessage.HANDLER_NOTIFICATION_OPEN_LAUNCHER_ACTIVITY:
                PackageManager pm = mService.getPackageManager();
                intent = pm.getLaunchIntentForPackage(targetPackage);
                break;
            case PushMessage.HANDLER_NOTIFICATION_OPEN_URI_DEFAULT_ACTION:
                intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(no.uri));
                intent.setPackage(targetPackage);
                break;
            case PushMessage.HANDLER_NOTIFICATION_OPEN_CUSTOM_ACTIVITY:
                intent = new Intent().setClassName(targetPackage, no.activity);
                break;
            case PushMessage.HANDLER_NOTIFICATION_OPEN_URI_CUSTOM_ACTION:
                intent = new Intent(no.action).setData(Uri.parse(no.uri));
                intent.setPackage(targetPackage);
                break;
            default:
                break;
        }

        return intent;
    }

    /**
     * Tries the drawable named in the notification, then "stat_notify_push", then "ic_launcher",
     * and finally the system error icon; a result of 0 from getDrawableId is treated as not found
     * at each step.
     */
    private int getNotificationIcon(MessageNotification no) {
        int icon = 0;

        if (!TextUtils.isEmpty(no.icon)) {
            icon = ArteryUtils.getDrawableId(mService, no.icon);
        }

        if (icon == 0) {
            icon = ArteryUtils.getDrawableId(mService, "stat_notify_push");
        }

        if (icon == 0) {
            icon = ArteryUtils.getDrawableId(mService, "ic_launcher");
        }

        if (icon == 0) {
            icon = android.R.drawable.stat_notify_error;
        }

        return icon;
    }

    private void broadcastMessageToApp(PushMessage message) {
        mSender.d("broadcastMessageToApp() [" + message.rawJson + "]");

        String targetPackage = message.target.packageName;
        String targetClass = message.target.className;
        // Only in debug builds, a missing target app is removed from Settings and the message is
        // redirected to a fixed test package; release builds send to the original target without
        // checking.
        if (DebugConfig.DEBUG) {
            boolean installed = PackageUtils.isAppInstalled(mService, targetPackage);
            if (!installed) {
                mSender.w("broadcastMessageToApp() target app not found: " + targetPackage);
                Settings.getInstance(mService).removeAppPackage(targetPackage);
                targetPackage = "com.talderex.arterytest";
            }
        }

        if (DebugConfig.DEBUG) {
            mSender.d("broadcast message to " + targetPackage);
        }

        Intent intent = new Intent("com.talderex.artery.action.MESSAGE_RECEIVE");
        intent.putExtra("extra_message", message.rawJson);
        intent.putExtra("mqtt_topic", message.topic);

        // The broadcast is explicit, aimed at the target package and class, and carries the raw
        // JSON and topic.
        mService.sendExplicitBroadcastToPackage(targetPackage, targetClass, intent);
    }

    /**
     * Saves a feedback item for this message and reports the feedback.
     * @param message Message received.
     */
    public void checkMessageFeedback(PushMessage message) {
        mSender.v("checkMessageFeedback() new id=" + message.id);
        Settings settings = Settings.getInstance(mService);

        settings.saveFeedbackItem(message);

        // The feedback item is saved locally first, then the report is handed to BackgroundService
        // with the current status bundle.
        BackgroundService.messageFeedback(mService, message.id, mService.createStatusBundle(false));
    }

    /**
     * Hours are compared in local time, HOUR_OF_DAY 0 to 23, end exclusive. Start 9, end 17 covers
     * 9 to 16. Start 22, end 7 wraps past midnight, so 23 and 3 are quiet but 12 is not. When
     * start equals end, no hour is ever quiet.
     */
    private boolean isNoDisturbingPeriod(String packageName) {
        Settings settings = Settings.getInstance(mService);
        boolean enabled = settings.isNoDisturbingEnabled(packageName);
        if (!enabled) {
            return false;
        }

        Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int start = settings.getNoDisturbingStart(packageName);
        int end = settings.getNoDisturbingEnd(packageName);

        if (start < end) {
            return (hour >= start && hour < end);
        } else if (start > end) {
            return (hour >= start || hour < end);
        } else {
            return false;
        }
    }

    /**
     * Checks the in-memory set first, then the last id stored in Settings, which outlives this
     * instance. For ids A, B, A, the second A is caught by the set. A new processor receiving B
     * again is caught by the stored id, but receiving A again is not.
     */
    private boolean isDuplicateMessage(PushMessage message) {
        if (mMessageIds.contains(message.id)) {
            return true;
        } else {
            mMessageIds.add(message.id);
        }

        Settings settings = Settings.getInstance(mService);

        String lastMessageId = settings.getLastPushMessageId();
        if (message.id.equals(lastMessageId)) {
            return true;
        } else {
            settings.saveLastPushMessageId(message.id);
            return false;
        }
    }

    /**
     * Text comes from the message payload if present, else from the notification's title and text,
     * else from the creation time and extras.
     */
    private void showDebugNotification(PushMessage pm) {
        String title;
        String text;
        if (pm.message != null) {
            title = pm.message.payload;
            text = pm.message.payload;
        } else if (pm.notification != null) {
            title = pm.notification.title;
            text = pm.notification.text;
        } else {
            title = pm.createdAt;
            text = pm.extras;
        }

        showDebugNotification(title, text);
    }

    private void showDebugNotification(CharSequence shortText, CharSequence longText) {
        NotificationManager nm = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mService);
        builder.setSmallIcon(R.drawable.artery_stat_notify_icon)
               .setAutoCancel(true)
               .setContentTitle(mService.getString(R.string.artery_debug_notification_title))
               .setContentText(shortText)
               .setTicker(shortText);

        // The empty intent with request code 0 and no flags yields an equal PendingIntent for
        // every debug notification.
        Intent intent = new Intent();
        PendingIntent pendingIntent = PendingIntent.getActivity(mService,
                0,
                intent,
                0);
        builder.setContentIntent(pendingIntent);

        Notification notification;
        // Before API 16 the notification is built without the expanded text style.
        if (Build.VERSION.SDK_INT < 16) {
            notification = builder.build();
        } else {
            notification = new NotificationCompat.BigTextStyle(builder).bigText(longText).build();
        }

        // Shares the same counter as message notifications, so the two kinds never reuse an id.
        nm.notify(--mNotificationId, notification);
    }

}
