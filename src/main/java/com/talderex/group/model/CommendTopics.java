/*
 * Holds one page of recommended channel topics, filled from JSON by Gson: start, count and total
 * strings plus the topic list. The three strings go into one array. The list follows through
 * writeList and readList, which store each element's class so the reader can rebuild it with the
 * given class loader.
 */
package com.talderex.group.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JData;
import com.talderex.model.group.Topic;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class CommendTopics extends JData implements Parcelable {
    public static final Parcelable.Creator<CommendTopics> CREATOR = new Parcelable.Creator<CommendTopics>() {
        @Override
        public CommendTopics createFromParcel(Parcel in) {
            return new CommendTopics(in);
        }

        @Override
        public CommendTopics[] newArray(int size) {
            return new CommendTopics[size];
        }
    };

    @Expose
    public String count;

    @Expose
    public String start;

    @Expose
    public String total;

    @Expose
    public List<ChannelCommendTopic> topics;

    public CommendTopics() {
    }

    public CommendTopics(Parcel in) {
        super(in);

        String[] strs = new String[3];

        in.readStringArray(strs);

        // Reads in the order start, count, total, which matches the array built in writeToParcel
        // rather than the order the fields are declared.
        start = strs[0];
        count = strs[1];
        total = strs[2];

        // The list starts empty and readList appends each element read from the parcel.
        topics = new ArrayList<ChannelCommendTopic>(0);
        in.readList(topics, Topic.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        super.writeToParcel(out, i);
        out.writeStringArray(new String[]{start, count, total});
        out.writeList(topics);
    }

    @Override
    public String toString() {
        return "commend topics{"
                + "count=" + count
                + ", start=" + start
                + "total=" + total
                + ", topics=" + topics
                + "} ";
    }
}
