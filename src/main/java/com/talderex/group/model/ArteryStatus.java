/*
 * Carries four on/off switches for push-notification kinds, each mapped from its JSON key by Gson,
 * and sends them through a Parcel. The switches travel as one boolean array after the superclass
 * part. Writer and reader index it 0 to 3 in the same order, so adding a switch means growing both
 * arrays and both index lists.
 */
package com.talderex.group.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JData;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ArteryStatus extends JData implements Parcelable {

    public static final Parcelable.Creator<ArteryStatus> CREATOR = new Parcelable.Creator<ArteryStatus>() {
        @Override
        public ArteryStatus createFromParcel(Parcel source) {
            return new ArteryStatus(source);
        }

        @Override
        public ArteryStatus[] newArray(int size) {
            return new ArteryStatus[size];
        }
    };

    @SerializedName("app_push_notification_doumail")
    @Expose
    public boolean notificationDoumail;

    @SerializedName("app_push_notification_topic_comment")
    @Expose
    public boolean notificationTopicComment;

    @SerializedName("app_push_notification_topic_quote_comment")
    @Expose
    public boolean notificationTopicQuoteComment;

    @SerializedName("app_push_notification_topic_like")
    @Expose
    public boolean notificationTopicLike;

    public ArteryStatus() {

    }

    /**
     * Indexes match writeToParcel: 0 is notificationDoumail, 1 topic comment, 2 quote comment, 3
     * topic like.
     */
    public ArteryStatus(Parcel in) {
        super(in);

        // The array is sized to exactly the four flags written, so readBooleanArray fills every
        // slot.
        boolean[] b = new boolean[4];
        in.readBooleanArray(b);

        this.notificationDoumail = b[0];
        this.notificationTopicComment = b[1];
        this.notificationTopicQuoteComment = b[2];
        this.notificationTopicLike = b[3];
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);

        out.writeBooleanArray(new boolean[]{
                this.notificationDoumail,
                this.notificationTopicComment,
                this.notificationTopicQuoteComment,
                this.notificationTopicLike
        });
    }

    @Override
    public String toString() {
        return String.format("" +
                        "{'notificationDoumail':'%s', 'notificationTopicComment':'%s', " +
                        "'notificationTopicQuoteComment':'%s', 'notificationTopicLike':'%s'}",
                notificationDoumail, notificationTopicComment, notificationTopicQuoteComment,
                notificationTopicLike);
    }

    /**
     * Returns false for null and otherwise compares only the four flags; superclass state is
     * ignored. Example: two objects with all four flags true compare equal.
     */
    public boolean equals(ArteryStatus arteryStatus) {

        return null != arteryStatus && arteryStatus.notificationTopicLike == this.notificationTopicLike
                && arteryStatus.notificationTopicQuoteComment == this.notificationTopicQuoteComment
                && arteryStatus.notificationTopicComment == this.notificationTopicComment
                && arteryStatus.notificationDoumail == this.notificationDoumail;
    }
}
