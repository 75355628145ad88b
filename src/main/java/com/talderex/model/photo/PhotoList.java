/*
 * Holds a page of photos with an Album and the order and sortby strings, on top of the JList base,
 * and moves them through Parcels. The sequence is: the base part, the two strings as an array, the
 * photo list, then the album.
 */
package com.talderex.model.photo;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JList;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/** 照片列表 */
public class PhotoList extends JList implements Parcelable {
    @Expose
    public String order;
    @Expose
    public String sortby;
    @Expose
    public Album album;
    @Expose
    public List<Photo> photos;

    public PhotoList() {
    }

    public PhotoList(Parcel in) {
        super(in);

	    // A two-element array with order at index 0 and sortby at index 1, the same layout
	    // writeToParcel builds; readStringArray rejects any other length.
	    String[] strings = new String[2];
	    in.readStringArray(strings);
	    this.order = strings[0];
	    this.sortby = strings[1];

	    // photos is non-null after unparcelling, while album may come back null if it was written
	    // as null.
	    this.photos = new ArrayList<Photo>();
	    in.readTypedList(photos, Photo.CREATOR);

	    this.album = in.readParcelable(Album.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

	    dest.writeStringArray(new String[]{order, sortby});
	    dest.writeTypedList(photos);
	    dest.writeParcelable(album, flags);
    }

    public static final Creator<PhotoList> CREATOR = new Creator<PhotoList>() {
        public PhotoList createFromParcel(Parcel in) {
            return new PhotoList(in);
        }

        public PhotoList[] newArray(int size) {
            return new PhotoList[size];
        }
    };

    @Override
    public String toString() {
	    return "PhotoList{" +
			    "order='" + order + '\'' +
			    ", sortby='" + sortby + '\'' +
			    ", album=" + album +
			    ", photos=" + photos +
			    super.toString() +
			    "} ";
    }

}
