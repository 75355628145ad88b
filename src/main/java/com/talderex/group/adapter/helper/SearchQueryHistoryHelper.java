/*
 * Keeps a per-user search history of at most ten queries, newest first, stored as JSON in
 * FileCache under a key built from the current user. The constructor loads it once into
 * mSearchQuery. add() changes that in-memory copy and then writes the whole list back. clear()
 * blanks both the stored entry and the in-memory copy.
 */
package com.talderex.group.adapter.helper;

import com.talderex.group.GroupApplication;
import com.talderex.group.model.SearchQuery;
import com.talderex.group.utils.Utils;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;

import natalya.io.FileCache;

public class SearchQueryHistoryHelper {

    private final String TAG = SearchQueryHistoryHelper.class.getSimpleName();
    private final int QUERY_HISTORY_DEFAULT_LENGTH = 10;

    SearchQuery mSearchQuery;

    public SearchQueryHistoryHelper() {
        mSearchQuery = getData();
    }

    /**
     * Parses the stored JSON leniently through Gson. A missing entry or bad JSON is only printed.
     * If nothing usable was parsed, an empty SearchQuery is used, so the returned value is never
     * null.
     */
    public SearchQuery getData() {
        try {
            String jsonString = FileCache.getString(GroupApplication.getGroupApplication(),
                    Utils.getCurrentUserKey(GroupApplication.getGroupApplication(),
                            "fc_search_query"));
            JsonReader jsonReader = new JsonReader(new StringReader(jsonString));
            jsonReader.setLenient(true);
            mSearchQuery = GroupApplication.getApi().getGson()
                    .fromJson(jsonReader, SearchQuery.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mSearchQuery == null) {
            mSearchQuery = new SearchQuery();
        }
        return mSearchQuery;
    }

    public void clear() {
        FileCache.set(GroupApplication.getGroupApplication(), Utils.getCurrentUserKey(
                GroupApplication.getGroupApplication(), "fc_search_query"),
                "");
        // The field is reset to an empty SearchQuery after clearing, so add() keeps working.
        mSearchQuery = new SearchQuery();
    }

    /**
     * Ignores null, empty or whitespace-only queries, logged-out users and queries already in the
     * list.
     */
    public void add(String mQuery) {
        if (mQuery == null || mQuery.length() == 0 || mQuery.trim().length() == 0
                || !GroupApplication.getGroupApplication().getAccountController().isLogin() || hadSaved(mQuery)) {
            return;
        }

        // At ten entries the last (oldest) one is dropped before the new query goes in at index 0,
        // so the list stays at ten.
        if (mSearchQuery.queries.size() == QUERY_HISTORY_DEFAULT_LENGTH) {
            mSearchQuery.queries.remove(QUERY_HISTORY_DEFAULT_LENGTH - 1);
        }
        mSearchQuery.queries.add(0, mQuery);
        save();
    }

    /**
     * Matching ignores case, so "Java" counts as saved when "java" is already listed.
     */
    private boolean hadSaved(String query) {
        for (String mQuery : mSearchQuery.queries) {
            if (mQuery.equalsIgnoreCase(query)) {
                return true;
            }
        }

        return false;
    }

    private void save() {
        FileCache.set(GroupApplication.getGroupApplication(), Utils.getCurrentUserKey(
                GroupApplication.getGroupApplication(), "fc_search_query"),
                mSearchQuery.jsonString());
    }

}
