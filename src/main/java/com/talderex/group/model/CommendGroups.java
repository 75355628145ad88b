/*
 * Holds a count string and a list of groups, filled from JSON by Gson. Its parcel holds the
 * superclass part, a one-element string array with the count, and then the groups as a typed list.
 */
package com.talderex.group.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JData;
import com.talderex.model.group.Group;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class CommendGroups extends JData implements Parcelable {
    public static final Parcelable.Creator<CommendGroups> CREATOR = new Parcelable.Creator<CommendGroups>() {
        @Override
        public CommendGroups createFromParcel(Parcel in) {
            return new CommendGroups(in);
        }

        @Override
        public CommendGroups[] newArray(int size) {
            return new CommendGroups[size];
        }
    };

    @Expose
    public String count;

    @Expose
    public ArrayList<Group> groups;

    public CommendGroups() {
    }

    public CommendGroups(Parcel in) {
        super(in);

        String[] strs = new String[1];
        in.readStringArray(strs);

        count = strs[0];

        // The list starts empty because readTypedList appends into it. Group.CREATOR rebuilds each
        // element, which is needed because writeTypedList stores no class names.
        groups = new ArrayList<Group>();
        in.readTypedList(groups, Group.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        super.writeToParcel(out, i);
        out.writeStringArray(new String[]{count});
        out.writeTypedList(groups);
    }

    @Override
    public String toString() {
        return "commend groups{"
                + "count=" + count
                + ", groups=" + groups
                + "} ";
    }
}
