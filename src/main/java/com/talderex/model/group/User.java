/*
 * Models a user as eight string fields, filled from JSON by Gson with loc_name and large_avatar
 * mapped onto camel-case names, and flattened to a Parcel as a single string array. writeToParcel
 * fills the array slot by slot and the Parcel constructor reads it back by the same indices, so
 * both must keep the same eight-slot order.
 */
package com.talderex.model.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JData;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class User extends JData implements Parcelable {

    @Expose
    public String id;
    @Expose
    public String uid;
    @Expose
    public String name;
    @Expose
    public String alt;
    @Expose
    public String avatar;
    @Expose
    public String created;
    @Expose
    @SerializedName(value = "loc_name")
    public String locName;
    @Expose
    @SerializedName(value = "large_avatar")
    public String largeAvatar;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Slot order is id, uid, name, alt, avatar, created, locName, largeAvatar; the Parcel
        // constructor unpacks in this sequence.
        String[] strings = new String[8];
        strings[0] = this.id;
        strings[1] = this.uid;
        strings[2] = this.name;
        strings[3] = this.alt;
        strings[4] = this.avatar;
        strings[5] = this.created;
        strings[6] = this.locName;
        strings[7] = this.largeAvatar;
        out.writeStringArray(strings);
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        public User[] newArray(int size) {
            return new User[size];
        }
    };

    public User() {
    }

    public User(Parcel in) {
        // The array length must equal the eight written, since readStringArray throws when the
        // lengths differ; a field added to User needs a new slot here and in writeToParcel.
        String[] strings = new String[8];
        in.readStringArray(strings);
        this.id = strings[0];
        this.uid = strings[1];
        this.name = strings[2];
        this.alt = strings[3];
        this.avatar = strings[4];
        this.created = strings[5];
        this.locName = strings[6];
        this.largeAvatar = strings[7];
    }

    @Override
    public String toString() {
        return "User{" +
                "id='" + id + '\'' +
                ", uid='" + uid + '\'' +
                ", name='" + name + '\'' +
                ", alt='" + alt + '\'' +
                ", avatar='" + avatar + '\'' +
                ", created='" + created + '\'' +
                ", locName='" + locName + '\'' +
                ", largeAvatar='" + largeAvatar + '\'' +
                '}';
    }
}
