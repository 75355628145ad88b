/*
 * Parcelable holder of one int, versionCode. JData's part writes nothing, so the parcel holds just
 * that int, written and read in the same order.
 */
package com.talderex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

/**
 * The newest published version of a package; versionCode is compared with the installed one.
 */
public class Version extends JData implements Parcelable {

	@Expose
	public int versionCode;

	public Version() {}

	public Version(Parcel in) {
		super(in);
		versionCode = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(versionCode);
	}

	public static final Parcelable.Creator<Version> CREATOR = new Parcelable.Creator<Version>() {

		@Override
		public Version createFromParcel(Parcel source) {
			return new Version(source);
		}

		@Override
		public Version[] newArray(int size) {
			return new Version[size];
		}
	};

	@Override
	public String toString() {
		// Only versionCode appears, since the class has no other fields.
		return "Version{versionCode=" + versionCode + "}";
	}
}
