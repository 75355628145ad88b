/*
 * Wraps a list of Discussion entries on top of whatever JList parcels. The superclass state is
 * written first and the list after it, and the Parcel constructor reads them back in that same
 * order.
 */
package com.talderex.model.sns;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JList;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Discussions extends JList implements Parcelable {

    @Expose
    public List<Discussion> discussions;

    public Discussions() {}
    
    public Discussions(Parcel source) {
        super(source);
        // readList appends into the list it is given, so an empty list has to exist before the
        // read.
        discussions = new ArrayList<Discussion>();
        source.readList(discussions, Discussion.class.getClassLoader());
    }
    
    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // writeList stores each Discussion as a tagged Parcelable with its class name, so readList
        // can rebuild it through the class loader the constructor passes.
        dest.writeList(discussions);
    }

    public static final Creator<Discussions> CREATOR = new Creator<Discussions>() {

        @Override
        public Discussions createFromParcel(Parcel source) {
            return new Discussions(source);
        }

        @Override
        public Discussions[] newArray(int size) {
            return new Discussions[size];
        }

    };

    @Override
    public String toString() {
        return "Discussions{discussions=" + discussions + super.toString()
                + "} ";
    }
    
}
