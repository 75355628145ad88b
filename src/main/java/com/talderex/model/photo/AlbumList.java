/*
 * Holds a page of albums plus a user on top of the JList base, and moves them through Parcels in
 * one fixed order both ways: the base part, then the album list, then the user.
 */
package com.talderex.model.photo;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JList;
import com.talderex.model.User;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/** 相册列表 */
public class AlbumList extends JList implements Parcelable {
    @Expose
    public User user;
    @Expose
    public List<Album> albums;

    public AlbumList() {
    }

    public AlbumList(Parcel in) {
        super(in);

        // A fresh list is handed to readTypedList, so albums is non-null after unparcelling;
        // Album.CREATOR rebuilds each element.
        this.albums = new ArrayList<Album>();
        in.readTypedList(albums, Album.CREATOR);

        this.user = in.readParcelable(User.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeTypedList(albums);
        // The user follows the albums on the wire, so it must stay last on both sides.
        dest.writeParcelable(user, flags);
    }

    public static final Creator<AlbumList> CREATOR = new Creator<AlbumList>() {
        public AlbumList createFromParcel(Parcel in) {
            return new AlbumList(in);
        }

        public AlbumList[] newArray(int size) {
            return new AlbumList[size];
        }
    };

    @Override
    public String toString() {
        return "AlbumList{" +
                "user=" + user +
                ", albums=" + albums +
                super.toString() +
                "} ";
    }

}
