/*
 * Holds a group record from JSON, including its owner and admin users, and parcels it for Android.
 * The parcel layout is fixed: twelve strings in one array, the owner as a nested parcelable,
 * isMember in a one-element boolean array, memberCount and n_topic in a two-element int array,
 * then the admins list. The Parcel constructor reads these blocks in the order writeToParcel
 * writes them, so a new field must go into both at the same position.
 */
package com.talderex.model.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JData;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Group extends JData implements Parcelable {

    public static final Parcelable.Creator<Group> CREATOR = new Parcelable.Creator<Group>() {
        public Group createFromParcel(Parcel in) {
            return new Group(in);
        }

        public Group[] newArray(int size) {
            return new Group[size];
        }
    };

    @Expose public String id;
    @Expose public String name;
    @Expose public User owner;
    @Expose public List<User> admins;
    @Expose @SerializedName("member_count") public int memberCount;
    @Expose public String created;
    @Expose public String avatar;
    @Expose public String desc;
    @Expose @SerializedName("is_member") public boolean isMember;
    @Expose @SerializedName("join_type") public String joinType;
    @Expose public int n_topic;
    @Expose @SerializedName("member_role") public String memberRole;
    @Expose public String domain;
    @Expose public String alt;
    @Expose @SerializedName("member_role_name") public String memberRoleName;
    @Expose @SerializedName("admin_role_name") public String adminRoleName;
    @Expose @SerializedName("large_avatar") public String largeAvatar;

    /**
     * No JData part is read here, which matches writeToParcel writing none. Each array must be
     * read with the length it was written with.
     */
    public Group(Parcel in) {
        String[] strArray = new String[12];
        in.readStringArray(strArray);
        this.id = strArray[0];
        this.name = strArray[1];
        this.created = strArray[2];
        this.avatar = strArray[3];
        this.desc = strArray[4];
        this.joinType = strArray[5];
        this.memberRole = strArray[6];
        this.domain = strArray[7];
        this.alt = strArray[8];
        this.memberRoleName = strArray[9];
        this.adminRoleName = strArray[10];
        this.largeAvatar = strArray[11];

        // owner may be null: writeParcelable writes a null marker, and readParcelable turns it
        // back into null. The User class loader lets the nested User be recreated.
        this.owner = in.readParcelable(User.class.getClassLoader());

        boolean[] booleanArray = new boolean[1];
        in.readBooleanArray(booleanArray);
        this.isMember = booleanArray[0];

        int[] intArray = new int[2];
        in.readIntArray(intArray);
        this.memberCount = intArray[0];
        this.n_topic = intArray[1];

        // admins is always a new, non-null list after unparceling, filled with the User objects
        // that writeList wrote.
        this.admins = new ArrayList<User>();
        in.readList(this.admins, User.class.getClassLoader());

    }

    public Group() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeStringArray(new String[]{this.id, this.name, this.created, this.avatar, this.desc, this.joinType,
                this.memberRole, this.domain, this.alt, this.memberRoleName, this.adminRoleName, this.largeAvatar});

        // The caller's flags are passed on to the nested owner.
        out.writeParcelable(this.owner, i);
        out.writeBooleanArray(new boolean[]{this.isMember});
        out.writeIntArray(new int[]{this.memberCount, this.n_topic});
        // writeList writes each admin as a Parcelable value; readList in the Parcel constructor
        // rebuilds them with the User class loader.
        out.writeList(this.admins);
    }

    @Override
    public String toString() {
        return "Group{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", owner=" + owner +
                ", admins=" + admins +
                ", memberCount=" + memberCount +
                ", created='" + created + '\'' +
                ", avatar='" + avatar + '\'' +
                ", desc='" + desc + '\'' +
                ", isMember=" + isMember +
                ", joinType='" + joinType + '\'' +
                ", n_topic=" + n_topic +
                ", memberRole='" + memberRole + '\'' +
                ", domain='" + domain + '\'' +
                ", alt='" + alt + '\'' +
                ", memberRoleName='" + memberRoleName + '\'' +
                ", adminRoleName='" + adminRoleName + '\'' +
                ", largeAvatar='" + largeAvatar + '\'' +
                '}';
    }
}
