/*
 * Stores search history strings so Gson can save them and components can pass them as a
 * Parcelable. The whole list goes into the parcel as one string list and comes back the same way.
 */
package com.talderex.group.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.talderex.model.JData;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's search history, most recent first. queries starts empty, and stays so when the
 * stored JSON has no queries key.
 */
public class SearchQuery extends JData implements Parcelable {
    public static final Parcelable.Creator<SearchQuery> CREATOR = new Parcelable.Creator<SearchQuery>() {

        @Override
        public SearchQuery createFromParcel(Parcel source) {
            return new SearchQuery(source);
        }

        @Override
        public SearchQuery[] newArray(int size) {
            return new SearchQuery[size];
        }
    };

    @Expose
    public List<String> queries = new ArrayList<String>();

    public SearchQuery() {}

    public SearchQuery(Parcel in) {
        // readStringList fills the list made by the field initializer, which has already run
        // before this constructor body starts.
        in.readStringList(this.queries);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeStringList(this.queries);
    }

    @Override
    public String toString() {
        return "SearchQuery{" + "queries=" + queries + "}";
    }
}
