/*
 * Holds a channel's display theme, filled from JSON by Gson: text and background colors, a banner
 * and a target URL, all as strings. It sends the superclass part through a Parcel and then the
 * four strings as one array, read back by index in the same order.
 */
package com.talderex.group.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JData;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ChannelTheme extends JData implements Parcelable {
    public static final Parcelable.Creator<ChannelTheme> CREATOR = new Parcelable.Creator<ChannelTheme>() {
        @Override
        public ChannelTheme createFromParcel(Parcel in) {
            return new ChannelTheme(in);
        }

        @Override
        public ChannelTheme[] newArray(int size) {
            return new ChannelTheme[size];
        }
    };

    @SerializedName("text_color")
    @Expose
    public String textColor;

    @SerializedName("background_color")
    @Expose
    public String backgroundColor;

    @Expose
    public String banner;

    @SerializedName("target_url")
    @Expose
    public String targetUrl;

    public ChannelTheme() {
    }

    public ChannelTheme(Parcel in) {
        super(in);

        // Indexes 0 to 3 must keep writeToParcel's order: textColor, backgroundColor, banner,
        // targetUrl. Reordering one side silently swaps values.
        String[] strs = new String[4];
        in.readStringArray(strs);
        textColor = strs[0];
        backgroundColor = strs[1];
        banner = strs[2];
        targetUrl = strs[3];

    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        // Writes the JData fields and then a string array, the shape the Parcel constructor reads.
        super.writeToParcel(out, i);
        out.writeStringArray(new String[]{textColor, backgroundColor, banner, targetUrl});
    }

    @Override
    public String toString() {
        // Concatenates the four fields for logging; a null field is printed as the text null.
        return "channel theme{" + "text_color=" + textColor + "background_color=" + backgroundColor + ", banner=" + banner + ", target_url=" + targetUrl +
                "} ";
    }
}
