/*
 * Holds one notification item, filled from JSON by Gson: its id, kind, time, count string, int
 * start, and the related topic, group, comment and join result. Each field gets its own write
 * call. The Parcel constructor must therefore read the fields in exactly the order writeToParcel
 * writes them.
 */
package com.talderex.group.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JData;
import com.talderex.model.group.Group;
import com.talderex.model.group.Topic;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Notification extends JData implements Parcelable {
    public static final Creator<Notification> CREATOR = new Creator<Notification>() {
        @Override
        public Notification createFromParcel(Parcel parcel) {
            return new Notification(parcel);
        }

        @Override
        public Notification[] newArray(int i) {
            return new Notification[i];
        }
    };

    @Expose
    public String id;

    @Expose
    public String count;

    @Expose
    public String kind;

    @Expose
    public String time;

    @Expose
    public int start;

    @Expose
    public Topic topic;

    @Expose
    public Group group;

    @Expose
    @SerializedName("join_result")
    public String joinResult;

    @Expose
    public Comment comment;

    public Notification() {
    };

    /**
     * The order is id, topic, comment, group, start, kind, time, joinResult, count, mirroring
     * writeToParcel. Reading any value in another slot misaligns every field after it.
     */
    public Notification(Parcel in) {
        this.id = in.readString();
        // Each nested item is found through its own class loader, and a null written by
        // writeParcelable comes back as null.
        this.topic = in.readParcelable(Topic.class.getClassLoader());
        this.comment = in.readParcelable(Comment.class.getClassLoader());
        this.group = in.readParcelable(Group.class.getClassLoader());
        this.start = in.readInt();
        this.kind = in.readString();
        this.time = in.readString();
        this.joinResult = in.readString();
        this.count = in.readString();
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.id);
        parcel.writeParcelable(this.topic, i);
        parcel.writeParcelable(this.comment, i);
        parcel.writeParcelable(this.group, i);
        // start is the only int in the sequence, so it must stay in the same slot on both sides.
        parcel.writeInt(this.start);
        parcel.writeString(this.kind);
        parcel.writeString(this.time);
        parcel.writeString(this.joinResult);
        parcel.writeString(this.count);
    }

    @Override
    public String toString() {
        return "Notification{"
                + "id='" + id + '\''
                + ", topic=" + topic
                + ", comment=" + comment
                + ", group=" + group
                + ", start=" + start
                + ", kind=" + kind
                + ", time=" + time
                + ", join_result=" + joinResult
                + ", count=" + count + '}';
    }
}
