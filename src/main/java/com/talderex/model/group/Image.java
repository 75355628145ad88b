/*
 * Holds an image record's URLs and identifiers as mapped from JSON, and parcels all eight string
 * fields as one string array in a fixed slot order.
 */
package com.talderex.model.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JData;
import com.google.gson.annotations.Expose;

public class Image extends JData implements Parcelable {

    public static final Parcelable.Creator<Image> CREATOR = new Parcelable.Creator<Image>() {
        public Image createFromParcel(Parcel in) {
            return new Image(in);
        }

        public Image[] newArray(int size) {
            return new Image[size];
        }
    };

    @Expose public String large;
    @Expose public String small;
    @Expose public String medium;
    @Expose public String location;
    @Expose public String id;
    @Expose public String alt;
    @Expose public String seq_id;
    @Expose public String title;


    /**
     * readStringArray needs the written length, so the size of 8 must match writeToParcel. Slots 0
     * to 7 hold large, small, medium, location, id, alt, seq_id and title.
     */
    public Image(Parcel in) {
        String[] strArray = new String[8];
        in.readStringArray(strArray);
        this.large = strArray[0];
        this.small = strArray[1];
        this.medium = strArray[2];
        this.location = strArray[3];
        this.id = strArray[4];
        this.alt = strArray[5];
        this.seq_id = strArray[6];
        this.title = strArray[7];

    }

    public Image() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        // This slot order is the layout the Parcel constructor reads; null fields travel as null
        // entries.
        out.writeStringArray(new String[]{this.large, this.small, this.medium, this.location, this.id, this.alt, this.seq_id, this.title});
    }

    @Override
    public String toString() {
        return "Image{" +
                "large='" + large + '\'' +
                ", small='" + small + '\'' +
                ", medium='" + medium + '\'' +
                ", location='" + location + '\'' +
                ", alt='" + alt + '\'' +
                ", id='" + id + '\'' +
                ", seq_id='" + seq_id + '\'' +
                ", title='" + title + '\'' +
                '}';
    }
}
