/*
 * Holds the notification part of a push message: display text, icons, sound and what a click
 * should do. Gson fills it from JSON. It passes between components as a Parcelable, and
 * writeToParcel and the Parcel constructor write and read the same eleven strings in the same
 * order.
 */
package com.talderex.push.model;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;

public class MessageNotification extends BaseModel {

    public String title;
    public String ticker;
    public String text;
    public String icon;
    /**
     * Mapped to and from the JSON key large_icon rather than the field name.
     */
    @SerializedName("large_icon")
    public String largeIcon;
    public String sound;
    /**
     * PushMessage.from checks this value: open_app then looks at activity, while open_uri requires
     * uri and optionally uses action.
     */
    public String click; // open_app | open_uri
    public String activity;
    public String uri;
    public String action;
    public String body;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the wire format and must match the read order in the Parcel
        // constructor, or values shift into the wrong fields when unparcelled.
        dest.writeString(title);
        dest.writeString(ticker);
        dest.writeString(text);
        dest.writeString(icon);
        dest.writeString(largeIcon);
        dest.writeString(sound);
        dest.writeString(click);
        dest.writeString(activity);
        dest.writeString(uri);
        dest.writeString(action);
        dest.writeString(body);
    }

    public MessageNotification() {
    }

    /**
     * Reads the strings in exactly the order writeToParcel wrote them; null strings round-trip as
     * null.
     */
    public MessageNotification(Parcel in) {
        title = in.readString();
        ticker = in.readString();
        text = in.readString();
        icon = in.readString();
        largeIcon = in.readString();
        sound = in.readString();
        click = in.readString();
        activity = in.readString();
        uri = in.readString();
        action = in.readString();
        body = in.readString();
    }

    /**
     * Android uses this to rebuild instances from a Parcel, including when PushMessage calls
     * readParcelable for its notification.
     */
    public static final Creator<MessageNotification> CREATOR = new Creator<MessageNotification>() {

        @Override
        public MessageNotification createFromParcel(Parcel source) {
            return new MessageNotification(source);
        }

        @Override
        public MessageNotification[] newArray(int size) {
            return new MessageNotification[size];
        }
    };

    @Override
    public String toString() {
        return "MessageNotification{"
                + "action='" + action + '\''
                + ", title='" + title + '\''
                + ", ticker='" + ticker + '\''
                + ", text='" + text + '\''
                + ", icon='" + icon + '\''
                + ", largeIcon='" + largeIcon + '\''
                + ", sound='" + sound + '\''
                + ", click='" + click + '\''
                + ", activity='" + activity + '\''
                + ", uri='" + uri + '\''
                + ", body='" + body + '\''
                + '}';
    }
}
