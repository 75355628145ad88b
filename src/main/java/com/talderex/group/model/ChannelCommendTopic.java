/*
 * Wraps a recommended topic with its channel datetime string, filled from JSON by Gson, and sends
 * it through a Parcel. The writer emits the superclass part, then a one-element string array
 * holding the datetime, then the topic as a nested Parcelable. The reader consumes these in the
 * same order.
 */
package com.talderex.group.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JData;
import com.talderex.model.group.Topic;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ChannelCommendTopic extends JData implements Parcelable {
    public static final Parcelable.Creator<ChannelCommendTopic> CREATOR = new Parcelable.Creator<ChannelCommendTopic>() {
        @Override
        public ChannelCommendTopic createFromParcel(Parcel in) {
            return new ChannelCommendTopic(in);
        }

        @Override
        public ChannelCommendTopic[] newArray(int size) {
            return new ChannelCommendTopic[size];
        }
    };

    @Expose
    public RecommendTopic topic;

    @SerializedName("topic_channel_datetime")
    @Expose
    public String topicChannelDatetime;

    public ChannelCommendTopic() {
    }

    public ChannelCommendTopic(Parcel in) {
        super(in);

        // This one-element array mirrors the single-string array that writeToParcel writes before
        // the topic.
        String[] s = new String[1];

        in.readStringArray(s);

        topicChannelDatetime = s[0];

        // readParcelable uses the given class loader to find the nested object's class, and a null
        // written by writeParcelable comes back as null.
        topic = in.readParcelable(Topic.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeStringArray(new String[]{topicChannelDatetime});
        // The flags are passed on to the nested topic's own writeToParcel.
        dest.writeParcelable(topic, flags);
    }

    @Override
    public String toString() {
        return "topic: " + topic + "topic_channel_datetime:" + topicChannelDatetime;
    }

}
