/*
 * Represents one page of topics with the overall total and a flag for whether more exist. Gson
 * parses it from JSON, and it travels through a Parcel as an int, a one-element boolean array and
 * a Topic list, read back in that order.
 */
package com.talderex.model.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JData;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Topics extends JData implements Parcelable {

    @Expose
    public int total;
    @Expose
    @SerializedName(value = "has_more")
    public boolean hasMore;
    @Expose
    public List<Topic> topics;

    public Topics() {
    }

    public Topics(Parcel in) {
        this.total = in.readInt();
        // The flag travels as a one-element boolean array, so the reading side must also allocate
        // exactly one slot to match the written length.
        boolean[] booleans = new boolean[1];
        in.readBooleanArray(booleans);
        this.hasMore = booleans[0];
        this.topics = new ArrayList<Topic>(0);
        // The list is created empty first because readList appends; a null topics list therefore
        // arrives as an empty one.
        in.readList(this.topics, Topic.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.total);
        out.writeBooleanArray(new boolean[]{this.hasMore});
        out.writeList(this.topics);
    }

    public static final Parcelable.Creator<Topics> CREATOR = new Parcelable.Creator<Topics>() {
        public Topics createFromParcel(Parcel source) {
            return new Topics(source);
        }

        public Topics[] newArray(int size) {
            return new Topics[size];
        }
    };

    @Override
    public String toString() {
        return "Topics{" +
                "total=" + total +
                ", hasMore=" + hasMore +
                ", topics=" + topics +
                "} ";
    }
}
