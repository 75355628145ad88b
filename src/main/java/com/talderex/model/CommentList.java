/*
 * Parcelable page of comments. JList's part is written and read first, then comments as a typed
 * list in the same order.
 */
package com.talderex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of comments; the paging fields are handled by JList.
 */
public class CommentList extends JList implements Parcelable {

	@Expose
	public List<Comment> comments;

	public CommentList() {}

	public CommentList(Parcel in) {
		super(in);
		// comments is never null after unparcelling.
		comments = new ArrayList<Comment>();
		// Elements are rebuilt through Comment.CREATOR, so each one comes back as a base Comment,
		// whatever subclass was written.
		in.readTypedList(comments, Comment.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// writeTypedList writes each element's own fields without a class name, which is why the
		// reader needs the matching CREATOR.
		dest.writeTypedList(comments);
	}

	public static final Parcelable.Creator<CommentList> CREATOR = new Parcelable.Creator<CommentList>() {

		@Override
		public CommentList createFromParcel(Parcel source) {
			return new CommentList(source);
		}

		@Override
		public CommentList[] newArray(int size) {
			return new CommentList[size];
		}
	};

	@Override
	public String toString() {
		return "CommentList{comments=" + comments + super.toString() + "} ";
	}
}
