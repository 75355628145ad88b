package com.talderex.model.lifestream;

import android.os.Parcel;
import android.os.Parcelable;

/** 评论: a comment on a status; same shape and parcel layout as com.talderex.model.Comment. */
public class Comment extends com.talderex.model.Comment {

	public Comment() {
	}

	public Comment(Parcel in) {
		super(in);
	}

	public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
		public Comment createFromParcel(Parcel in) {
			return new Comment(in);
		}

		public Comment[] newArray(int size) {
			return new Comment[size];
		}
	};
}
