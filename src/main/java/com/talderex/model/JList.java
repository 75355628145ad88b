/*
 * Holds the paging numbers start, count and total, filled by Gson from JSON, and stores them in a
 * Parcel as one int array.
 */
package com.talderex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class JList extends JData implements Parcelable {
	@Expose public int start;
	@Expose public int count;
	@Expose public int total;
	
	public JList() {}
	
	@Override
	public String toString() {
		// Returns a fragment that starts with a comma, for example ", start=0, count=20,
		// total=57".
		return ", start=" + start + ", count=" + count + ", total=" + total;
	}

	public JList(Parcel in) {
		// readIntArray needs the stored array length to match this array's length of 3, which
		// writeToParcel ensures; otherwise it throws.
		int[] ary = new int[3];
		in.readIntArray(ary);
		start = ary[0];
		count = ary[1];
		total = ary[2];
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeIntArray(new int[]{start, count, total});
	}
	
	public static final Parcelable.Creator<JList> CREATOR = new Parcelable.Creator<JList>() {
		
		@Override
		public JList createFromParcel(Parcel source) {
			return new JList(source);
		}

		@Override
		public JList[] newArray(int size) {
			return new JList[size];
		}
		
	};
}
