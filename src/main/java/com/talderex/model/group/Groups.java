/*
 * Wraps a list of groups from JSON with a total count, parceled as the int followed by the list.
 */
package com.talderex.model.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JData;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Groups extends JData implements Parcelable {
	
	public static final Parcelable.Creator<Groups> CREATOR = new Creator<Groups>() {
		
		@Override
		public Groups createFromParcel(Parcel parcel) {
			return new Groups(parcel);
		}
		
		@Override
		public Groups[] newArray(int i) {
			return new Groups[i];
		}
	};
	
	@Expose public int total;
    @Expose @SerializedName("groups") public List<Group> groups;
	
	public Groups(Parcel in) {
		this.total = in.readInt();
		// groups is always non-null after unparceling; each element is rebuilt through Group's
		// CREATOR using Group's class loader.
		this.groups = new ArrayList<Group>(0);
		in.readList(this.groups,Group.class.getClassLoader());
	}
	
	public Groups() {

	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel parcel, int i) {
		// total must be written before the list to match the read order.
		parcel.writeInt(this.total);
		parcel.writeList(this.groups);
	}

	@Override
	public String toString() {
		return "Groups{" +
				"total=" + total +
				", groups=" + groups +
				'}';
	}
}
