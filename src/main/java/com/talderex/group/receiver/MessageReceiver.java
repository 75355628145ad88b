/*
 * Handles push messages for the app: the JSON payload's "type" string picks a resource id, the id
 * picks a handler, and each handler parses the payload with the application's Gson into an
 * ArteryNotificationMessage. A handler raises an alert through the notification controller only
 * when the message's targetUserId equals the current user's id as a string, so pushes addressed to
 * another account are dropped. Unknown types, missing fields and parse errors end in a logged
 * stack trace or a silent return.
 */
package com.talderex.group.receiver;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.talderex.group.GroupApplication;
import com.talderex.group.R;
import com.talderex.group.model.ArteryNotificationMessage;
import com.talderex.push.model.PushMessage;
import com.talderex.push.receiver.BaseMessageReceiver;

import natalya.log.NLog;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceiver extends BaseMessageReceiver {

    private String TAG = MessageReceiver.class.getName();

    /**
     * Wire values of the payload's "type" field; getMessageType reads the field with getString and
     * compares it with these as strings.
     */
    private final String NOTIFICATION_DOUMAIL = "10";
    private final String NOTIFICATION_TOPIC_QUOTE_COMMENT = "11";
    private final String NOTIFICATION_TOPIC_COMMENT = "12";
    private final String NOTIFICATION_PROMOTION = "13";
    private final String NOTIFICATION_GROUP_REQUESTER = "14";

    @Override
    protected void onMessageReceived(Context context, PushMessage pushMessage, Bundle extras) {
        // Both null checks guard the payload dereference below; a message with no payload is
        // ignored without logging.
        if (pushMessage == null) {
            return;
        }

        if (pushMessage.message == null || pushMessage.message.payload == null) {
            return;
        }
        NLog.d(TAG, "onMessageReceived() message=" + pushMessage);

        String payload = pushMessage.message.payload;
        dealReceivedMessage(payload);
    }

    @Override
    protected void onNewDeviceId(Context context, String deviceId, Bundle extras) {
        NLog.d(TAG, "onNewDeviceId() deviceId=" + deviceId);
    }

    private void dealReceivedMessage(String payLoad) {

        try {

            // Any exception from parsing or from a handler, including runtime exceptions thrown
            // inside a handler, stops here and is only logged.
            int messageId = getMessageType(payLoad);

            dispatchReceivedMessage(messageId, payLoad);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取push返回的自定义信息类型
     */
    private int getMessageType(String payLoad) {
        // Stays -1 when the type is empty, unrecognised, or the payload is not a JSON object with
        // a "type" key (getString throws JSONException); -1 matches no case in
        // dispatchReceivedMessage, so the message is dropped.
        int messageId = -1;
        try {
            JSONObject jo = new JSONObject(payLoad);

            String type = jo.getString("type");
            if (!TextUtils.isEmpty(type)) {
                if (NOTIFICATION_TOPIC_QUOTE_COMMENT.equals(type)) {
                    messageId = R.id.notification_topic_quote_comment;
                } else if (NOTIFICATION_TOPIC_COMMENT.equals(type)) {
                    messageId = R.id.notification_topic_comment;
                } else if (NOTIFICATION_DOUMAIL.equals(type)) {
                    messageId = R.id.notification_doumail;
                } else if (NOTIFICATION_GROUP_REQUESTER.equals(type)) {
                    messageId = R.id.notification_group_register;
                } else if (NOTIFICATION_PROMOTION.equals(type)) {
                    messageId = R.id.notification_promotion;
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return messageId;
    }

    /**
     * 分发收到信的消息
     */
    private void dispatchReceivedMessage(int messageId, String payLoad) {

        if (TextUtils.isEmpty(payLoad)) {
            return;
        }

        // Each resource id maps to one handler; the two comment handlers and the group handler
        // raise an unread-notifications alert, while doumail and promotion use their own alert
        // methods.
        switch (messageId) {
        case R.id.notification_doumail:
            handleDoumailNotification(payLoad);
            break;
        case R.id.notification_group_register:
            handleGroupRegisterNotification(payLoad);
            break;
        case R.id.notification_promotion:
            handlePromotionNotification(payLoad);
            break;
        case R.id.notification_topic_comment:
            handleTopicCommentNotification(payLoad);
            break;
        case R.id.notification_topic_quote_comment:
            handleTopicQuoteCommentNotification(payLoad);
            break;
        }
    }

    private void handleTopicCommentNotification(String payLoad) {

        ArteryNotificationMessage topicCommentNotification = GroupApplication.getGroupApplication().getApi()
                .getGson().fromJson(payLoad, ArteryNotificationMessage.class);

        // The current user id is converted with String.valueOf before comparing, so a target of
        // "42" matches a current id of 42; an empty or missing target skips the alert.
        if (topicCommentNotification != null && !TextUtils.isEmpty(topicCommentNotification.targetUserId)) {
            if (topicCommentNotification.targetUserId.equals(String.valueOf(GroupApplication.getGroupApplication()
                    .getAccountController().getCurrentUserId()))) {
                GroupApplication.getGroupApplication().getNotificationController()
                        .addUnreadNotificationsAlert(topicCommentNotification.message);
            }
        }

    }

    private void handleTopicQuoteCommentNotification(String payLoad) {
        ArteryNotificationMessage topicQuoteCommentNotification = GroupApplication.getGroupApplication().getApi()
                .getGson().fromJson(payLoad, ArteryNotificationMessage.class);
        if (topicQuoteCommentNotification != null && !TextUtils.isEmpty(topicQuoteCommentNotification.targetUserId)) {
            if (topicQuoteCommentNotification.targetUserId.equals(String.valueOf(GroupApplication
                    .getGroupApplication().getAccountController().getCurrentUserId()))) {
                GroupApplication.getGroupApplication().getNotificationController()
                        .addUnreadNotificationsAlert(topicQuoteCommentNotification.message);
            }
        }
    }

    private void handleGroupRegisterNotification(String payLoad) {
        ArteryNotificationMessage groupRegisterNotification = GroupApplication.getGroupApplication().getApi().getGson()
                .fromJson(payLoad, ArteryNotificationMessage.class);
        if (groupRegisterNotification != null && !TextUtils.isEmpty(groupRegisterNotification.targetUserId)) {
            if (groupRegisterNotification.targetUserId.equals(String.valueOf(GroupApplication.getGroupApplication()
                    .getAccountController().getCurrentUserId()))) {
                GroupApplication.getGroupApplication().getNotificationController()
                        .addUnreadNotificationsAlert(groupRegisterNotification.message);
            }

        }
    }

    /**
     * Same user check as the comment handlers, but the message goes to the doumail alert instead
     * of the notification alert.
     */
    private void handleDoumailNotification(String payLoad) {
        ArteryNotificationMessage notification = GroupApplication.getGroupApplication().getApi().getGson()
                .fromJson(payLoad, ArteryNotificationMessage.class);
        if (notification != null) {
            if (!TextUtils.isEmpty(notification.targetUserId)) {
                if (notification.targetUserId.equals(String.valueOf(GroupApplication.getGroupApplication()
                        .getAccountController().getCurrentUserId()))) {
                    GroupApplication.getGroupApplication().getNotificationController()
                            .addUnreadDoumailsAlert(notification.message);
                }
            }

        }
    }

    private void handlePromotionNotification(String payLoad) {
        ArteryNotificationMessage promotionNotification = GroupApplication.getGroupApplication().getApi().getGson()
                .fromJson(payLoad, ArteryNotificationMessage.class);
        // The topic id comes from a second JSON document held as a string in the extra field; if
        // that string lacks topic_id or is not valid JSON, topicId stays null and the emptiness
        // check below skips the alert.
        String topicId = null;
        try {
            topicId = new JSONObject(promotionNotification.extra).getString("topic_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (promotionNotification != null) {
            // Both a target user and a topic id are required, since addPromotionAlert receives the
            // topic id along with the message text.
            if (!TextUtils.isEmpty(promotionNotification.targetUserId) && !TextUtils.isEmpty(topicId)) {
                if (promotionNotification.targetUserId.equals(String.valueOf(GroupApplication.getGroupApplication()
                        .getAccountController().getCurrentUserId()))) {
                    GroupApplication.getGroupApplication().getNotificationController()
                            .addPromotionAlert(promotionNotification.message, topicId);
                }
            }
        }

    }

}
