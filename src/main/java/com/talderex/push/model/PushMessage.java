/*
 * Parses incoming push JSON, from an MQTT payload or a raw string, and classifies it in one pass.
 * from checks the id, the target and then the type-specific fields in a fixed order. It records
 * the outcome in handlerId, where a negative value marks an invalid message and a positive one
 * names how it should be handled, and records the kind of message in typeId. These classification
 * fields and the receive metadata are transient, so Gson skips them. They are still parcelled, so
 * the result of from survives being passed between components.
 */
package com.talderex.push.model;

import android.os.Parcel;
import android.text.TextUtils;

import com.talderex.push.utils.ArteryUtils;
import com.google.gson.annotations.SerializedName;

import java.nio.charset.Charset;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public class PushMessage extends BaseModel {

    public static final String TYPE_MESSAGE = "message";
    public static final String TYPE_NOTIFICATION = "notification";
    public static final String TYPE_CONTROL = "control";
    public static final String TYPE_DEBUG = "debug";
    /**
     * Used to decode MQTT payload bytes into the JSON string before parsing.
     */
    public static final Charset CHARSET_UTF8 = Charset.forName("UTF-8");

    public static final String CLICK_OPEN_APP = "open_app";
    public static final String CLICK_OPEN_URI = "open_uri";

    /**
     * Positive handler codes describe how a valid message is handled, grouped by hundreds: 1xx for
     * message and notification, 2xx for control, 3xx for debug.
     */
    public static final int HANDLER_MESSAGE_PUSH_OK = 100;
    public static final int HANDLER_NOTIFICATION_OPEN_URI_DEFAULT_ACTION = 101;
    public static final int HANDLER_NOTIFICATION_OPEN_URI_CUSTOM_ACTION = 102;
    public static final int HANDLER_NOTIFICATION_OPEN_LAUNCHER_ACTIVITY = 103;
    public static final int HANDLER_NOTIFICATION_OPEN_CUSTOM_ACTIVITY = 104;
    public static final int HANDLER_CONTROL_PUSH_OK = 200;
    public static final int HANDLER_DEBUG_PUSH_OK = 300;

    /**
     * Codes below this boundary are errors, and isInvalid tests handlerId < 0; each one names the
     * first check that failed in from.
     */
    public static final int HANDLER_PUSH_BOUNDARY = 0;
    public static final int HANDLER_ERROR_NO_ID = -100;
    public static final int HANDLER_ERROR_NO_TARGET = -101;
    public static final int HANDLER_ERROR_INVALID_TARGET = -102;
    public static final int HANDLER_ERROR_NO_MESSAGE = -200;
    public static final int HANDLER_ERROR_MESSAGE_NO_PAYLOAD = -201;
    public static final int HANDLER_ERROR_NO_NOTIFICATION = -300;
    public static final int HANDLER_ERROR_NOTIFICATION_NO_TITLE = -301;
    public static final int HANDLER_ERROR_NOTIFICATION_NO_TEXT = -302;
    public static final int HANDLER_ERROR_NOTIFICATION_NO_CLICK = -311;
    public static final int HANDLER_ERROR_NOTIFICATION_INVALID_CLICK = -312; // click: not open_uri, not open_app
    public static final int HANDLER_ERROR_NOTIFICATION_NO_URI = -321; // click=open_uri, no uri
    public static final int HANDLER_ERROR_UNKNOWN_TYPE = -400;

    // typeId
    public static final int TYPE_ID_UNKNOWN = -1;
    /**
     * from leaves typeId at this int default when the message fails the id or target check,
     * because those checks run before the type is examined.
     */
    public static final int TYPE_ID_DEFAULT = 0;
    public static final int TYPE_ID_MESSAGE = 1;
    public static final int TYPE_ID_NOTIFICATION = 2;
    public static final int TYPE_ID_CONTROL = 3;
    public static final int TYPE_ID_DEBUG = 4;


    /**
     * Returns null when the MQTT message or its payload is null; otherwise decodes the bytes as
     * UTF-8 and delegates to the string overload with the same topic.
     */
    public static PushMessage from(MqttMessage mqttMessage, String topic) {
        PushMessage message = null;

        if (mqttMessage != null && mqttMessage.getPayload() != null) {
            byte[] bytes = mqttMessage.getPayload();
            String json = new String(bytes, CHARSET_UTF8);
            message = from(json, topic);
        }

        return message;
    }

    /**
     * Returns null for null or empty input, or when ArteryUtils.toObject yields null. Otherwise it
     * returns the parsed message with handlerId set, so invalid messages are returned too and
     * callers must check isInvalid.
     */
    public static PushMessage from(String rawJson, String topic) {
        PushMessage msg = null;

        if (!TextUtils.isEmpty(rawJson)) {
            msg = ArteryUtils.toObject(rawJson, PushMessage.class);

            if (msg != null) {
                // Only a null top-level id is replaced by the body's id; an empty-string id is
                // kept and then fails the id check below.
                if (msg.id == null && msg.message != null) {
                    msg.id = msg.message.id;
                }

                // Checks run in order and the first failure wins; for example, a message with
                // neither id nor target gets HANDLER_ERROR_NO_ID (-100), not NO_TARGET.
                if (TextUtils.isEmpty(msg.id)) {
                    msg.handlerId = HANDLER_ERROR_NO_ID;
                } else if (msg.target == null) {
                    msg.handlerId = HANDLER_ERROR_NO_TARGET;
                } else if (TextUtils.isEmpty(msg.target.packageName)) {
                    msg.handlerId = HANDLER_ERROR_INVALID_TARGET;
                } else {
                    // good
                    if (!TextUtils.isEmpty(msg.type)) {
                        // Type strings are matched case-sensitively, so a type of "Message" falls
                        // through to the unknown-type branch and gets -400.
                        if (TYPE_MESSAGE.equals(msg.type)) {
                            msg.typeId = TYPE_ID_MESSAGE;

                            if (msg.message == null) {
                                msg.handlerId = HANDLER_ERROR_NO_MESSAGE;
                            } else if (TextUtils.isEmpty(msg.message.payload)) {
                                msg.handlerId = HANDLER_ERROR_MESSAGE_NO_PAYLOAD;
                            } else {
                                // ok
                                msg.handlerId = HANDLER_MESSAGE_PUSH_OK;
                            }
                        } else if (TYPE_NOTIFICATION.equals(msg.type)) {
                            msg.typeId = TYPE_ID_NOTIFICATION;

                            // Title, text and click are checked in that order, and then the click
                            // value picks the handler; for example, click=open_app without an
                            // activity gives 103, the launcher-activity handler.
                            MessageNotification no = msg.notification;
                            if (no == null) {
                                msg.handlerId = HANDLER_ERROR_NO_NOTIFICATION;
                            } else if (TextUtils.isEmpty(no.title)) {
                                msg.handlerId = HANDLER_ERROR_NOTIFICATION_NO_TITLE;
                            } else if (TextUtils.isEmpty(no.text)) {
                                msg.handlerId = HANDLER_ERROR_NOTIFICATION_NO_TEXT;
                            } else if (TextUtils.isEmpty(no.click)) {
                                msg.handlerId = HANDLER_ERROR_NOTIFICATION_NO_CLICK;
                            } else if (CLICK_OPEN_APP.equals(no.click)) {
                                if (TextUtils.isEmpty(no.activity)) {
                                    msg.handlerId = HANDLER_NOTIFICATION_OPEN_LAUNCHER_ACTIVITY;
                                } else {
                                    msg.handlerId = HANDLER_NOTIFICATION_OPEN_CUSTOM_ACTIVITY;
                                }
                            } else if (CLICK_OPEN_URI.equals(no.click)) {
                                // open_uri requires a uri; after that, a missing action selects
                                // the default-action handler (101) and a given action selects the
                                // custom-action handler (102).
                                if (TextUtils.isEmpty(no.uri)) {
                                    msg.handlerId = HANDLER_ERROR_NOTIFICATION_NO_URI;
                                } else if (TextUtils.isEmpty(no.action)) {
                                    msg.handlerId = HANDLER_NOTIFICATION_OPEN_URI_DEFAULT_ACTION;
                                } else {
                                    msg.handlerId = HANDLER_NOTIFICATION_OPEN_URI_CUSTOM_ACTION;
                                }
                            } else {
                                msg.handlerId = HANDLER_ERROR_NOTIFICATION_INVALID_CLICK;
                            }
                        } else if (TYPE_CONTROL.equals(msg.type)) {
                            // Control and debug messages need nothing beyond a valid id and
                            // target.
                            msg.typeId = TYPE_ID_CONTROL;
                            msg.handlerId = HANDLER_CONTROL_PUSH_OK;
                        } else if (TYPE_DEBUG.equals(msg.type)) {
                            msg.typeId = TYPE_ID_DEBUG;
                            msg.handlerId = HANDLER_DEBUG_PUSH_OK;
                        } else {
                            msg.typeId = TYPE_ID_UNKNOWN;
                            msg.handlerId = HANDLER_ERROR_UNKNOWN_TYPE;
                        }
                    } else {
                        // no type
                        // treat as message
                        msg.typeId = TYPE_ID_MESSAGE;

                        // With no type, the message is checked exactly like an explicit message
                        // type and needs a body with a non-empty payload.
                        if (msg.message == null) {
                            msg.handlerId = HANDLER_ERROR_NO_MESSAGE;
                        } else if (TextUtils.isEmpty(msg.message.payload)) {
                            msg.handlerId = HANDLER_ERROR_MESSAGE_NO_PAYLOAD;
                        } else {
                            // ok
                            msg.handlerId = HANDLER_MESSAGE_PUSH_OK;
                        }
                    }
                }

                // Receive metadata is stamped on every parsed message, valid or invalid, after
                // classification.
                msg.receivedAt = ArteryUtils.dateNow();
                msg.topic = topic;
                // Keeps the exact input string, since toJson re-serializes only the mapped
                // non-transient fields.
                msg.rawJson = rawJson;
            }
        }

        return msg;
    }

    public String id;
    public String type;
    @SerializedName("created_at")
    public String createdAt;
    public String extras;

    /**
     * mqtt topic
     */
    public String topic;

    /**
     * from reads this body's id and payload during validation.
     */
    public MessageBody message;
    public MessageNotification notification;
    public MessageTarget target;

    /**
     * transient keeps these out of both Gson parsing and toJson output; only from, or the Parcel
     * constructor, sets them.
     */
    public transient int typeId; // 消息类型
    public transient int handlerId; // 消息处理方式

    public transient String receivedAt; // service端的收到的时间
    public transient String rawJson;


    /**
     * True for any error code from from; for example, handlerId -301 (notification without title)
     * is invalid, while 104 is valid.
     */
    public boolean isInvalid() {
        return handlerId < 0;
    }

    public boolean isValid() {
        return !isInvalid();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Unlike toJson, the Parcel form includes the transient fields, so typeId, handlerId,
        // receivedAt and rawJson survive; the order must match the Parcel constructor.
        dest.writeString(id);
        dest.writeString(type);
        dest.writeString(createdAt);
        dest.writeString(extras);
        dest.writeString(topic);
        // Nested models go through writeParcelable, which records their class so readParcelable
        // can locate the CREATOR; null children are written as null.
        dest.writeParcelable(message, flags);
        dest.writeParcelable(notification, flags);
        dest.writeParcelable(target, flags);
        dest.writeInt(typeId);
        dest.writeInt(handlerId);
        dest.writeString(receivedAt);
        dest.writeString(rawJson);
    }

    public PushMessage() {
    }

    public PushMessage(Parcel in) {
        id = in.readString();
        type = in.readString();
        createdAt = in.readString();
        extras = in.readString();
        topic = in.readString();
        // Each nested model is read with its own class's loader so its CREATOR can be resolved.
        message = in.readParcelable(MessageBody.class.getClassLoader());
        notification = in.readParcelable(MessageNotification.class.getClassLoader());
        target = in.readParcelable(MessageTarget.class.getClassLoader());
        typeId = in.readInt();
        handlerId = in.readInt();
        receivedAt = in.readString();
        rawJson = in.readString();
    }

    public static final Creator<PushMessage> CREATOR = new Creator<PushMessage>() {

        @Override
        public PushMessage createFromParcel(Parcel source) {
            return new PushMessage(source);
        }

        @Override
        public PushMessage[] newArray(int size) {
            return new PushMessage[size];
        }
    };

    @Override
    public String toString() {
        return "PushMessage{"
                + "createdAt='" + createdAt + '\''
                + ", id='" + id + '\''
                + ", typeId='" + typeId + '\''
                + ", handlerId='" + handlerId + '\''
                + ", type=" + type
                + ", extras='" + extras + '\''
                + ", topic='" + topic + '\''
                + ", message=" + message
                + ", notification=" + notification
                + ", target=" + target
                + '}';
    }
}
