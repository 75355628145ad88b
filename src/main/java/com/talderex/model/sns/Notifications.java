/*
 * Parcelable bundle of a count and a list of notifications. It extends JData rather than JList, so
 * it has no paging fields, and JData's part adds no bytes. The parcel holds num followed by the
 * typed list.
 */
package com.talderex.model.sns;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JData;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * The notification list: num entries in notifications.
 */
public class Notifications extends JData implements Parcelable {

    /**
     * Stored exactly as given: the code never derives num from the list's size, so the two can
     * differ.
     */
    @Expose
    public int num;
    @Expose
    public List<Notification> notifications;

    public Notifications() {}

    /* parcel */

    public Notifications(Parcel source) {
        super(source);
        // num is read before the list because writeToParcel writes it first. Swapping the order
        // would misread both values.
        num = source.readInt();
        // A fresh list is created, so notifications is never null after unparceling.
        notifications = new ArrayList<Notification>();
        // Elements are rebuilt through Notification.CREATOR and must match what writeTypedList
        // wrote.
        source.readTypedList(notifications, Notification.CREATOR);
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(num);
        dest.writeTypedList(notifications);
    }

    public static final Creator<Notifications> CREATOR = new Creator<Notifications>() {

        @Override
        public Notifications createFromParcel(Parcel source) {
            return new Notifications(source);
        }

        @Override
        public Notifications[] newArray(int size) {
            return new Notifications[size];
        }

    };

    /* end parcel */

    @Override
    public String toString() {
        // No base-class text is added, since JData contributes no fields here.
        return "Notifications{num=" + num + ", notifications=" + notifications + "} ";
    }
}
