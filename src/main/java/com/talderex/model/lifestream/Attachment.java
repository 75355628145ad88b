package com.talderex.model.lifestream;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JData;

/**
 * 附件: the attachment of a status. No caller reads its content, so it carries only the parcel
 * plumbing that Status needs to write and read it.
 */
public class Attachment extends JData {

	public Attachment() {
	}

	public Attachment(Parcel in) {
		super(in);
	}

	public static final Parcelable.Creator<Attachment> CREATOR = new Parcelable.Creator<Attachment>() {
		public Attachment createFromParcel(Parcel in) {
			return new Attachment(in);
		}

		public Attachment[] newArray(int size) {
			return new Attachment[size];
		}
	};
}
