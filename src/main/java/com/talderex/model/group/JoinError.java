/*
 * Carries the error string from a JSON response and parcels it as a single string.
 */
package com.talderex.model.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JData;
import com.google.gson.annotations.Expose;

public class JoinError extends JData implements Parcelable {
    public static final Parcelable.Creator<JoinError> CREATOR = new Creator<JoinError>() {
        @Override
        public JoinError createFromParcel(Parcel parcel) {
            return new JoinError(parcel);
        }

        @Override
        public JoinError[] newArray(int i) {
            return new JoinError[i];
        }
    };
    @Expose
    public String error;

    public JoinError() {
        super();
    }

    public JoinError(Parcel in) {
        // Reads the only value writeToParcel writes; the implicit no-arg super constructor runs
        // first.
        this.error = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.error);
    }

    @Override
    public String toString() {
        return "JoinError{"+
                "error='"+error+'\''+
                '}';
    }
}
