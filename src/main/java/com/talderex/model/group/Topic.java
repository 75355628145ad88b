/*
 * Models a group topic with its author, group, photos, counts and flags, decoded from JSON by Gson
 * and flattened to a Parcel. writeToParcel and the Parcel constructor share one layout: seven
 * strings packed into a single string array, the author and group as nested Parcelables, the
 * comment and notification counts, the photo list, and a two-slot boolean array. Both sides index
 * these arrays by hand, so the slot numbers and the order of the calls must stay identical between
 * the two methods. The nested Photo type follows the same pattern with an eight-slot string array.
 */
package com.talderex.model.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JData;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Topic extends JData implements Parcelable {

    @Expose
    public String id;
    @Expose
    public boolean liked;
    /**
     * SerializedName maps the JSON key liked_time onto this camel-case field, and the other
     * annotated fields do the same for their keys.
     */
    @Expose
    @SerializedName(value = "liked_time")
    public String likedTime;
    @Expose
    public User author;
    @Expose
    @SerializedName(value = "comments_count")
    public int commentsCount;
    @Expose
    public String updated;
    @Expose
    public String created;
    @Expose
    public String content;
    @Expose
    public String title;
    @Expose
    public List<Photo> photos;
    @Expose
    public String alt;
    @Expose
    public Group group;
    @Expose
    public int n_notifications;
    @Expose
    public boolean locked;

    public Topic() {
    }

    public Topic(Parcel in) {
        // readStringArray fills a caller-sized array and throws if the written array length
        // differs, so this size must match the seven slots filled in writeToParcel.
        String[] strings = new String[7];
        in.readStringArray(strings);
        this.id = strings[0];
        this.updated = strings[1];
        this.created = strings[2];
        this.content = strings[3];
        this.title = strings[4];
        this.alt = strings[5];
        this.likedTime = strings[6];
        this.author = in.readParcelable(User.class.getClassLoader());
        this.group = in.readParcelable(Group.class.getClassLoader());
        this.commentsCount = in.readInt();
        this.n_notifications = in.readInt();
        // readList appends into this list, so a photos list written as null comes back empty
        // instead of null.
        this.photos = new ArrayList<Photo>(0);
        in.readList(this.photos, Photo.class.getClassLoader());
        // Slot 0 holds locked and slot 1 holds liked, matching the array built at the end of
        // writeToParcel.
        boolean[] booleans = new boolean[2];
        in.readBooleanArray(booleans);
        this.locked = booleans[0];
        this.liked = booleans[1];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        String[] strings = new String[7];
        strings[0] = this.id;
        strings[1] = this.updated;
        strings[2] = this.created;
        strings[3] = this.content;
        strings[4] = this.title;
        strings[5] = this.alt;
        strings[6] = this.likedTime;
        dest.writeStringArray(strings);
        dest.writeParcelable(author, flags);
        dest.writeParcelable(group, flags);
        dest.writeInt(this.commentsCount);
        dest.writeInt(this.n_notifications);
        dest.writeList(this.photos);
        // Both flags go out in one boolean array, and the reader depends on locked being first.
        dest.writeBooleanArray(new boolean[]{this.locked, this.liked});
    }

    public static final Parcelable.Creator<Topic> CREATOR = new Parcelable.Creator<Topic>() {
        public Topic createFromParcel(Parcel source) {
            return new Topic(source);
        }

        public Topic[] newArray(int size) {
            return new Topic[size];
        }
    };

    @Override
    public String toString() {
        return "Topic{" +
                "id='" + id + '\'' +
                ", liked=" + liked +
                ", liked_time=" + likedTime +
                ", author=" + author +
                ", commentsCount=" + commentsCount +
                ", updated='" + updated + '\'' +
                ", created='" + created + '\'' +
                ", content='" + content + '\'' +
                ", title='" + title + '\'' +
                ", photos=" + photos +
                ", alt='" + alt + '\'' +
                ", group=" + group +
                ", n_notifications=" + n_notifications +
                '}';
    }

    /**
     * Describes one photo attached to a topic; Topic's readList rebuilds each element through this
     * class's CREATOR.
     */
    public static class Photo extends JData implements Parcelable {

        @Expose
        public String alt;
        @Expose
        public String layout;
        @Expose
        @SerializedName(value = "topic_id")
        public String topicId;
        @Expose
        @SerializedName(value = "seq_id")
        public String seqId;
        @Expose
        @SerializedName(value = "author_id")
        public String authorId;
        @Expose
        public String title;
        @Expose
        public String id;
        @Expose
        @SerializedName(value = "creation_date")
        public String created;

        public Photo() {
        }

        /**
         * Reads the eight strings in the slot order writeToParcel uses: alt, layout, topicId,
         * seqId, authorId, title, id, created. The array size must stay at eight on both sides.
         */
        public Photo(Parcel in) {
            String[] strings = new String[8];
            in.readStringArray(strings);
            this.alt = strings[0];
            this.layout = strings[1];
            this.topicId = strings[2];
            this.seqId = strings[3];
            this.authorId = strings[4];
            this.title = strings[5];
            this.id = strings[6];
            this.created = strings[7];
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            String[] strings = new String[8];
            strings[0] = this.alt;
            strings[1] = this.layout;
            strings[2] = this.topicId;
            strings[3] = this.seqId;
            strings[4] = this.authorId;
            strings[5] = this.title;
            strings[6] = this.id;
            strings[7] = this.created;
            dest.writeStringArray(strings);
        }

        public static final Creator<Photo> CREATOR = new Creator<Photo>() {
            @Override
            public Photo createFromParcel(Parcel source) {
                return new Photo(source);
            }

            @Override
            public Photo[] newArray(int size) {
                return new Photo[size];
            }
        };
    }
}
