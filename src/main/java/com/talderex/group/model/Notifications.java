/*
 * Carries a page of group notifications, filled by Gson through the exposed fields or passed
 * between components as a Parcelable. The parcel holds total, then the typed list, and the reading
 * constructor takes them back in that order. total is stored as received and not derived from the
 * list size; NotificationController stores it as the unread notification count.
 */
package com.talderex.group.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JData;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * The group notification list: the total count and the notifications of this reply.
 */
public class Notifications extends JData implements Parcelable {
    public static final Parcelable.Creator<Notifications> CREATOR = new Parcelable.Creator<Notifications>() {

        @Override
        public Notifications createFromParcel(Parcel source) {
            return new Notifications(source);
        }

        @Override
        public Notifications[] newArray(int size) {
            return new Notifications[size];
        }
    };

    @Expose
    public int total;

    @Expose
    public List<Notification> notifications;

    public Notifications() {}

    /**
     * Order is total, notifications; writeToParcel keeps the same order. notifications is never
     * null after unparcelling.
     */
    public Notifications(Parcel in) {
        this.total = in.readInt();
        // readTypedList fills a list it is given, so an empty one must exist before the read.
        this.notifications = new ArrayList<Notification>(0);
        in.readTypedList(this.notifications, Notification.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeInt(this.total);
        out.writeTypedList(this.notifications);
    }

    @Override
    public String toString() {
        return "Notifications{" + "total=" + total + ", notifications=" + notifications + "}";
    }
}
