/*
 * Parcelable page of status comments. The JList part comes first, then the comments as a typed
 * list, in the same order on write and read.
 */
package com.talderex.model.lifestream;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JList;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/** 评论列表: one page of status comments; the paging fields are handled by JList. */
public class CommentList extends JList implements Parcelable {

	@Expose
	public List<Comment> comments;

	public CommentList() {
	}

	public CommentList(Parcel in) {
		super(in);
		// comments is never null after unparcelling.
		this.comments = new ArrayList<Comment>();
		// Comment here resolves to the lifestream subclass in this package, not
		// com.talderex.model.Comment, so elements are rebuilt with that subclass's CREATOR.
		in.readTypedList(comments, Comment.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// Elements carry no class name, so the reader above must use the same Comment type.
		dest.writeTypedList(this.comments);
	}

	public static final Parcelable.Creator<CommentList> CREATOR = new Parcelable.Creator<CommentList>() {
		public CommentList createFromParcel(Parcel in) {
			return new CommentList(in);
		}

		public CommentList[] newArray(int size) {
			return new CommentList[size];
		}
	};

	@Override
	public String toString() {
		return "CommentList{comments=" + comments + super.toString() + "} ";
	}
}
