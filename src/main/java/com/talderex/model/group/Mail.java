/*
 * Holds one message from JSON plus two integers, a send status and a message type, and parcels it.
 * The parcel carries the seven string fields followed by sendStatus and type. The sender and
 * receiver User objects are not part of the parcel, only their id strings.
 */
package com.talderex.model.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JData;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Mail extends JData implements Parcelable {

    public static final Parcelable.Creator<Mail> CREATOR = new Parcelable.Creator<Mail>() {
        public Mail createFromParcel(Parcel in) {
            return new Mail(in);
        }

        public Mail[] newArray(int size) {
            return new Mail[size];
        }
    };
    // 发送状态 分为发送正常，正在发送，发送失败
    public static final int SEND_STATUS_NORMAL = 0;
    public static final int SEND_STATUS_SENDING = 1;
    public static final int SEND_STATUS_SEND_FAILED = 2;
    // 消息类型 包括，站内信和系统消息
    public static final int USER_MESSAGE = 0;
    public static final int SYSTEM_MESSAGE = 1;
    @Expose
    public String status;
    @Expose
    public String id;
    @Expose
    public User receiver;
    @Expose
    public User sender;
    @Expose
    public String title;
    @Expose
    public String published;
    @Expose
    public String content;
    /**
     * sendStatus takes one of the SEND_STATUS_* values and type one of USER_MESSAGE or
     * SYSTEM_MESSAGE. Gson exposes both under their field names.
     */
    @Expose
    public int sendStatus;
    @Expose
    public int type;
    @Expose
    @SerializedName("sender_id")
    public String senderId;
    @Expose
    @SerializedName("receiver_id")
    public String receiverId;

    /**
     * Read order must mirror writeToParcel: status, id, senderId, receiverId, title, published,
     * content, then sendStatus and type.
     */
    public Mail(Parcel in) {
        this.status = in.readString();
        this.id = in.readString();
        this.senderId = in.readString();
        this.receiverId = in.readString();
        this.title = in.readString();
        this.published = in.readString();
        this.content = in.readString();
        this.sendStatus = in.readInt();
        this.type = in.readInt();
    }

    /**
     * Gson uses this no-arg constructor, so a JSON object without sendStatus or type keeps these
     * defaults, both 0.
     */
    public Mail() {
        this.sendStatus = SEND_STATUS_NORMAL;
        this.type = USER_MESSAGE;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.status);
        out.writeString(this.id);
        out.writeString(this.senderId);
        out.writeString(this.receiverId);
        out.writeString(this.title);
        out.writeString(this.published);
        out.writeString(this.content);
        out.writeInt(sendStatus);
        out.writeInt(type);
    }

    @Override
    public String toString() {
        return "Mail {" +
                "status='" + status + '\'' +
                ", id='" + id + '\'' +
                ", sender_id='" + senderId + '\'' +
                ", receiver_id='" + receiverId + '\'' +
                ", title='" + title + '\'' +
                ", published='" + published + '\'' +
                ", content='" + content +
                "', sendStatus='" + sendStatus +
                "', type='" + type + '\'' +
                '}';
    }
}
