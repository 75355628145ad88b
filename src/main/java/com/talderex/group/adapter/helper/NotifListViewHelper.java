package com.talderex.group.adapter.helper;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.talderex.api.ApiError;
import com.talderex.group.GroupApplication;
import com.talderex.group.app.GroupTopicsActivity;
import com.talderex.group.app.TopicCommentActivity;
import com.talderex.group.model.GroupDB;
import com.talderex.group.model.NativeNotification;
import com.talderex.group.model.Notification;
import com.talderex.group.model.Notifications;
import com.talderex.group.utils.ApiUtils;
import com.talderex.group.utils.TimeUtils;
import com.talderex.group.utils.UIUtils;
import com.talderex.group.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Builds the notification list from the unread and read feeds, merging "b" entries that share a
 * topic into one row.
 */
public class NotifListViewHelper extends AbstractRefreshListViewHelper<NativeNotification> {

    private final String TAG = "NotifListViewHelper";

    private GroupDB db;

    /**
     * dataType is accepted but not stored or used.
     */
    public NotifListViewHelper(Activity activity, int dataType) {
        super(activity);
        db = GroupApplication.getGroupApplication().getDB();
    }

    @Override
    public List<NativeNotification> getInitData(int initPageSize) throws ApiError,
            IOException {
        // The list starts empty and is filled only by a refresh.
        return new ArrayList<NativeNotification>();
    }


    @Override
    public List<NativeNotification> getRefreshData(int page, int pageSize) throws ApiError,
            IOException {
        // Both feeds are fetched on every refresh, and the unread total is pushed to the
        // notification controller before the lists are merged.
        Notifications unreadNotifications = ApiUtils.getUnreadNotifications();
        Notifications readedNotifications = ApiUtils.getReadedNotifications();
        GroupApplication.getGroupApplication().getNotificationController()
                .updateUnreadNotificationsCount(unreadNotifications.total);
        List<NativeNotification> allNotification = getAllNotificationsList(unreadNotifications,
                readedNotifications);

        return allNotification;
    }

    @Override
    public HelperViews getHelperViews() {
        HelperViews helperViews = new HelperViews();
        helperViews.listEmptyView = getListEmptyView();
        return helperViews;
    }

    @Override
    public void onItemClickHandler(AdapterView<?> parent, View view, int position, long id,
            NativeNotification notification) {
        if ("G".equals(notification.notification.kind)) {
            Intent intent = new Intent(activity, GroupTopicsActivity.class);
            intent.putExtra("group_id", notification.notification.group.id);
            Utils.startActivityAnmiFromLeft(activity, intent);
        } else if ("C".equals(notification.notification.kind)) {
            UIUtils.startFollowerListActivity(activity);
        } else {
            Intent intent = new Intent(activity, TopicCommentActivity.class);
            if (notification.notification.kind.equals("4")) {
                intent.putExtra("notif_start", notification.notification.start);
                intent.putExtra("ref_comment_id", notification.notification.comment.id);
            } else if ("b".equals(notification.notification.kind)) {
                intent.putExtra("notif_start", 0);
                intent.putExtra("ref_comment_id", "");
            }
            intent.putExtra("topic_item", notification.notification.topic);
            Utils.startActivityAnmiFromLeft(activity, intent);
        }

    }

    /**
     * Read entries are merged first, then unread ones. That way an unread "b" entry marks an
     * existing row as new (isNew = 1), but a read entry never clears the flag. Only "b" entries
     * are deduplicated by topic id; other kinds are always appended. The scan is O(n*m) over the
     * growing result list.
     */
    @SuppressWarnings("deprecation")
    private List<NativeNotification> getAllNotificationsList(Notifications unRead,
            Notifications readed) {
        List<NativeNotification> rsList = new ArrayList<NativeNotification>();
        int i;
        int j;
        int flag;
        for (i = 0; i < readed.notifications.size(); i++) {
            Notification curNoti = readed.notifications.get(i);
            flag = 0;
            Date readedUpdated = TimeUtils.revertStringToDate(curNoti.time);
            for (j = 0; j < rsList.size(); j++) {
                Notification inNoti = rsList.get(j).notification;
                // The check on inNoti.topic guards the existing row only; curNoti.topic is
                // dereferenced whenever curNoti.kind is "b".
                if (curNoti.kind.equals("b") && inNoti.topic != null
                        && curNoti.topic.id.equals(inNoti.topic.id) && inNoti.kind.equals("b")) {
                    // The row's time here still equals inNoti.time, because read rows are created
                    // with their own notification's time.
                    Date update = TimeUtils.revertStringToDate(inNoti.time);
                    // The row keeps the latest time of every merged entry. For example, rows at
                    // 10:00 and 12:00 for the same topic collapse to one row timed 12:00.
                    if (readedUpdated.after(update)) {
                        rsList.get(j).time = curNoti.time;
                    }
                    flag = 1;
                    break;
                }
            }
            if (flag == 0) {
                rsList.add(new NativeNotification(curNoti, 0, curNoti.time));
            }
        }

        for (i = 0; i < unRead.notifications.size(); i++) {
            flag = 0;
            Notification curNoti = unRead.notifications.get(i);
            Date unreadUpdated = TimeUtils.revertStringToDate(curNoti.time);
            for (j = 0; j < rsList.size(); j++) {
                Notification inNoti = rsList.get(j).notification;
                if (curNoti.kind.equals("b") && inNoti.topic != null
                        && curNoti.topic.id.equals(inNoti.topic.id) && inNoti.kind.equals("b")) {
                    // This reads the row's possibly updated time, not the original notification
                    // time, so the latest time across both feeds wins.
                    Date update = TimeUtils.revertStringToDate(rsList.get(j).time);
                    if (unreadUpdated.after(update)) {
                        rsList.get(j).time = curNoti.time;
                    }
                    rsList.get(j).isNew = 1;
                    flag = 1;
                    break;
                }
            }
            if (flag == 0) {
                rsList.add(new NativeNotification(curNoti, 1, curNoti.time));
            }
        }

        // Newest first. Rows with equal times keep their merge order, because Collections.sort is
        // stable.
        Collections.sort(rsList, getNotificationComparator());
        return rsList;
    }

    /**
     * A null notification or empty time falls back to the current moment, which sorts it as the
     * newest.
     */
    private Date getNotificationTime(NativeNotification notification) {
        Date time = new Date();
        if (notification != null && !TextUtils.isEmpty(notification.time)) {
            time = TimeUtils.revertStringToDate(notification.time);
        }
        return time;
    }

    private Comparator<NativeNotification> getNotificationComparator() {
        Comparator<NativeNotification> notificationComparator = new Comparator<NativeNotification>() {
            @Override
            public int compare(NativeNotification notification, NativeNotification notification2) {
                Date time1 = getNotificationTime(notification);
                Date time2 = getNotificationTime(notification2);
                if (time1.equals(time2)) {
                    return 0;
                } else if (time1.after(time2)) {
                    return -1;
                } else {
                    return 1;
                }
            }
        };
        return notificationComparator;
    }

}
