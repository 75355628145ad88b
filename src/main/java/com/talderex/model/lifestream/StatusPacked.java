/*
 * Bundles one Status with the lists of resharers, likers and comments that accompany it, and moves
 * them through Parcels. The Parcel constructor reads the superclass part, the status, then the
 * three lists in the order writeToParcel writes them.
 */
package com.talderex.model.lifestream;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.Author;
import com.talderex.model.JData;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/** 动态打包 */
public class StatusPacked extends JData {
	@Expose
	public Status status;
	@Expose
	public List<Author> resharers;
	@Expose
	public List<Author> likers;
	@Expose
	public List<Comment> comments;

	public StatusPacked() {
	}

	/**
	 * Each list gets a fresh ArrayList before readTypedList fills it, so all three are non-null
	 * after unparcelling; the nested status may come back null.
	 */
	public StatusPacked(Parcel in) {
		super(in);

		this.status = in.readParcelable(Status.class.getClassLoader());
		this.resharers = new ArrayList<Author>();
		in.readTypedList(resharers, Author.CREATOR);
		this.likers = new ArrayList<Author>();
		in.readTypedList(likers, Author.CREATOR);
		this.comments = new ArrayList<Comment>();
		in.readTypedList(comments, Comment.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);

		dest.writeParcelable(this.status, flags);
		dest.writeTypedList(this.resharers);
		dest.writeTypedList(this.likers);
		dest.writeTypedList(this.comments);
	}

	public static final Parcelable.Creator<StatusPacked> CREATOR = new Parcelable.Creator<StatusPacked>() {
		public StatusPacked createFromParcel(Parcel in) {
			return new StatusPacked(in);
		}

		public StatusPacked[] newArray(int size) {
			return new StatusPacked[size];
		}
	};

	/**
	 * Only delegates to JData, so the output is whatever the superclass produces.
	 */
	@Override
	public String jsonString() {
		return super.jsonString();
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("StatusPacked{");
		sb.append("comments=").append(comments);
		sb.append(", status=").append(status);
		sb.append(", resharers=").append(resharers);
		sb.append(", likers=").append(likers);
		sb.append('}');
		return sb.toString();
	}

}
