/*
 * Describes one photo as public fields mapped to JSON keys, and moves it through Parcels.
 * writeToParcel packs thirteen strings and four ints into arrays, then writes the liked flag,
 * author, sizes, comments and finally large. The Parcel constructor unpacks them in that same
 * order.
 */
package com.talderex.model.photo;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.Author;
import com.talderex.model.Comment;
import com.talderex.model.JData;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * 照片
 */
public class Photo extends JData implements Parcelable {
    public static final int KIND = 1025;

    @Expose
    public String id;
    @Expose
    public String alt;
    @Expose
    public String desc;
    @Expose
    public String privacy;
    @Expose
    public String created;
    @Expose
    @SerializedName("recs_count")
    public int recsCount;
    @Expose
    @SerializedName("liked_count")
    public int likedCount;
    @Expose
    @SerializedName("comments_count")
    public int commentsCount;

    @Expose
    public String icon;
    @Expose
    public String thumb;
    @Expose
    public String cover;
    @Expose
    public String image;
    @Expose
    public String large;
    @Expose
    public int position;
    @Expose
    @SerializedName("prev_photo")
    public String prevPhoto;
    @Expose
    @SerializedName("next_photo")
    public String nextPhoto;

    @Expose
    public boolean liked;
    @Expose
    @SerializedName("album_id")
    public String albumId;
    @Expose
    @SerializedName("album_title")
    public String albumTitle;
    @Expose
    public Author author;
    @Expose
    public List<Comment> comments;
    @Expose
    public PhotoSizes sizes;

    public Photo() {
    }

    public Photo(Parcel in) {
        super(in);

	    // The length must match the thirteen strings written, or readStringArray rejects it. The
	    // index order is id, alt, desc, privacy, created, icon, thumb, cover, image, prevPhoto,
	    // nextPhoto, albumId, albumTitle, which differs from the field declaration order.
	    String[] strings = new String[13];
	    in.readStringArray(strings);
	    this.id = strings[0];
	    this.alt = strings[1];
	    this.desc = strings[2];
	    this.privacy = strings[3];
	    this.created = strings[4];
	    this.icon = strings[5];
	    this.thumb = strings[6];
	    this.cover = strings[7];
	    this.image = strings[8];
        this.prevPhoto = strings[9];
        this.nextPhoto = strings[10];
	    this.albumId = strings[11];
	    this.albumTitle = strings[12];

	    // Holds four ints, with commentsCount third and position last, mirroring the int array
	    // literal in writeToParcel.
	    int[] ints = new int[4];
	    in.readIntArray(ints);
	    this.recsCount = ints[0];
	    this.likedCount = ints[1];
        this.commentsCount = ints[2];
        this.position = ints[3];

	    this.liked = in.readInt() == 1;
	    // author and sizes may be null on the wire, and readParcelable then returns null.
	    this.author = in.readParcelable(Author.class.getClassLoader());
	    this.sizes = in.readParcelable(PhotoSizes.class.getClassLoader());

	    // comments ends up a non-null list because a fresh ArrayList is filled here.
	    this.comments = new ArrayList<Comment>();
	    in.readTypedList(comments, Comment.CREATOR);

        // large is read last, outside the string array, because writeToParcel appends it after the
        // comments. Moving it into the array would mean changing both sides and both array
        // lengths.
        this.large = in.readString();
    }

    /**
     * Only delegates to JData.
     */
    @Override
    public String jsonString() {
        return super.jsonString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Each field's position in this array literal fixes where it lands on the wire. The
        // constructor's index mapping must be kept identical.
        dest.writeStringArray(new String[]{id, alt, desc, privacy, created, icon, thumb, cover, image, prevPhoto, nextPhoto, albumId, albumTitle});
        dest.writeIntArray(new int[]{recsCount, likedCount, commentsCount, position});
	    // liked goes as 1 or 0 and is read back by comparing with 1.
	    dest.writeInt(liked ? 1 : 0);
	    dest.writeParcelable(author, flags);
	    dest.writeParcelable(sizes, flags);
	    dest.writeTypedList(comments);

        dest.writeString(large);
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public String toString() {
        return "Photo{" +
                "id='" + id + '\'' +
                ", alt='" + alt + '\'' +
                ", desc='" + desc + '\'' +
                ", privacy='" + privacy + '\'' +
                ", created='" + created + '\'' +
                ", recs_count=" + recsCount +
                ", liked_count=" + likedCount +
                ", comments_count=" + commentsCount +
                ", icon='" + icon + '\'' +
                ", thumb='" + thumb + '\'' +
                ", cover='" + cover + '\'' +
                ", image='" + image + '\'' +
                ", large='" + large + '\'' +
                ", position=" + position +
                ", prev_photo='" + prevPhoto + '\'' +
                ", next_photo='" + nextPhoto + '\'' +
                ", liked=" + liked +
                ", album_id='" + albumId + '\'' +
                ", album_title='" + albumTitle + '\'' +
                ", author=" + author +
                ", sizes=" + sizes +
                '}';
    }

    public static final Creator<Photo> CREATOR = new Creator<Photo>() {
        public Photo createFromParcel(Parcel in) {
            return new Photo(in);
        }

        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };

}
