package com.talderex.group.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JData;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A topic channel: name is the id used in the channel API paths, nameCN the title shown on its
 * page (and the prefix of its cache keys).
 */
public class Channel extends JData implements Parcelable {
    public static final Parcelable.Creator<Channel> CREATOR = new Parcelable.Creator<Channel>() {
        @Override
        public Channel createFromParcel(Parcel in) {
            return new Channel(in);
        }

        @Override
        public Channel[] newArray(int size) {
            return new Channel[size];
        }
    };

    @Expose
    public String name;

    @Expose
    @SerializedName("name_cn")
    public String nameCN;

    public Channel() {
    }

    /**
     * Read order name, nameCN matches writeToParcel.
     */
    public Channel(Parcel in) {
        this.name = in.readString();
        this.nameCN = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeString(this.name);
        out.writeString(this.nameCN);
    }

    @Override
    public String toString() {
        return "Channel{" + "name=" + name + ", name_cn=" + nameCN + "}";
    }
}
