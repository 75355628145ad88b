package com.talderex.model.sns;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JList;
import com.talderex.model.User;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of users (an online's participants); the paging fields are handled by JList.
 */
public class Users extends JList implements Parcelable {

    @Expose
    public List<User> users;

    public Users() {}

    public Users(Parcel source) {
        super(source);
        // A fresh list is created, so users is never null after unparceling.
        users = new ArrayList<User>();
        source.readTypedList(users, User.CREATOR);
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(users);
    }

    public static final Creator<Users> CREATOR = new Creator<Users>() {

        @Override
        public Users createFromParcel(Parcel source) {
            return new Users(source);
        }

        @Override
        public Users[] newArray(int size) {
            return new Users[size];
        }

    };

    @Override
    public String toString() {
        return "Users{users=" + users + super.toString() + "} ";
    }
}
