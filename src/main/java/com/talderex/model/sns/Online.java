/*
 * Models an online event entry with text fields, counters, flags, tag and photo string lists and
 * an owner, filled from JSON through exposed fields and passed between components as a Parcel.
 * writeToParcel emits superclass state, then fifteen strings as one array, four counters, two
 * flags, the tags list, the photos list and finally the owner. The Parcel constructor reads them
 * back in that same sequence, and CREATOR sends unparceling through it.
 */
package com.talderex.model.sns;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.Author;
import com.talderex.model.JData;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Online extends JData implements Parcelable {
    
    public static final int KIND = 2001;
    
    @Expose
    public String id;
    @Expose
    public String alt;
    @Expose
    public String title;
    @Expose
    public String desc;
    @Expose
    public String created;
    @Expose
    public String begin_time;
    @Expose
    public String end_time;
    
    @Expose
    public List<String> tags;
    
    @Expose
    public String related_url;
    
    @Expose
    public String shuo_topic;
    @Expose
    public String group_id;
    @Expose
    public String album_id;
    
    @Expose
    public int participant_count;
    @Expose
    public int photo_count;
    @Expose
    public int liked_count;
    @Expose
    public int recs_count;
    
    @Expose
    public String icon;
    @Expose
    public String thumb;
    @Expose
    public String cover;
    @Expose
    public String image;
    
    @Expose
    public Author owner;
    
    @Expose
    public boolean liked;
    @Expose
    public boolean participated;
    
    @Expose
    public List<String> photos;
    
    public Online() {}
    
    /* parcel */
    
    public Online(Parcel source) {
        super(source);

        // The fifteen slots match the fifteen strings written in writeToParcel, and the indices
        // follow that array: related_url sits at 7, between end_time and shuo_topic, even though
        // tags is declared between them.
        String[] stringArray = new String[15];
        source.readStringArray(stringArray);
        id = stringArray[0];
        alt = stringArray[1];
        title = stringArray[2];
        desc = stringArray[3];
        created = stringArray[4];
        begin_time = stringArray[5];
        end_time = stringArray[6];
        related_url = stringArray[7];
        shuo_topic = stringArray[8];
        group_id = stringArray[9];
        album_id = stringArray[10];
        icon = stringArray[11];
        thumb = stringArray[12];
        cover = stringArray[13];
        image = stringArray[14];
        
        // The counters are in write order: participants, photos, likes, recommendations;
        // readIntArray throws if the stored length is not four.
        int[] intArray = new int[4];
        source.readIntArray(intArray);
        participant_count = intArray[0];
        photo_count = intArray[1];
        liked_count = intArray[2];
        recs_count = intArray[3];
        
        // liked comes before participated, as in writeBooleanArray; a length mismatch throws here
        // too.
        boolean[] boolArray = new boolean[2];
        source.readBooleanArray(boolArray);
        liked = boolArray[0];
        participated = boolArray[1];
        
        // Each list is created empty because readList appends into it, and tags must be read
        // before photos because that is the order they were written.
        tags = new ArrayList<String>();
        source.readList(tags, String.class.getClassLoader());
        photos = new ArrayList<String>();
        source.readList(photos, String.class.getClassLoader());
        
        // The owner comes last, after both lists, and is rebuilt with Author's class loader; a
        // null owner written by writeParcelable reads back as null.
        owner = source.readParcelable(Author.class.getClassLoader());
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
        
        // Adding a string here requires growing the constructor's array to the same length, since
        // readStringArray rejects a mismatch.
        dest.writeStringArray(new String[] { id, alt, title, desc, created,
                begin_time,  end_time, related_url,
                shuo_topic, group_id, album_id, icon, thumb, cover, image });
        
        dest.writeIntArray(new int[] {participant_count, photo_count, liked_count, recs_count });
        dest.writeBooleanArray(new boolean[] { liked, participated });
        
        // writeList stores each String as a tagged value, which readList decodes in the
        // constructor.
        dest.writeList(tags);
        dest.writeList(photos);
        
        dest.writeParcelable(owner, flags);
    }
    
    public static final Creator<Online> CREATOR = new Creator<Online>() {

        @Override
        public Online createFromParcel(Parcel source) {
            return new Online(source);
        }

        @Override
        public Online[] newArray(int size) {
            return new Online[size];
        }

    };
    
    /* end parcel */

    @Override
    public String toString() {
        return "Online{id='" + id + "'" + ", alt='" + alt + "'" + ", title='" + title + "'"
                + ", desc='" + desc + "'"
                + ", created='" + created + "'"
                + ", begin_time='" + begin_time + "'"
                + ", end_time='" + end_time + "'"
                + ", tags=" + tags
                + ", related_url='" + related_url + "'"
                + ", shuo_topic='" + shuo_topic + "'"
                + ", group_id='" + group_id + "'"
                + ", album_id='" + album_id + "'"
                + ", participant_count=" + participant_count
                + ", photo_count=" + photo_count
                + ", liked_count=" + liked_count
                + ", recs_count=" + recs_count
                + ", icon='" + icon + "'"
                + ", thumb='" + thumb + "'"
                + ", cover='" + cover + "'"
                + ", image='" + image + "'"
                + ", owner=" + owner
                + ", liked=" + liked
                + ", participated=" + participated
                + ", photos=" + photos
                + "}";
    }
}
