/*
 * Parcelable holder of four int image values and a bottom text, set through plain setters. Fields
 * go to and come back from a Parcel in the same order: four ints, then the string.
 */
package com.talderex.ad.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AdLaunchRes implements Parcelable {
    /**
     * -1 marks a value as unset.
     */
    public int mLogoImageRes = -1;
    public int mBottomImageRes = -1;
    public int mBackground = -1;
    public int mCornerMark = -1;
    public String mBottomText = "";


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mLogoImageRes);
        dest.writeInt(mBottomImageRes);
        dest.writeInt(mBackground);
        dest.writeInt(mCornerMark);
        dest.writeString(mBottomText);
    }

    /**
     * Reads must keep writeToParcel's order; reordering either side shifts every later field.
     */
    public AdLaunchRes(Parcel in) {
        mLogoImageRes = in.readInt();
        mBottomImageRes = in.readInt();
        mBackground = in.readInt();
        mCornerMark = in.readInt();
        mBottomText = in.readString();
    }

    public static final Creator<AdLaunchRes> CREATOR = new Creator<AdLaunchRes>() {

        @Override
        public AdLaunchRes createFromParcel(Parcel source) {
            return new AdLaunchRes(source);
        }

        @Override
        public AdLaunchRes[] newArray(int size) {
            return new AdLaunchRes[size];
        }
    };

    public AdLaunchRes() {

    }

    public void setLogo(int res) {
        mLogoImageRes = res;
    }

    public void setBottom(int res) {
        mBottomImageRes = res;
    }

    public void setBackground(int res) {
        mBackground = res;
    }

    public void setCornerMark(int imageRes) {
        mCornerMark = imageRes;
    }

    public void setBottomText(String text) {
        mBottomText = text;
    }

    /**
     * Only positive values count, so both the default -1 and 0 mean no corner mark.
     */
    public boolean isValidCornerMark() {
        return mCornerMark > 0;
    }

    public int getCornerMarkRes() {
        return mCornerMark;
    }

}
