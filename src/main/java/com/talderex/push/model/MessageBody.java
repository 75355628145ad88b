/*
 * Holds a message's id and payload and moves them through an Android Parcel. writeToParcel writes
 * the two strings and the Parcel constructor reads them back, so both must keep the same order.
 */
package com.talderex.push.model;

import android.os.Parcel;

public class MessageBody extends BaseModel {

    public String id;
    public String payload;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(payload);
    }

    public MessageBody() {
    }

    /**
     * Reads id then payload, the order writeToParcel writes them. Reordering one side without the
     * other swaps the two fields.
     */
    public MessageBody(Parcel in) {
        id = in.readString();
        payload = in.readString();
    }

    /**
     * Rebuilds instances from a Parcel through the Parcel constructor, and makes typed arrays of
     * them.
     */
    public static final Creator<MessageBody> CREATOR = new Creator<MessageBody>() {

        @Override
        public MessageBody createFromParcel(Parcel source) {
            return new MessageBody(source);
        }

        @Override
        public MessageBody[] newArray(int size) {
            return new MessageBody[size];
        }
    };

    @Override
    public String toString() {
        return "MessageBody{"
                + "id='" + id + '\''
                + ", payload='" + payload + '\''
                + '}';
    }
}
