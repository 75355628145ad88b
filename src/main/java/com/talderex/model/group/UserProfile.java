/*
 * Gathers a user's activity counts together with the User itself and the groups they have joined,
 * as decoded from JSON by Gson. The Parcel constructor reads the six counts in the order rec,
 * like, topic, reply, join-group and album. It then reads the user and the joined groups as nested
 * Parcelables, matching the order writeToParcel writes these fields.
 */
package com.talderex.model.group;

import android.os.Parcel;

import com.talderex.model.JData;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserProfile extends JData {

    @Expose
    @SerializedName(value = "rec_topic_count")
    public int recTopicCount;
    @Expose
    @SerializedName(value = "like_topic_count")
    public int likeTopicCount;
    @Expose
    @SerializedName(value = "topic_count")
    public int topicCount;
    @Expose
    @SerializedName(value = "reply_topic_count")
    public int replyTopicCount;
    @Expose
    @SerializedName(value = "join_group_count")
    public int joinGroupCount;
    @Expose
    @SerializedName(value = "album_count")
    public int albumCount;
    @Expose
    @SerializedName(value = "user")
    public User user;
    /**
     * SerializedName binds the JSON key join_groups to this field; the annotated keys above map
     * the snake-case counts the same way.
     */
    @Expose
    @SerializedName(value = "join_groups")
    public Groups joinGroups;

    public UserProfile() {
    }

    public UserProfile(Parcel in) {
        this.recTopicCount = in.readInt();
        this.likeTopicCount = in.readInt();
        this.topicCount = in.readInt();
        this.replyTopicCount = in.readInt();
        this.joinGroupCount = in.readInt();
        this.albumCount = in.readInt();
        // User's and Groups' class loaders let readParcelable locate each type's creator; a field
        // written as null reads back as null.
        this.user = in.readParcelable(User.class.getClassLoader());
        this.joinGroups = in.readParcelable(Groups.class.getClassLoader());
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.recTopicCount);
        dest.writeInt(this.likeTopicCount);
        dest.writeInt(this.topicCount);
        dest.writeInt(this.replyTopicCount);
        dest.writeInt(this.joinGroupCount);
        dest.writeInt(this.albumCount);
        dest.writeParcelable(this.user, flags);
        dest.writeParcelable(this.joinGroups, flags);
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public String toString() {
        return "UserProfile{" +
                "recTopicCount=" + recTopicCount +
                ", likeTopicCount=" + likeTopicCount +
                ", topicCount=" + topicCount +
                ", replyTopicCount=" + replyTopicCount +
                ", joinGroupCount=" + joinGroupCount +
                ", albumCount=" + albumCount +
                ", user=" + user +
                '}';
    }
}
