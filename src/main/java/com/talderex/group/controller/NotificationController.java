package com.talderex.group.controller;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.talderex.group.GroupApplication;
import com.talderex.group.R;
import com.talderex.group.app.MailsListActivity;
import com.talderex.group.app.NotificationListActivity;
import com.talderex.group.app.TopicCommentActivity;
import com.talderex.group.model.Notifications;
import com.talderex.group.utils.ApiUtils;
import com.talderex.group.utils.BroadcastUtils;
import com.talderex.group.utils.LogUtils;
import com.talderex.group.utils.PreferenceUtils;

/**
 * Keeps the current user's unread mail and notification counts (stored per user), tells the
 * screens about changes through the sync broadcasts, and raises the status-bar notifications for
 * push messages (mail, topic comments and quotes, group requests, promotions).
 */
public class NotificationController {

    private static final boolean DEBUG = GroupApplication.isDebug();
    private static final String TAG = NotificationController.class.getSimpleName();

    /**
     * The unread count of this mail type is the one the mail screens show.
     */
    private static final int MAIL_TYPE = 2;

    private static final int NOTIFY_ID_DOUMAIL = 1;
    private static final int NOTIFY_ID_NOTIFICATION = 2;
    private static final int NOTIFY_ID_PROMOTION = 3;

    private final Context mContext;

    public NotificationController(Context context) {
        mContext = context;
    }

    /**
     * Fetches both unread counts from the server in the background, stores them and asks the
     * screens to refresh their count views.
     */
    public void initStatus() {
        TaskController.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                try {
                    int mails = GroupApplication.getMailThreadApi().getMailsUnread(MAIL_TYPE);
                    updateUnreadMailsCount(mails);
                } catch (Exception e) {
                    if (DEBUG) LogUtils.e(TAG, "initStatus() mails ex=" + e);
                }
                try {
                    Notifications notifications = ApiUtils.getUnreadNotifications();
                    if (notifications != null) {
                        updateUnreadNotificationsCount(notifications.total);
                    }
                } catch (Exception e) {
                    if (DEBUG) LogUtils.e(TAG, "initStatus() notifications ex=" + e);
                }
                buildRefreshCountSyncBroadcast();
            }
        }, this);
    }

    /**
     * Removes the status-bar reminders this controller raised; the app is in front, so the
     * counts in the menu take over.
     */
    public void clearRemind() {
        NotificationManager nm = getNotificationManager();
        nm.cancel(NOTIFY_ID_DOUMAIL);
        nm.cancel(NOTIFY_ID_NOTIFICATION);
        nm.cancel(NOTIFY_ID_PROMOTION);
    }

    public int getUnreadMailsCount() {
        return PreferenceUtils.getUnreadMailNumber(mContext);
    }

    public void updateUnreadMailsCount(int count) {
        PreferenceUtils.saveUnreadMailNumber(mContext, count);
    }

    public int getUnReadNotificationsCount() {
        return PreferenceUtils.getUnreadNotificationNumber(mContext);
    }

    public void updateUnreadNotificationsCount(int count) {
        PreferenceUtils.saveUnreadNotificationNumber(mContext, count);
    }

    public void buildRefreshCountSyncBroadcast() {
        BroadcastUtils.sendRefreshCountSyncBroadcast(mContext);
    }

    public void buildNotifacationSyncBroadcast() {
        BroadcastUtils.sendNotificationSyncBroadcast(mContext);
    }

    public void buildDoumailSyncBroadcast() {
        BroadcastUtils.sendDoumailSyncBroadcast(mContext);
    }

    /**
     * A new notification (comment, quote or group request) for the current user: one more
     * unread, the screens are told, and a reminder opening the notification list is shown.
     */
    public void addUnreadNotificationsAlert(String message) {
        updateUnreadNotificationsCount(getUnReadNotificationsCount() + 1);
        buildNotifacationSyncBroadcast();
        Intent intent = new Intent(mContext, NotificationListActivity.class);
        intent.putExtra("promotion", true);
        notify(NOTIFY_ID_NOTIFICATION, message, intent);
    }

    /**
     * A new mail for the current user: one more unread mail, the screens are told, and a
     * reminder opening the mail list is shown.
     */
    public void addUnreadDoumailsAlert(String message) {
        updateUnreadMailsCount(getUnreadMailsCount() + 1);
        buildDoumailSyncBroadcast();
        Intent intent = new Intent(mContext, MailsListActivity.class);
        notify(NOTIFY_ID_DOUMAIL, message, intent);
    }

    /**
     * A promoted topic: the reminder opens the topic.
     */
    public void addPromotionAlert(String message, String topicId) {
        Intent intent = new Intent(mContext, TopicCommentActivity.class);
        intent.putExtra("topic_id", topicId);
        intent.putExtra("promotion", true);
        notify(NOTIFY_ID_PROMOTION, message, intent);
    }

    private void notify(int id, String message, Intent intent) {
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
        builder.setSmallIcon(R.drawable.launcher_icon)
                .setAutoCancel(true)
                .setContentTitle(mContext.getString(R.string.app_name))
                .setContentText(message)
                .setTicker(message)
                .setContentIntent(pendingIntent);
        getNotificationManager().notify(id, builder.build());
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
