/*
 * Gson model of a reply that holds one int under the JSON key "r", written to a Parcel as a single
 * int.
 */
package com.talderex.ad.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.ad.scope.model.JData;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AdStatResponse extends JData implements Parcelable {

	@Expose
	@SerializedName("r")
	public int response;


	/**
	 * Reads back the one int that writeToParcel writes.
	 */
	private AdStatResponse(Parcel in) {
		response = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeInt(response);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString(){
		return "adstatresponse:{r:" + response +"}";
	}

}
