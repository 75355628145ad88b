/*
 * Holds the version range and the status fields r and err, filled by Gson from a JSON response,
 * and writes them to and reads them from a Parcel in a fixed order.
 */
package com.talderex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AppVersion extends JData implements Parcelable {


    @Expose
    @SerializedName("version_min")
    public int versionMin;
    @Expose
    @SerializedName("version_max")
    public int versionMax;

    @Expose
    public String err;
    @Expose
    public int r;

    public AppVersion() {
    }

    /**
     * Reads fields in the order writeToParcel writes them (versionMin, versionMax, r, err), so
     * changing one method means changing the other.
     */
    public AppVersion(Parcel in) {
        this.versionMin = in.readInt();
        this.versionMax = in.readInt();
        this.r = in.readInt();
        this.err = in.readString();

    }

    public static final Creator<AppVersion> CREATOR = new Creator<AppVersion>() {

        @Override
        public AppVersion createFromParcel(Parcel source) {
            return new AppVersion(source);
        }

        @Override
        public AppVersion[] newArray(int size) {
            return new AppVersion[size];
        }
    };


    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeInt(versionMin);
        dest.writeInt(versionMax);
        dest.writeInt(r);
        dest.writeString(err);

    }

    @Override
    public String toString() {
        // Labels the fields with their JSON key names rather than their Java names.
        return "AppVersion {" +
                "version_max='" + versionMax + '\'' +
                ", version_min='" + versionMin + '\'' +
                ", err='" + err + '\'' +
                ", r='" + r + '\'' +
                '}';
    }
}
