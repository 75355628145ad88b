/*
 * Parcelable page of notes. JList handles the paging part and notes follow as a typed list, so the
 * constructor reads the same order that writeToParcel writes.
 */
package com.talderex.model.sns;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JList;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of notes; the paging fields are handled by JList.
 */
public class NoteList extends JList implements Parcelable {

    @Expose
    public List<Note> notes;

    public NoteList() {}

    public NoteList(Parcel source) {
        super(source);
        // A fresh list is created, so notes is never null after unparceling.
        notes = new ArrayList<Note>();
        // Note.CREATOR rebuilds each element, so the list holds only Note objects after
        // unparceling.
        source.readTypedList(notes, Note.CREATOR);
    }

    @Override
    public int describeContents() {
        // Delegates to the base class, which returns 0 for JData, so this list declares no file
        // descriptors.
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The typed list writes no class names, so the reader must use Note.CREATOR for these
        // elements.
        dest.writeTypedList(notes);
    }

    public static final Creator<NoteList> CREATOR = new Creator<NoteList>() {

        @Override
        public NoteList createFromParcel(Parcel source) {
            return new NoteList(source);
        }

        @Override
        public NoteList[] newArray(int size) {
            return new NoteList[size];
        }

    };

    @Override
    public String toString() {
        return "NoteList{notes=" + notes + super.toString() + "} ";
    }
}
