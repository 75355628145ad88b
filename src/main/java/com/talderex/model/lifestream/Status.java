/*
 * Holds one status entry as public fields mapped to JSON keys, and moves it through Android
 * Parcels. The Parcel constructor must read the fields in exactly the order writeToParcel writes
 * them, after the superclass part. A reshare nests another Status, which is parcelled recursively.
 * Equality and hashing use only id, createdAt, title, text and activity. The helpers at the end
 * answer from the nested original when resharedStatus is set, and from this object otherwise.
 */
package com.talderex.model.lifestream;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.talderex.model.Author;
import com.talderex.model.JData;
import com.talderex.model.photo.Photo;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/** 动态 */
public class Status extends JData {
	// fields
	@Expose
	public String id;
	@Expose
	public String type;
	@Expose
	public String title;
	@Expose
	public String text;
	@Expose
	public String activity;
	@SerializedName("created_at")
	@Expose
	public String createdAt;
	/**
	 * Kept as an int; canReply() treats only the value 1 as true, so 0, 2 or -1 all mean no.
	 */
	@SerializedName("can_reply")
	@Expose
	public int canReply;           // 可以评论/转发
	@SerializedName("liked")
	@Expose
	public boolean isLiked;
	@SerializedName("like_count")
	@Expose
	public int likeCount;          // 喜欢
	@SerializedName("comments_count")
	@Expose
	public int commentsCount;      // 评论
	@SerializedName("reshare_id")
	@Expose
	public String reshareId;       // 转发
	@SerializedName("reshared_count")
	@Expose
	public int resharedCount;      // 转发
	/**
	 * A non-null value marks this object as a reshare wrapper; getRealStatus, isReshare,
	 * isResharedByMe and getReshareId all branch on it.
	 */
	@SerializedName("reshared_status")
	@Expose
	public Status resharedStatus;  // 原状态
	@Expose
	public String source;
	@Expose
	public Author author;
	@Expose
	public Attachment attachment;
	@SerializedName("media")
	@Expose
	public List<Media> medias;
	@Expose
	public List<Photo> photos;
	@Expose
	public List<Entity> entities;
	@SerializedName("is_interest")
	@Expose
	public boolean isInterest;
	@SerializedName("interest_type")
	@Expose
	public String interestType;

	/** default constructor */
	public Status() {
	}

	/**
	 * Reads in the same sequence writeToParcel writes. Inserting, removing or reordering one read
	 * without the matching write shifts every later field.
	 */
	public Status(Parcel in) {
		super(in);

		this.id = in.readString();
		this.type = in.readString();
		this.title = in.readString();
		this.text = in.readString();
		this.activity = in.readString();
		this.createdAt = in.readString();
		this.canReply = in.readInt();
		// Booleans travel as ints: 1 reads as true and any other value as false, matching the 1/0
		// written below.
		this.isLiked = in.readInt() == 1;
		this.likeCount = in.readInt();
		this.commentsCount = in.readInt();
		this.reshareId = in.readString();
		this.resharedCount = in.readInt();
		// The nested status is rebuilt through Status.CREATOR again, so a reshare of a reshare
		// recurses; a status written as null comes back null.
		this.resharedStatus = in.readParcelable(Status.class.getClassLoader());
		this.source = in.readString();
		this.author = in.readParcelable(Author.class.getClassLoader());
		this.attachment = in.readParcelable(Attachment.class.getClassLoader());
		// Each list gets a fresh ArrayList before readTypedList fills it, so medias, photos and
		// entities are non-null after unparcelling.
		this.medias = new ArrayList<Media>();
		in.readTypedList(medias, Media.CREATOR);
		this.photos = new ArrayList<Photo>();
		in.readTypedList(photos, Photo.CREATOR);
		this.entities = new ArrayList<Entity>();
		in.readTypedList(entities, Entity.CREATOR);
		this.isInterest = in.readInt() == 1;
		this.interestType = in.readString();
	}

	/**
	 * The superclass part goes first, then every field in the order the Parcel constructor reads
	 * it.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);

		dest.writeString(this.id);
		dest.writeString(this.type);
		dest.writeString(this.title);
		dest.writeString(this.text);
		dest.writeString(this.activity);
		dest.writeString(this.createdAt);
		dest.writeInt(this.canReply);
		dest.writeInt(this.isLiked ? 1 : 0);
		dest.writeInt(this.likeCount);
		dest.writeInt(this.commentsCount);
		dest.writeString(this.reshareId);
		dest.writeInt(this.resharedCount);
		dest.writeParcelable(this.resharedStatus, flags);
		dest.writeString(this.source);
		dest.writeParcelable(this.author, flags);
		dest.writeParcelable(this.attachment, flags);
		dest.writeTypedList(this.medias);
		dest.writeTypedList(this.photos);
		dest.writeTypedList(this.entities);
		dest.writeInt(isInterest ? 1 : 0);
		dest.writeString(this.interestType);
	}

	/** default creator */
	public static final Parcelable.Creator<Status> CREATOR = new Parcelable.Creator<Status>() {
		public Status createFromParcel(Parcel in) {
			return new Status(in);
		}

		public Status[] newArray(int size) {
			return new Status[size];
		}
	};

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("Status{");
		sb.append("activity='").append(activity).append('\'');
		sb.append(", id='").append(id).append('\'');
		sb.append(", type='").append(type).append('\'');
		sb.append(", title='").append(title).append('\'');
		sb.append(", text='").append(text).append('\'');
		sb.append(", createdAt='").append(createdAt).append('\'');
		sb.append(", canReply=").append(canReply);
		sb.append(", isLiked=").append(isLiked);
		sb.append(", likeCount=").append(likeCount);
		sb.append(", reshareId=").append(reshareId);
		sb.append(", resharedCount=").append(resharedCount);
		sb.append(", resharedStatus=").append(resharedStatus);
		sb.append(", source=").append(source);
		sb.append(", user=").append(author);
		sb.append(", attachment=").append(attachment);
		sb.append(", media=").append(medias);
		sb.append(", photos=").append(photos);
		sb.append(", entities=").append(entities);
		sb.append(", commentsCount=").append(commentsCount);
		sb.append(", isInterest=").append(isInterest);
		sb.append(", interestType=").append(interestType);
		sb.append('}');
		return sb.toString();
	}

	/**
	 * Counts, like state, author and attachments are ignored, so a copy with refreshed counters
	 * still compares equal. id and createdAt on this object are dereferenced without a null check
	 * and must be set; title, text and activity may be null on either side.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

        Status status = (Status) o;

        if (activity != null ? !activity.equals(status.activity) : status.activity != null) return false;
        if (!createdAt.equals(status.createdAt)) return false;
        if (!id.equals(status.id)) return false;
        if (text != null ? !text.equals(status.text) : status.text != null) return false;
        if (title != null ? !title.equals(status.title) : status.title != null) return false;

        return true;
	}

	/**
	 * Uses the same five fields as equals, keeping hashes consistent with equality; a null title,
	 * text or activity contributes 0.
	 */
	@Override
	public int hashCode() {
        int result = id.hashCode();
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (text != null ? text.hashCode() : 0);
        result = 31 * result + (activity != null ? activity.hashCode() : 0);
        result = 31 * result + createdAt.hashCode();
        return result;
	}

    /**
     * For a reshare wrapper this returns the nested original, otherwise this object itself.
     */
    public Status getRealStatus() {
        return resharedStatus == null ? this : resharedStatus;
    }

    /**
     * Tests the original's reshareId when this is a wrapper, else its own; TextUtils.isEmpty
     * treats both null and "" as not reshared.
     */
    public boolean isResharedByMe() {
        if (resharedStatus != null) {
            return !TextUtils.isEmpty(resharedStatus.reshareId);
        }
        return !TextUtils.isEmpty(reshareId);
    }

    public String getReshareId() {
        return resharedStatus != null ? resharedStatus.reshareId : reshareId;
    }

    public boolean isReshare() {
        return resharedStatus != null;
    }

    public boolean canReply() {
        return canReply == 1;
    }
}
