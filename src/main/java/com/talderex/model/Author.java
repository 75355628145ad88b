/*
 * A user record filled by Gson from JSON, with snake_case keys mapped to camelCase fields, that
 * can also be passed in a Parcel. Equality and hashing use only id, uid, name and type, so two
 * records that differ only in avatar, alt or isSuicide count as equal. id and uid must not be null
 * before either method is called.
 */
package com.talderex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Author extends JData implements Parcelable {
	@Expose public String id;
	@Expose public String uid;
	@Expose public String name;
	@Expose public String alt;
	@Expose public String avatar;
	@Expose @SerializedName("large_avatar") public String largeAvatar;
	@Expose public String type;
	/**
	 * Read from the JSON key "is_suicide".
	 */
	@Expose @SerializedName("is_suicide") public boolean isSuicide;
	
	public Author() {}
	
	@Override
	public String toString() {
		// Adds the text from JData's toString, then a closing brace and a trailing space.
		return "Author{" +
				"id='" + id + '\'' +
				", uid='" + uid + '\'' +
				", name='" + name + '\'' +
				", alt='" + alt + '\'' +
				", avatar='" + avatar + '\'' +
				", largeAvatar='" + largeAvatar + '\'' +
				", type='" + type + '\'' +
				", isSuicide='" + isSuicide + '\'' +
				super.toString() +
				'}' +
				" ";
	}

	/**
	 * Reads the fields in the same order writeToParcel writes them. Seven strings come first, then
	 * the boolean stored as an int.
	 */
	public Author(Parcel in){
		id = in.readString();
		uid = in.readString();
		name = in.readString();
		alt = in.readString();
		avatar = in.readString();
		largeAvatar = in.readString();
		type = in.readString();
		// Any stored value other than 1 is read back as false.
		isSuicide = in.readInt() == 1;
	}
	
	public static final Creator<Author> CREATOR = new Creator<Author>(){

		@Override
		public Author createFromParcel(Parcel source) {
			return new Author(source);
		}

		@Override
		public Author[] newArray(int size) {
			return new Author[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(uid);
		dest.writeString(name);
		dest.writeString(alt);
		dest.writeString(avatar);
		dest.writeString(largeAvatar);
		dest.writeString(type);
		dest.writeInt(isSuicide ? 1 : 0);
	}

	@Override
	public boolean equals(Object o) {
		// Compares id and uid without a null check, so a null id or uid on this object throws a
		// NullPointerException. name and type may be null on either side.
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Author author = (Author) o;

		if (!id.equals(author.id)) return false;
		if (name != null ? !name.equals(author.name) : author.name != null)
			return false;
		if (type != null ? !type.equals(author.type) : author.type != null)
			return false;
		if (!uid.equals(author.uid)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Uses the same four fields as equals, so equal authors always have equal hash codes.
		int result = id.hashCode();
		result = 31 * result + uid.hashCode();
		result = 31 * result + (name != null ? name.hashCode() : 0);
		result = 31 * result + (type != null ? type.hashCode() : 0);
		return result;
	}
}
