/*
 * Pairs a report reason id with its display value; it is the element type of Reason's report lists
 * and is flattened to a Parcel as two strings.
 */
package com.talderex.model.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JData;
import com.google.gson.annotations.Expose;

public class ReportReason extends JData implements Parcelable {

    @Expose
    public String id;
    @Expose
    public String value;

    public ReportReason() {
    }

    /**
     * Reads id then value, the same order writeToParcel writes them; swapping either side would
     * silently exchange the two fields.
     */
    public ReportReason(Parcel in) {
        this.id = in.readString();
        this.value = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.value);
    }

    /**
     * Reason's readList calls find this creator through the ReportReason class loader they pass.
     */
    public static final Parcelable.Creator<ReportReason> CREATOR = new Parcelable.Creator<ReportReason>() {
        public ReportReason createFromParcel(Parcel source) {
            return new ReportReason(source);
        }

        public ReportReason[] newArray(int size) {
            return new ReportReason[size];
        }
    };

    @Override
    public String toString() {
        return "ReportReason{" +
                "id='" + id + '\'' +
                ", value='" + value + '\'' +
                '}';
    }
}
