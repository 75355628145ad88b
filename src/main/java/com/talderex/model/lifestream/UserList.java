/*
 * Parcelable page of users. The JList part is followed by the user list, read back in the same
 * order.
 */
package com.talderex.model.lifestream;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JList;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/** 用户列表: one page of users; the paging fields are handled by JList. */
public class UserList extends JList implements Parcelable {

	@Expose
	public List<User> users;

	public UserList() {
	}

	public UserList(Parcel in) {
		super(in);
		// users is never null after unparcelling.
		this.users = new ArrayList<User>();
		// User resolves to the lifestream User of this package, whose CREATOR reads the Author
		// fields first and then its own four fields for each element.
		in.readTypedList(users, User.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// Each element's writeToParcel must stay in step with User's Parcel constructor, or every
		// later element is misread.
		dest.writeTypedList(this.users);
	}

	public static final Parcelable.Creator<UserList> CREATOR = new Parcelable.Creator<UserList>() {
		public UserList createFromParcel(Parcel in) {
			return new UserList(in);
		}

		public UserList[] newArray(int size) {
			return new UserList[size];
		}
	};

	@Override
	public String toString() {
		return "UserList{users=" + users + super.toString() + "} ";
	}
}
