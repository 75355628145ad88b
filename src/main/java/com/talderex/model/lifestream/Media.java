package com.talderex.model.lifestream;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JData;
import com.google.gson.annotations.Expose;

/** 媒体: an image of a status, as a thumb URL and a full image URL. */
public class Media extends JData {
	@Expose
	public String thumb;
	@Expose
	public String image;

	public Media() {
	}

	/**
	 * Read order thumb, image matches writeToParcel.
	 */
	public Media(Parcel in) {
		super(in);
		this.thumb = in.readString();
		this.image = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(this.thumb);
		dest.writeString(this.image);
	}

	public static final Parcelable.Creator<Media> CREATOR = new Parcelable.Creator<Media>() {
		public Media createFromParcel(Parcel in) {
			return new Media(in);
		}

		public Media[] newArray(int size) {
			return new Media[size];
		}
	};

	@Override
	public String toString() {
		return "Media{thumb='" + thumb + '\'' + ", image='" + image + '\'' + '}';
	}
}
