/*
 * Adds no fields to Author. Its own CREATOR lets typed lists such as AuthorExtendList rebuild
 * their elements as AuthorExtend, and Author's constructor does all the reading.
 */
package com.talderex.model.lifestream;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.Author;

/** 用户扩展: an Author as listed by /v2/lifestream/in/followings and used for auto-completion. */
public class AuthorExtend extends Author {

	public AuthorExtend() {
	}

	public AuthorExtend(Parcel in) {
		super(in);
	}

	public static final Parcelable.Creator<AuthorExtend> CREATOR = new Parcelable.Creator<AuthorExtend>() {
		public AuthorExtend createFromParcel(Parcel in) {
			return new AuthorExtend(in);
		}

		public AuthorExtend[] newArray(int size) {
			return new AuthorExtend[size];
		}
	};
}
