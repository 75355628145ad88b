/*
 * Holds a notification message with its type, text, target user and extra string, filled from JSON
 * by Gson. target_user_id is mapped to targetUserId. writeToParcel writes the superclass part and
 * then all four strings as one array. The Parcel constructor reads them back in the same order, so
 * the two must change together.
 */
package com.talderex.group.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JData;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ArteryNotificationMessage extends JData implements Parcelable {
    public static final Parcelable.Creator<ArteryNotificationMessage> CREATOR = new Parcelable.Creator<ArteryNotificationMessage>() {
        @Override
        public ArteryNotificationMessage createFromParcel(Parcel in) {
            return new ArteryNotificationMessage(in);
        }

        @Override
        public ArteryNotificationMessage[] newArray(int size) {
            return new ArteryNotificationMessage[size];
        }
    };

    @Expose
    public String type;

    @Expose
    public String message;

    @SerializedName("target_user_id")
    @Expose
    public String targetUserId;

    @Expose
    public String extra;

    public ArteryNotificationMessage() {
    }

    public ArteryNotificationMessage(Parcel in) {
        super(in);

        // The array length must match the four strings written, and indexes 0 to 3 follow
        // writeToParcel's order: type, message, targetUserId, extra.
        String[] tmps = new String[4];
        in.readStringArray(tmps);

        this.type = tmps[0];
        this.message = tmps[1];
        this.targetUserId = tmps[2];
        this.extra = tmps[3];
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);

        out.writeStringArray(new String[]{
                this.type, this.message, this.targetUserId, this.extra
        });
    }

    @Override
    public String toString() {
        // Formats all four fields for logging; a null field is printed as the text null.
        return String.format("{'type':'%s', 'message':'%s', 'targetUserId':'%s', 'extra':'%s'}", type, message, targetUserId, extra);
    }

}
