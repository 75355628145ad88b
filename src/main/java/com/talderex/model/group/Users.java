/*
 * Holds a titled list of users with a total, where Gson fills the list from the JSON key members.
 * It moves through a Parcel as the total, the title and the User list, in that order.
 */
package com.talderex.model.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JData;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Users extends JData implements Parcelable {

    @Expose
    public int total;
    @Expose
    public String title;
    @Expose
    @SerializedName("members")
    public List<User> users;

    @Override
    public int describeContents() {
        return 0;
    }

    public Users() {
    }

    public Users(Parcel in) {
        this.total = in.readInt();
        this.title = in.readString();
        // Starting from an empty list lets readList append each User rebuilt through User.CREATOR;
        // a null list written out therefore reads back as empty rather than null.
        this.users = new ArrayList<User>(0);
        in.readList(this.users, User.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.total);
        out.writeString(this.title);
        out.writeList(this.users);
    }

    public static final Parcelable.Creator<Users> CREATOR = new Parcelable.Creator<Users>() {
        public Users createFromParcel(Parcel source) {
            return new Users(source);
        }

        public Users[] newArray(int size) {
            return new Users[size];
        }
    };

    @Override
    public String toString() {
        return "Users{" +
                "total=" + total +
                ", title='" + title + '\'' +
                ", users=" + users +
                '}';
    }
}
