package com.talderex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.api.JsonUtils;

/**
 * Base of all models. It carries no state of its own: the Parcel constructor reads nothing and
 * writeToParcel writes nothing, so subclasses may call super or not and the layout stays the same.
 * jsonString() gives the object's JSON as the shared Gson writes it (exposed fields only).
 */
public class JData implements Parcelable {

	public JData() {
	}

	public JData(Parcel in) {
	}

	public String jsonString() {
		return JsonUtils.getGson().toJson(this);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
}
