/*
 * Plain model that Gson fills through its exposed fields and that travels between components as a
 * Parcelable. Identity rests on id alone.
 */
package com.talderex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

/**
 * A comment on a photo, note or discussion. Two comments are equal when their ids are equal.
 */
public class Comment extends JData implements Parcelable {
	@Expose public String id;
	@Expose public String content;
	@Expose public Author author;

	public Comment() {}

	/**
	 * Reads fields in the order writeToParcel writes them: id, content, author.
	 */
	public Comment(Parcel in) {
		// JData's part reads nothing, so id is the first value in the parcel.
		super(in);
		id = in.readString();
		content = in.readString();
		// Author's class loader lets readParcelable find the class named in the parcel. A null
		// author written by writeParcelable comes back as null.
		author = in.readParcelable(Author.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(id);
		dest.writeString(content);
		dest.writeParcelable(author, flags);
	}

	public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {

		@Override
		public Comment createFromParcel(Parcel source) {
			return new Comment(source);
		}

		@Override
		public Comment[] newArray(int size) {
			return new Comment[size];
		}
	};

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Comment comment = (Comment) o;
		// Two comments with null ids are equal. Because of getClass, a lifestream Comment never
		// equals a base Comment, even with the same id.
		return id != null ? id.equals(comment.id) : comment.id == null;
	}

	@Override
	public int hashCode() {
		// Agrees with equals: a null id hashes to 0.
		return id != null ? id.hashCode() : 0;
	}

	@Override
	public String toString() {
		return "Comment{" +
				"id='" + id + '\'' +
				", content='" + content + '\'' +
				", author=" + author +
				'}';
	}
}
