/*
 * Gson model of a start and an end, kept as the raw strings from the JSON keys "start" and "end";
 * nothing here parses them. It writes the two strings to a Parcel in order and rebuilds them
 * through CREATOR, the only way to reach the private constructor.
 */
package com.talderex.ad.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.ad.scope.model.JData;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TimeSpan extends JData implements Parcelable {


    @Expose
    @SerializedName("start")
    public String startTime;

    @Expose
    @SerializedName("end")
    public String endTime;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(startTime);
        dest.writeString(endTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads start and then end, matching writeToParcel.
     */
    private TimeSpan(Parcel in) {
        startTime = in.readString();
        endTime = in.readString();
    }

    public static Creator<TimeSpan> CREATOR = new Parcelable.Creator<TimeSpan>() {
        @Override
        public TimeSpan createFromParcel(Parcel source) {
            return new TimeSpan(source);
        }

        @Override
        public TimeSpan[] newArray(int size) {
            return new TimeSpan[size];
        }
    };

    public String toString() {
        return "startTime=" + startTime + "end=" + endTime;
    }

}
