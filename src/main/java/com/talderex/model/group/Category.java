package com.talderex.model.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JData;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * One group-tag category: a title and the tags under it. GET /v2/group/group_tags returns a bare
 * array of these.
 */
public class Category extends JData implements Parcelable {

    @Expose
    public String title;
    @Expose
    public List<String> tags;

    public Category() {
    }

    /**
     * Read order title, tags matches writeToParcel; tags is never null after unparcelling.
     */
    public Category(Parcel in) {
        this.title = in.readString();
        this.tags = new ArrayList<String>();
        in.readStringList(this.tags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.title);
        out.writeStringList(this.tags);
    }

    public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
        public Category createFromParcel(Parcel source) {
            return new Category(source);
        }

        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    @Override
    public String toString() {
        return "Category{" +
                "title='" + title + '\'' +
                ", tags=" + tags +
                '}';
    }
}
