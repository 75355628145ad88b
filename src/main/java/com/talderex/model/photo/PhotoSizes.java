/*
 * Stores five lists of integers, one each for icon, thumb, cover, image and large, mapped from
 * JSON. It moves them through Parcels as generic lists in that fixed order, which the Parcel
 * constructor reads back in the same sequence.
 */
package com.talderex.model.photo;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JData;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/** 尺寸 */
public class PhotoSizes extends JData implements Parcelable {
	@Expose
	public List<Integer> icon;
	@Expose
	public List<Integer> thumb;
	@Expose
	public List<Integer> cover;
	@Expose
	public List<Integer> image;
	@Expose
	public List<Integer> large;

    public PhotoSizes() {
    }

    public PhotoSizes(Parcel in) {
        super(in);

	    // Each list starts empty and readList appends the parcelled values, so all five are
	    // non-null afterwards; the Integer class loader is supplied for the boxed elements.
	    this.icon = new ArrayList<Integer>();
	    in.readList(icon, Integer.class.getClassLoader());
        this.thumb = new ArrayList<Integer>();
        in.readList(thumb, Integer.class.getClassLoader());
        this.cover = new ArrayList<Integer>();
        in.readList(cover, Integer.class.getClassLoader());
        this.image = new ArrayList<Integer>();
        in.readList(image, Integer.class.getClassLoader());
        this.large = new ArrayList<Integer>();
        in.readList(large, Integer.class.getClassLoader());
    }

    @Override
    public String jsonString() {
        return super.jsonString();
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
	    // The order of these five writes is the wire format and must match the reads in the Parcel
	    // constructor; reordering either side misassigns the lists.
	    dest.writeList(icon);
	    dest.writeList(thumb);
        dest.writeList(cover);
        dest.writeList(image);
	    dest.writeList(large);
    }

    public static final Creator<PhotoSizes> CREATOR = new Creator<PhotoSizes>() {
        public PhotoSizes createFromParcel(Parcel in) {
            return new PhotoSizes(in);
        }

        public PhotoSizes[] newArray(int size) {
            return new PhotoSizes[size];
        }
    };

	@Override
	public String toString() {
		return "PhotoSizes{" +
				"icon=" + icon +
				", thumb=" + thumb +
				", cover=" + cover +
				", image=" + image +
				", large=" + large +
				'}';
	}

}
