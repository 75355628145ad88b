/*
 * Holds a conversation entry from JSON, with its id, target user, unread count, type and latest
 * Mail, and parcels it. The parcel carries the four plain values first, then target and lastMail
 * as nested parcelables, each restored with its own class's loader.
 */
package com.talderex.model.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JData;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MailThread extends JData implements Parcelable {
    public static final Parcelable.Creator<MailThread> CREATOR = new Parcelable.Creator<MailThread>() {
        public MailThread createFromParcel(Parcel in) {
            return new MailThread(in);
        }

        public MailThread[] newArray(int size) {
            return new MailThread[size];
        }
    };
    @Expose public String id;
    @Expose @SerializedName("target_id") public String targetId;
    @Expose public int unread_count;
    @Expose public String type;
    @Expose @SerializedName("last_mail") public Mail lastMail;
    @Expose public User target;

    /**
     * Reads in the order writeToParcel writes: id, unread_count, type, targetId, target, lastMail.
     * lastMail goes through Mail's parcel layout, so it comes back without its sender and receiver
     * objects.
     */
    public MailThread(Parcel in) {
        this.id = in.readString();
        this.unread_count = in.readInt();
        this.type = in.readString();
        this.targetId = in.readString();
        this.target = in.readParcelable(User.class.getClassLoader());
        this.lastMail = in.readParcelable(Mail.class.getClassLoader());
    }

    public MailThread() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeInt(this.unread_count);
        dest.writeString(this.type);
        dest.writeString(this.targetId);
        dest.writeParcelable(this.target, 0);
        dest.writeParcelable(this.lastMail, 0);
    }


    /**
     * Shows target or lastMail as null when absent, which writeParcelable allows.
     */
    @Override
    public String toString() {
        return "MailThread {" +
                "id='" + id + '\'' +
                "unread_count='" + unread_count + '\'' +
                "type='" + type + '\'' +
                "target_id='" + targetId + '\'' +
                "target='" + target + '\'' +
                "last_mail='" + lastMail + '\'' +
                '}';
    }
}
