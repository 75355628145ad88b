/*
 * Describes one album as public fields mapped to JSON keys, and moves it through Parcels. Strings
 * and ints are packed into fixed-length arrays, followed by the liked flag, author, sizes, the two
 * remaining flags and order. The Parcel constructor must unpack them in exactly that sequence.
 */
package com.talderex.model.photo;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.Author;
import com.talderex.model.JData;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** 相册 */
public class Album extends JData implements Parcelable {
    @Expose
    public String id;
    @Expose
    public String alt;
    @Expose
    public String title;
    @Expose
    public String desc;
    @Expose
    public String privacy;
    @Expose
    public String created;
    @Expose
    public String updated;
    @Expose
    public int size;
    @Expose
    @SerializedName("recs_count")
    public int recsCount;
    @Expose
    @SerializedName("liked_count")
    public int likedCount;
    @Expose
    public boolean liked;
    @Expose
    public String icon;
    @Expose
    public String thumb;
    @Expose
    public String cover;
    @Expose
    public String image;
    @Expose
    public Author author;
    @Expose
    public PhotoSizes sizes;
	@Expose
	@SerializedName("need_watermark")
	public boolean watermark;
	/**
	 * Filled from the JSON key reply_limit; nothing here interprets it beyond storing and
	 * parcelling it.
	 */
	@Expose
	@SerializedName("reply_limit")
	public boolean noReply;
	@Expose
	@SerializedName("photo_order")
	public String order;

    public Album() {}

    public Album(Parcel in) {
	    super(in);

        // The length must equal the eleven entries writeToParcel packs, because readStringArray
        // rejects a mismatched length. In this order icon, thumb, cover and image come after
        // updated, unlike the field declarations.
        String[] strings = new String[11];
        in.readStringArray(strings);
        this.id = strings[0];
        this.alt = strings[1];
        this.title = strings[2];
        this.desc = strings[3];
        this.privacy = strings[4];
        this.created = strings[5];
        this.updated = strings[6];
        this.icon = strings[7];
        this.thumb = strings[8];
        this.cover = strings[9];
        this.image = strings[10];

        // Holds three ints in the order size, recsCount, likedCount. Adding a counter means
        // growing both this array and the one written in writeToParcel.
        int[] ints = new int[3];
        in.readIntArray(ints);
        this.size = ints[0];
        this.recsCount = ints[1];
        this.likedCount = ints[2];

	    // Booleans travel as ints: 1 reads as true and any other value as false.
	    this.liked = in.readInt() == 1;

	    // Author and sizes may have been written as null and then come back null.
	    this.author = in.readParcelable(Author.class.getClassLoader());
	    this.sizes = in.readParcelable(PhotoSizes.class.getClassLoader());

		this.watermark = in.readInt() == 1;
		this.noReply = in.readInt() == 1;

		this.order = in.readString();
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
	    super.writeToParcel(dest, flags);

        // The order of this array literal is the wire format: index 0 is id, through index 10,
        // which is image. It matches the reads in the Parcel constructor.
        dest.writeStringArray(new String[]{id, alt, title, desc, privacy, created, updated, icon, thumb, cover, image});
        dest.writeIntArray(new int[]{size, recsCount, likedCount});
	    dest.writeInt(liked ? 1 : 0);
	    dest.writeParcelable(author, flags);
	    dest.writeParcelable(sizes, flags);

	    // watermark goes before noReply. Swapping these two lines without swapping the reads would
	    // silently exchange the flags.
	    dest.writeInt(watermark ? 1 : 0);
	    dest.writeInt(noReply ? 1 : 0);

	    dest.writeString(order);
    }

    public static final Creator<Album> CREATOR = new Creator<Album>() {
        public Album createFromParcel(Parcel in) {
            return new Album(in);
        }

        public Album[] newArray(int size) {
            return new Album[size];
        }
    };

    @Override
    public String toString() {
        return "Album{" +
                "id='" + id + '\'' +
                ", alt='" + alt + '\'' +
                ", title='" + title + '\'' +
                ", desc='" + desc + '\'' +
                ", privacy='" + privacy + '\'' +
                ", created='" + created + '\'' +
                ", updated='" + updated + '\'' +
                ", size=" + size +
                ", recs_count=" + recsCount +
                ", liked_count=" + likedCount +
                ", liked=" + liked +
                ", icon='" + icon + '\'' +
                ", thumb='" + thumb + '\'' +
                ", cover='" + cover + '\'' +
                ", image='" + image + '\'' +
                ", author=" + author +
                ", sizes=" + sizes +
                ", watermark=" + watermark +
                ", noReply=" + noReply +
                ", order=" + order +
                '}';
    }

}
