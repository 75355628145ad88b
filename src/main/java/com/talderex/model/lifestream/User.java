package com.talderex.model.lifestream;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** 用户: the Author fields plus creation time, city and the follow/block state towards the viewer. */
public class User extends UserBase implements Parcelable {
	@Expose @SerializedName("created_at") public String createdAt;
	@Expose public String city;
	@Expose @SerializedName("is_following") public boolean isFollowing;
	@Expose @SerializedName("is_blocking") public boolean isBlocking;

	public User() {
	}

	/**
	 * Author's part first, then createdAt, city and the two flags as ints 1 or 0, matching
	 * writeToParcel.
	 */
	public User(Parcel in) {
		super(in);
		createdAt = in.readString();
		city = in.readString();
		isFollowing = in.readInt() == 1;
		isBlocking = in.readInt() == 1;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(createdAt);
		dest.writeString(city);
		dest.writeInt(isFollowing ? 1 : 0);
		dest.writeInt(isBlocking ? 1 : 0);
	}

	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		public User createFromParcel(Parcel in) {
			return new User(in);
		}

		public User[] newArray(int size) {
			return new User[size];
		}
	};

	@Override
	public String toString() {
		return "User{" +
				"createdAt='" + createdAt + '\'' +
				", city='" + city + '\'' +
				", isFollowing=" + isFollowing +
				", isBlocking=" + isBlocking +
				", " + super.toString() +
				'}';
	}
}
