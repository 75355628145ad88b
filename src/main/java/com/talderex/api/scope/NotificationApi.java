/*
 * Marks notifications as read and fetches them through a shared Api. Ids are sent as one
 * underscore-joined string per category: plain notifications in notification_ids and reply
 * notifications in reply_notify_ids. One read overload takes raw id arrays; the other splits a
 * fetched Notifications list by each item's cate. An empty scope is left out rather than sent.
 */
package com.talderex.api.scope;

import android.text.TextUtils;

import com.talderex.api.Api;
import com.talderex.api.ApiError;
import com.talderex.api.http.RequestParams;
import com.talderex.model.sns.Notification;
import com.talderex.model.sns.Notifications;

import java.io.IOException;

/**
 * 通知接口
 */
public class NotificationApi {

    private static final String TAG = "Api";
    public final Api api;

    public NotificationApi(Api api) {
        this.api = api;
    }

    /**
     * Joins with "_" between items only. For example, ["4","9","12"] gives "4_9_12" and a one-item
     * array gives just that item. Callers skip it for null or empty arrays.
     */
    private String join(String[] list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.length; i++) {
            sb.append(list[i]);
            if (i < list.length - 1) {
                sb.append("_");
            }
        }
        return sb.toString();
    }

    /**
     * 标记通知为已读
     *
     * @param notification_ids 提醒id列表	    不同的id用“_”分割
     * @param reply_notify_ids 回复提醒id列表	不同的id用“_”分割
     * @throws ApiError
     * @throws IOException
     */
    public void readNotifications(String[] notification_ids, String[] reply_notify_ids) throws ApiError, IOException {
        RequestParams params = new RequestParams();
        // A category is omitted entirely when its array is null or empty, so calling with both
        // null posts no id fields.
        if (notification_ids != null && notification_ids.length > 0) {
            params.put("notification_ids", this.join(notification_ids));
        }

        if (reply_notify_ids != null && reply_notify_ids.length > 0) {
            params.put("reply_notify_ids", this.join(reply_notify_ids));
        }
        api.post(api.url("/v2/notifications/read"), params);
    }

    /**
     * Delegates with a null scope, which TextUtils.isEmpty treats as absent.
     */
    public void readNotifications(Notifications list) throws ApiError, IOException {
        readNotifications(list, null);
    }

    /**
     * Items whose cate equals "notification" go to notification_ids; every other cate counts as a
     * reply notification. For example, two notifications with ids 5 and 7 produce "5_7_", which is
     * trimmed to "5_7".
     */
    public void readNotifications(Notifications list, String scope) throws ApiError, IOException {
        RequestParams params = new RequestParams();
        if (!TextUtils.isEmpty(scope)) {
            params.put("scope", scope);
        }

        StringBuilder notifications = new StringBuilder();
        StringBuilder replyNotifications = new StringBuilder();
        // Iterates up to list.num, not the size of list.notifications, so num must not exceed that
        // list's length. Each item's cate must be non-null for equals.
        for (int i = 0; i < list.num; i++) {
            Notification noti = list.notifications.get(i);
            if (noti.cate.equals("notification")) {
                notifications.append(noti.id).append("_");
            } else {
                replyNotifications.append(noti.id).append("_");
            }
        }
        String notificationIds = notifications.toString();
        String replyNotificationIds = replyNotifications.toString();
        // Each builder ends with a "_" after every id, so the last one is cut off. A category with
        // no items stays empty and is not sent.
        if (notificationIds != null && notificationIds.length() > 0) {
            if (notificationIds.endsWith("_")) {
                notificationIds = notificationIds.substring(0, notificationIds.length() - 1);
            }
            params.put("notification_ids", notificationIds);
        }
        if (replyNotificationIds != null && replyNotificationIds.length() > 0) {
            if (replyNotificationIds.endsWith("_")) {
                replyNotificationIds = replyNotificationIds.substring(0, replyNotificationIds.length() - 1);
            }
            params.put("reply_notify_ids", replyNotificationIds);
        }
        // Posts to /v2/notification/read, while the array overload posts to
        // /v2/notifications/read.
        api.post(api.url("/v2/notification/read"), params);
    }

    /**
     * 获取我的通知列表@我的回复提醒（登录用户）
     *
     * @throws ApiError
     * @throws IOException
     */
    public Notifications getNotifications() throws ApiError, IOException {
        // Sends no params and requests /v2/notification. The scoped overload requests
        // /v2/notifications.
        String url = api.url("/v2/notification");
        String result = api.get(url);
        return api.getGson().fromJson(result, Notifications.class);
    }

    /**
     * 获取我的一部分通知列表@我的回复提醒（登录用户）
     *
     * @param scope 需要获得的通知类型
     * @throws ApiError
     * @throws IOException
     */
    public Notifications getNotifications(String scope) throws ApiError, IOException {
        RequestParams params = new RequestParams();

        // A null or empty scope adds nothing, so the request then carries no params.
        if (!TextUtils.isEmpty(scope)) {
            params.put("scope", scope);
        }
        String url = api.url("/v2/notifications");
        String result = api.get(url, params);
        return api.getGson().fromJson(result, Notifications.class);
    }
}
