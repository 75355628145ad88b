/*
 * Wraps a list of Online entries and a User on top of JList. Parcelling writes superclass state,
 * then the list, then the user, and the Parcel constructor reads the same three parts in that
 * order.
 */
package com.talderex.model.sns;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.Author;
import com.talderex.model.JList;
import com.talderex.model.User;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Onlines extends JList implements Parcelable {

    @Expose
    public User user;
    @Expose
    public List<Online> onlines;
    
    public Onlines() {}
    
    /* parcel */

    public Onlines(Parcel source) {
        super(source);
        // readList appends into the list it is given, so an empty one is created first; each
        // Online is rebuilt from the class name writeList stored, using Online's class loader.
        onlines = new ArrayList<Online>();
        source.readList(onlines, Online.class.getClassLoader());
        user = source.readParcelable(Author.class.getClassLoader());
    }
    
    @Override
    public int describeContents() {
        return super.describeContents();
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeList(onlines);
        dest.writeParcelable(user, flags);
    }
    
    public static final Creator<Onlines> CREATOR = new Creator<Onlines>() {
        
        @Override
        public Onlines createFromParcel(Parcel source) {
            return new Onlines(source);
        }
        
        @Override
        public Onlines[] newArray(int size) {
            return new Onlines[size];
        }
        
    };
    
    /* end parcel */

    @Override
    public String toString() {
        // The superclass text is placed inside the braces, right after the list.
        return "Onlines{user=" + user + ", onlines=" + onlines 
                + super.toString() + "} ";
    }
    
}
