/*
 * Models a note with an author, comments and images, filled from JSON through exposed fields, some
 * of them mapped by serialized name, and carried between components as a Parcel. Parcelling writes
 * superclass state, then nine strings, three counts and two flags, each group as a single array,
 * then the author, then the comments and the images as typed lists. The Parcel constructor reads
 * these groups back in exactly that order. The nested Image follows the same pattern for its own
 * three fields and supplies the CREATOR used for the image list.
 */
package com.talderex.model.sns;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.Author;
import com.talderex.model.Comment;
import com.talderex.model.JData;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Note extends JData implements Parcelable {

    /**
     * One image attached to a note, parcelled as superclass state followed by index, id and url,
     * which Image(Parcel) reads back positionally in that order.
     */
    public static final class Image extends JData { 
        
        @Expose
        public int index;
        
        @Expose
        public String id;
        
        @Expose
        public String url;
        
        public Image() { }
       
        /* parcel */
        
        public Image(Parcel source) {
            super(source);
            index = source.readInt();
            id = source.readString();
            url = source.readString();
        }
        
        @Override
        public String toString() {
            return "Image{index=" + index + ", id='" + id  + "'" + ", url='" + url + "'}";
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
            dest.writeInt(index);
            dest.writeString(id);
            dest.writeString(url);
        }
        
        public static final Creator<Image> CREATOR = new Creator<Image>() {

            @Override
            public Image createFromParcel(Parcel source) {
                return new Image(source);
            }

            @Override
            public Image[] newArray(int size) {
                return new Image[size];
            }

        };
        
        /* end parcel */
        
    }

    @Expose
    public String id;

    @Expose
    public String alt;

    @Expose
    public String title;

    @Expose
    public String summary;

    @Expose
    public String content;

    @Expose
    public String privacy;

    @Expose
    public String format;
    
    /**
     * SerializedName ties the JSON key to the camel-case field, while the unannotated fields use
     * their own names as keys.
     */
    @Expose
    @SerializedName("publish_time")
    public String publishTime;

    @Expose
    @SerializedName("update_time")
    public String updateTime;
    
    @Expose
    @SerializedName("comments_count")
    public int commentCount;
    
    @Expose
    @SerializedName("liked_count")
    public int likedCount;
    
    @Expose
    @SerializedName("recs_count")
    public int recsCount;
    
    @Expose
    @SerializedName("can_reply")
    public boolean canReply;
    
    @Expose
    public boolean liked;

    @Expose
    public Author author;

    @Expose
    public List<Comment> comments;

    @Expose
    public List<Image> images;

    public Note() {}

    /* parcel */
    
    public Note(Parcel source) {
        super(source);
        // The nine slots follow the write order in writeToParcel, not the declaration order, so
        // privacy sits at index 4 before content at 5, and updateTime at 7 comes before
        // publishTime at 8.
        String[] array = new String[9];
        source.readStringArray(array);
        id = array[0];
        alt = array[1];
        title = array[2];
        summary = array[3];
        privacy = array[4];
        content = array[5];
        format = array[6];
        updateTime = array[7];
        publishTime = array[8];
        
        // The counts come back as comments, likes and recommendations, the order writeIntArray
        // used; a length other than three makes readIntArray throw.
        int[] intArray = new int[3];
        source.readIntArray(intArray);
        commentCount = intArray[0];
        likedCount = intArray[1];
        recsCount = intArray[2];
        
        boolean[] boolArray = new boolean[2];
        // readBooleanArray also checks the stored length against this two-slot array, so canReply
        // and liked must stay paired on both sides.
        source.readBooleanArray(boolArray);
        canReply = boolArray[0];
        liked = boolArray[1];

        author = source.readParcelable(Author.class.getClassLoader());
        
        // readTypedList fills the given list by calling the element CREATOR, so comments must use
        // Comment.CREATOR and be read before images, mirroring the write order.
        comments = new ArrayList<Comment>();
        source.readTypedList(comments, Comment.CREATOR);
        images = new ArrayList<Note.Image>();
        source.readTypedList(images, Image.CREATOR);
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
        
        dest.writeStringArray(new String[] { id, alt, title, summary, privacy, content, 
                format, updateTime, publishTime });
        dest.writeIntArray(new int[] {commentCount, likedCount, recsCount});
        dest.writeBooleanArray(new boolean[] { canReply, liked});
        
        dest.writeParcelable(author, flags);
        // writeTypedList writes each element without its class name, which is why the reader has
        // to supply the element CREATOR rather than a class loader.
        dest.writeTypedList(comments);
        dest.writeTypedList(images);
    }

    /**
     * Android looks up this static field by name when it rebuilds a Note from a Parcel.
     */
    public static final Parcelable.Creator<Note> CREATOR = new Parcelable.Creator<Note>() {

        @Override
        public Note createFromParcel(Parcel source) {
            return new Note(source);
        }

        @Override
        public Note[] newArray(int size) {
            return new Note[size];
        }

    };
    
    /* end parcel */

    @Override
    public String toString() {
        // Comments and images are left out of this text form.
        return "Note{id='" + id + "', alt='" + alt + "', title='" + title + "'"
                + ", summary='" + summary + "'"
                + ", content='" + content + "'"
                + ", format='" + format + "'"
                + ", privacy='" + privacy + "'"
                + ", publish_time='" + publishTime + "'"
                + ", update_time='" + updateTime + "'"
                + ", comment_count=" + commentCount
                + ", liked_count=" + likedCount
                + ", recs_count=" + recsCount
                + ", can_reply=" + canReply
                + ", liked=" + liked
                + ", author=" + author
                + "}";
    }

}
