/*
 * Holds a user profile that Gson fills from JSON and that can travel in an Android Parcel. The
 * parcel carries JData's part first, then all twelve string fields packed into one string array,
 * so the Parcel constructor and writeToParcel must keep the same slot order.
 */
package com.talderex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class User extends JData  implements Parcelable{
    /**
     * Contact declares its own CREATOR, so this one only rebuilds plain User objects.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        public User[] newArray(int size) {
            return new User[size];
        }
    };
    @Expose public String id;
    @Expose public String uid;
    @Expose public String name;
    @Expose public String alt;
    @Expose public String avatar;
    @Expose @SerializedName("large_avatar") public String largeAvatar;
    @Expose @SerializedName("loc_name") public String locName;
    @Expose @SerializedName("loc_id") public String locId;
    @Expose public String status;
    @Expose public String created;
    @Expose public String desc;
    @Expose public String signature;

    /**
     * Reads JData's part through super(in), then one string array. readStringArray needs the array
     * length to equal the written count of 12, so adding a field means changing this size as well
     * as writeToParcel.
     */
    public User(Parcel in){
        super(in);
        String[] strArray = new String[12];
        in.readStringArray(strArray);
        this.id = strArray[0];
        this.uid = strArray[1];
        this.name = strArray[2];
        this.alt = strArray[3];
        this.avatar = strArray[4];
        this.locName = strArray[5];
        this.status = strArray[6];
        this.created = strArray[7];
        this.desc = strArray[8];
        this.signature = strArray[9];
        this.locId = strArray[10];
        this.largeAvatar = strArray[11];
    }


    public User(){

    }


    /**
     * jsonString and describeContents only pass through to JData.
     */
    @Override
    public String jsonString() {
        return super.jsonString();
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // This slot order is the layout the Parcel constructor reads back; for example, slot 10 is
        // locId and slot 11 is largeAvatar.
        out.writeStringArray(new String[]{this.id, this.uid, this.name,this.alt, this.avatar, this.locName, this.status, this.created
                ,this.desc,this.signature,this.locId,this.largeAvatar});

    }


    @Override
    public String toString() {
        return "User{" +
                "id='" + id + '\'' +
                ", uid='" + uid + '\'' +
                ", name='" + name + '\'' +
                ", alt='" + alt + '\'' +
                ", avatar='" + avatar + '\'' +
                ", largeAvatar='" + largeAvatar + '\'' +
                ", locName='" + locName + '\'' +
                ", locId='" + locId + '\'' +
                ", status='" + status + '\'' +
                ", created='" + created + '\'' +
                ", desc='" + desc + '\'' +
                ", signature='" + signature + '\'' +
                super.toString()+"} ";

    }
}
