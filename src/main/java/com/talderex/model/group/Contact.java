/*
 * Extends the user profile with two pinyin string fields, mapped from JSON keys pinyin_quan and
 * pinyin_jian, and adds them after the User parcel layout.
 */
package com.talderex.model.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Contact extends User {
    @Override
    public void writeToParcel(Parcel out, int i) {
        // The two pinyin strings follow the complete User layout, in the order the Parcel
        // constructor reads them.
        super.writeToParcel(out, i);
        out.writeString(this.pinyinAll);
        out.writeString(this.pinyinSimple);
    }

    /**
     * Hides User.CREATOR so that a parcelled Contact comes back as a Contact, not a User.
     */
    public static final Parcelable.Creator<Contact> CREATOR = new Creator<Contact>() {

        @Override
        public Contact createFromParcel(Parcel parcel) {
            return new Contact(parcel);
        }

        @Override
        public Contact[] newArray(int i) {
            return new Contact[i];
        }
    };

    @Expose @SerializedName("pinyin_quan") public String pinyinAll;
    @Expose @SerializedName("pinyin_jian") public String pinyinSimple;

    public Contact(Parcel in) {
        super(in);
        this.pinyinAll = in.readString();
        this.pinyinSimple = in.readString();
    }

    public Contact() {

    }

    @Override
    public String toString() {
        return super.toString() +", pinyin_quan ='"+this.pinyinAll+"', pinyin_jian ='"+this.pinyinSimple+"'}";
    }
}
