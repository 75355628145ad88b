/*
 * Gson model of an open-screen button's link, colors and text, plus a skip button's color and
 * text, all kept as raw strings. It is rebuilt from a Parcel through CREATOR and written back with
 * writeToParcel.
 */
package com.talderex.ad.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.ad.scope.model.JData;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AdOpenScreenInfo extends JData {
    @Expose
    @SerializedName("button_url")
    public String buttonUrl;
    @Expose
    @SerializedName("button_background_color")
    public String buttonBackgroundColor;
    @Expose
    @SerializedName("button_font_color")
    public String buttonFontColor;
    @Expose
    @SerializedName("button_frame_color")
    public String buttonFrameColor;
    @Expose
    @SerializedName("skip_button_color")
    public String skipButtonColor;
    @Expose
    @SerializedName("skip_button_text")
    public String skipButtonText;

    public static Parcelable.Creator<AdOpenScreenInfo> CREATOR = new Parcelable.Creator<AdOpenScreenInfo>() {
        @Override
        public AdOpenScreenInfo createFromParcel(Parcel source) {
            return new AdOpenScreenInfo(source);
        }

        @Override
        public AdOpenScreenInfo[] newArray(int size) {
            return new AdOpenScreenInfo[size];
        }
    };


    /**
     * Reads six strings in the same order writeToParcel writes them. A new field must go at the
     * same position in both.
     */
    public AdOpenScreenInfo(Parcel in) {
        buttonUrl = in.readString();
        buttonBackgroundColor = in.readString();
        buttonFontColor = in.readString();
        buttonFrameColor = in.readString();
        skipButtonColor = in.readString();
        skipButtonText = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(buttonUrl);
        dest.writeString(buttonBackgroundColor);
        dest.writeString(buttonFontColor);
        dest.writeString(buttonFrameColor);
        dest.writeString(skipButtonColor);
        dest.writeString(skipButtonText);
    }
}
