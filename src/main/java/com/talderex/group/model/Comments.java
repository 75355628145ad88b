/*
 * Holds a comment total and two lists of comments, all comments and popular ones, filled from JSON
 * by Gson with popular_comments mapped to popularComments. The Parcel form is the total as an int
 * followed by the two lists, read back in the same order.
 */
package com.talderex.group.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JData;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Comments extends JData implements Parcelable {
    public static final Parcelable.Creator<Comments> CREATOR = new Parcelable.Creator<Comments>() {

        @Override
        public Comments createFromParcel(Parcel source) {
            return new Comments(source);
        }

        @Override
        public Comments[] newArray(int size) {
            return new Comments[size];
        }
    };

    @Expose
    public int total;

    @Expose
    public List<Comment> comments;

    @Expose
    @SerializedName("popular_comments")
    public List<Comment> popularComments;

    public Comments() {}

    public Comments(Parcel in) {
        // The order matches writeToParcel: total, comments, popularComments. Swapping the two list
        // reads would swap their contents.
        this.total = in.readInt();

        // Each list starts empty and readList appends to it, using Comment's class loader to
        // resolve each stored element class.
        this.comments = new ArrayList<Comment>(0);
        in.readList(this.comments, Comment.class.getClassLoader());

        this.popularComments = new ArrayList<Comment>(0);
        in.readList(this.popularComments, Comment.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeInt(this.total);
        out.writeList(this.comments);
        out.writeList(this.popularComments);
    }

    @Override
    public String toString() {
        return "Comments{" + "total=" + total + ", comments=" + comments + ", " + "" +
                "popular comments=" + popularComments + "}";
    }
}
