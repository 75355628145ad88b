/*
 * Keeps the current user's list of recently opened topics in memory and mirrors it as JSON in
 * FileCache, under a key built from the current user. init() reloads the list from the cache.
 * addRecentOpenTopic() moves a topic to the front and writes the list back, and
 * getRecentOpenTopics() returns the in-memory object.
 */
package com.talderex.group.controller;

import android.content.Context;
import android.text.TextUtils;

import com.talderex.group.GroupApplication;
import com.talderex.group.utils.Utils;
import com.talderex.model.group.Topic;
import com.talderex.model.group.Topics;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;

import natalya.io.FileCache;
import natalya.log.NLog;

public class TopicController {
    private Context mContext;
    private Topics recentTopics;
    private String TAG = TopicController.class.getName();

    public TopicController(Context context) {
        mContext = context;
    }

    /**
     * The old list is cleared first. If the cache is empty or the JSON cannot be parsed, the
     * previous object remains but holds no topics, and a parse failure only logs the raw JSON.
     * Lenient mode lets Gson accept loosely formed JSON.
     */
    public void init() {
        if (recentTopics != null && recentTopics.topics != null) {
            recentTopics.topics.clear();
        }
        String json = FileCache.getString(GroupApplication.getGroupApplication(), Utils.getCurrentUserKey(GroupApplication.getGroupApplication(), "fc_recent_open_topics"));
        try {
            if (!TextUtils.isEmpty(json)) {
                JsonReader r = new JsonReader(new StringReader(json));
                r.setLenient(true);
                recentTopics = GroupApplication.getApi().getGson().fromJson(r, Topics.class);
            }
        } catch (Exception e) {
            NLog.d(TAG, "json: " + json);
        }
    }

    /**
     * Topics are matched by id. Any entry with t's id is removed before t is inserted at index 0,
     * so reopening a topic moves it to the front. With 20 stored topics and a new id, the size
     * reaches 21 and the last entry is dropped.
     */
    public void addRecentOpenTopic(Topic t) {
        if (recentTopics == null) {
            recentTopics = new Topics();
            if (recentTopics.topics == null) {
                recentTopics.topics = new ArrayList<Topic>();
            }
        }
        Iterator<Topic> iterator = recentTopics.topics.iterator();
        while (iterator.hasNext()) {
            Topic topic = iterator.next();
            if (t.id.equals(topic.id)) {
                iterator.remove();
            }
        }
        recentTopics.topics.add(0, t);
        if (recentTopics.topics.size() > 20) {
            // drop the oldest entry at the end of the list
            recentTopics.topics.remove(recentTopics.topics.size() - 1);
        }
        FileCache.set(GroupApplication.getGroupApplication(), Utils.getCurrentUserKey(GroupApplication.getGroupApplication(), "fc_recent_open_topics"), recentTopics.jsonString());
    }

    public Topics getRecentOpenTopics() {
        return recentTopics;
    }

    /**
     * Writes the given object to the cache but does not replace the in-memory recentTopics, which
     * changes only after init() reloads it.
     */
    public void saveRecentTopics(Topics recentTopics) {
        if (recentTopics != null) {
            FileCache.set(GroupApplication.getGroupApplication(), Utils.getCurrentUserKey(GroupApplication.getGroupApplication(), "fc_recent_open_topics"), recentTopics.jsonString());
        }
    }
}
