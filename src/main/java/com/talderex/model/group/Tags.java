/*
 * Carries a titled array of tag strings through a Parcel as a string followed by a generic array,
 * and rebuilds a typed String[] on the way back.
 */
package com.talderex.model.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JData;
import com.google.gson.annotations.Expose;

import java.util.Arrays;

public class Tags extends JData implements Parcelable {

    @Expose
    public String title;
    @Expose
    public String[] tags;

    public Tags() {
    }

    public Tags(Parcel in) {
        this.title = in.readString();
        // readArray always yields an Object[], so copy it into a String[]
        Object[] values = in.readArray(String.class.getClassLoader());
        // Arrays.copyOf with String[].class throws ArrayStoreException if any element read back is
        // not a String; a null array written by writeArray reads back as null and stays null.
        this.tags = values == null ? null : Arrays.copyOf(values, values.length, String[].class);
    }

    public static final Parcelable.Creator<Tags> CREATOR = new Parcelable.Creator<Tags>() {
        public Tags createFromParcel(Parcel source) {
            return new Tags(source);
        }

        public Tags[] newArray(int size) {
            return new Tags[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.title);
        out.writeArray(this.tags);
    }

    @Override
    public String toString() {
        return "Tags{" +
                "title='" + title + '\'' +
                ", tags=" + (tags == null ? null : Arrays.asList(tags)) +
                '}';
    }
}
