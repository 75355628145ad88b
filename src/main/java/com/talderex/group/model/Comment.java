/*
 * Holds a single comment, filled from JSON by Gson: its id, text, time, vote count, author and an
 * optional quoted comment of the same type. Its parcel holds the four strings as one array, then
 * the author, then the quoted comment. Each of the last two is written with writeParcelable and
 * read back in that same order.
 */
package com.talderex.group.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JData;
import com.talderex.model.group.User;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Comment extends JData implements Parcelable {
    public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {

        @Override
        public Comment createFromParcel(Parcel source) {
            return new Comment(source);
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };

    @Expose
    public String id;

    @Expose
    public User author;

    @Expose
    public String text;

    @Expose
    public String time;

    @Expose
    @SerializedName("vote_count")
    public String voteCount;

    @Expose
    @SerializedName("quote_comment")
    public Comment quoteComment;

    public Comment() {}

    public Comment(Parcel in) {
        // Indexes must keep writeToParcel's order: id, text, time, voteCount.
        String[] strs = new String[4];
        in.readStringArray(strs);
        this.id = strs[0];
        this.text = strs[1];
        this.time = strs[2];
        this.voteCount = strs[3];

        this.author = in.readParcelable(User.class.getClassLoader());
        // The quoted comment is itself a Comment, so this constructor runs again for it; a null
        // quote reads back as null, which ends the chain.
        this.quoteComment = in.readParcelable(Comment.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeStringArray(new String[]{
                this.id, this.text, this.time, this.voteCount
        });

        out.writeParcelable(this.author, i);
        out.writeParcelable(this.quoteComment, i);
    }

    @Override
    public String toString() {
        return "Comment{" + "id='" + id + '\'' + ", author=" + author + ", text='" + text +
        '\'' + ", time='" + time + '\'' + ", voteCount= " + voteCount +
        ", quoteComment=" + quoteComment + '}';
    }
}
