/*
 * Parcelable page of AuthorExtend users. The JList paging part comes first and the users list
 * follows, in the same order on write and read.
 */
package com.talderex.model.lifestream;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JList;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/** 用户扩展列表: one page of AuthorExtend; the paging fields are handled by JList. */
public class AuthorExtendList extends JList implements Parcelable {

	@Expose
	public List<AuthorExtend> users;

	public AuthorExtendList() {
	}

	public AuthorExtendList(Parcel in) {
		super(in);
		// users is never null after unparcelling.
		this.users = new ArrayList<AuthorExtend>();
		// AuthorExtend.CREATOR must match the element type written below, because the typed list
		// carries no class names.
		in.readTypedList(users, AuthorExtend.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// Each element writes itself through Author's writeToParcel, since AuthorExtend adds
		// nothing of its own.
		dest.writeTypedList(this.users);
	}

	public static final Parcelable.Creator<AuthorExtendList> CREATOR = new Parcelable.Creator<AuthorExtendList>() {
		public AuthorExtendList createFromParcel(Parcel in) {
			return new AuthorExtendList(in);
		}

		public AuthorExtendList[] newArray(int size) {
			return new AuthorExtendList[size];
		}
	};

	@Override
	public String toString() {
		return "AuthorExtendList{users=" + users + super.toString() + "} ";
	}
}
