/*
 * Holds one discussion entry whose exposed fields are filled from JSON and which can be passed
 * between Android components as a Parcel. The parcel constructor and writeToParcel must agree on
 * order: superclass state first, then the six strings as one array, then the comment count, then
 * the author as a nested Parcelable. CREATOR sends unparceling back through that constructor.
 */
package com.talderex.model.sns;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.Author;
import com.talderex.model.JData;
import com.google.gson.annotations.Expose;

public class Discussion extends JData implements Parcelable {

    @Expose
    public Author author;
    @Expose
    public int comments_count;
    @Expose
    public String content;
    @Expose
    public String created;
    @Expose
    public String updated;
    @Expose
    public String id;
    @Expose
    public String alt;
    @Expose
    public String title;

    public Discussion() {}
    
    /* parcel */
    
    public Discussion(Parcel source) {
        super(source);
        // The length must equal the six strings writeToParcel packs, because readStringArray
        // rejects an array whose length differs from the stored one.
        String[] array = new String[6];
        source.readStringArray(array);
        this.id = array[0];
        this.alt = array[1];
        this.title = array[2];
        this.content = array[3];
        this.created = array[4];
        this.updated = array[5];
        this.comments_count = source.readInt();
        // Author's class loader lets the nested Parcelable be rebuilt from the class name
        // writeParcelable stored, and a null author written there reads back as null.
        this.author = source.readParcelable(Author.class.getClassLoader());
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
       
        // Each field's place in this literal fixes the index it is read from in the parcel
        // constructor, so both sides must change together.
        dest.writeStringArray(new String[] { id, alt, title, content, created, updated });
        dest.writeInt(comments_count);
        dest.writeParcelable(author, flags);
    }
    
    public static final Creator<Discussion> CREATOR = new Creator<Discussion>() {

        @Override
        public Discussion createFromParcel(Parcel source) {
            return new Discussion(source);
        }

        @Override
        public Discussion[] newArray(int size) {
            return new Discussion[size];
        }

    };
    
    /* end parcel */
    
    @Override
    public String toString() {
        return "Discussion{id='" + id + "', alt='" + alt + "', title='"
                + title + "', content='" + content + "', created='"
                + created + "', updated='" + updated + "', comments_count="
                + comments_count + ", author=" + author + "}";
    }

}
