/*
 * Gson model of an app promoted by an ad: package name, display name, a force-promote int, a
 * scheme, a slogan and a redirect URL. It round-trips through a Parcel as five strings and one
 * int, with forcePromote third in both directions.
 */
package com.talderex.ad.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.ad.scope.model.JData;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AppInfo extends JData implements Parcelable {
    @Expose
    @SerializedName("bundle")
    public String pkgName;

    @Expose
    @SerializedName("name")
    public String name;

    @Expose
    @SerializedName("force_promote")
    public int forcePromote;


    @Expose
    @SerializedName("scheme")
    public String scheme;

    @Expose
    @SerializedName("slogan")
    public String slogan;

    @Expose
    @SerializedName("redirect_url")
    public String redirectUrl;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(pkgName);
        parcel.writeString(name);
        parcel.writeInt(forcePromote);
        parcel.writeString(scheme);
        parcel.writeString(slogan);
        parcel.writeString(redirectUrl);
    }

    /**
     * Parcel readers reach the private constructor only through this CREATOR.
     */
    public static Creator<AppInfo> CREATOR = new Creator<AppInfo>() {
        @Override
        public AppInfo createFromParcel(Parcel source) {
            return new AppInfo(source);
        }

        @Override
        public AppInfo[] newArray(int size) {
            return new AppInfo[size];
        }
    };


    /**
     * Field order must match writeToParcel exactly, or every later field is read from the wrong
     * slot.
     */
    private AppInfo(Parcel in) {
        pkgName = in.readString();
        name = in.readString();
        forcePromote = in.readInt();
        scheme = in.readString();
        slogan = in.readString();
        redirectUrl = in.readString();
    }

    @Override
    public String toString() {
        return "pkageName=" + pkgName + "\tname=" + name + "\tforPromte=" + forcePromote + "\tscheme=" + scheme + "\tslogan=" + slogan + "\tredirect_url="+redirectUrl;
    }
}
