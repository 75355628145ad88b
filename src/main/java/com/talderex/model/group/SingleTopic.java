/*
 * Wraps one Topic together with a title and writes both to a Parcel, the topic first as a nested
 * Parcelable and then the title string; the Parcel constructor reads them back in the same order.
 */
package com.talderex.model.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JData;
import com.google.gson.annotations.Expose;

public class SingleTopic extends JData implements Parcelable {

    @Expose
    public Topic topic;
    @Expose
    public String title;

    public SingleTopic() {
    }

    public SingleTopic(Parcel in) {
        // Topic's class loader lets readParcelable find Topic.CREATOR; a topic written as null
        // comes back as null.
        this.topic = in.readParcelable(Topic.class.getClassLoader());
        this.title = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(topic, flags);
        dest.writeString(this.title);
    }

    public static final Parcelable.Creator<SingleTopic> CREATOR = new Parcelable.Creator<SingleTopic>() {
        public SingleTopic createFromParcel(Parcel source) {
            return new SingleTopic(source);
        }

        public SingleTopic[] newArray(int size) {
            return new SingleTopic[size];
        }
    };

    @Override
    public String toString() {
        return "SingleTopic{" +
                "topic=" + topic +
                ", title='" + title + '\'' +
                '}';
    }
}
