/*
 * Wraps a Topic with display-ready text: a formatted time string and a group name cut to ten
 * characters. Equality goes by topic id, so two wrappers of the same topic match even when their
 * dates differ.
 */
package com.talderex.group.model;

import android.text.TextUtils;

import com.talderex.group.utils.Utils;
import com.talderex.model.group.Topic;

public class WrappedTopic {
    public Topic topic;
    public String date;
    public String wrappedGroupName;

    public WrappedTopic(Topic topic) {
        this.topic = topic;

        date = Utils.toTimeString(topic.updated);
        try {
            if (topic.group != null) {
                // A 12-character name keeps its first 10 characters plus "..", giving 12; names of
                // 10 or fewer are used as is. A null name throws inside the try, is logged, and
                // leaves wrappedGroupName null.
                if (topic.group.name.length() > 10) {
                    wrappedGroupName = topic.group.name.substring(0, 10) + "..";
                } else {
                    wrappedGroupName = topic.group.name;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public WrappedTopic(Topic topic, int type) {
        this.topic = topic;

        // topic type 24 shows the liked time instead of the update time
        if (topic.likedTime != null && 24 == type) {
            date = Utils.toTimeString(topic.likedTime);
        } else {
            date = Utils.toTimeString(topic.updated);
        }

        try {
            if (topic.group != null) {
                if (topic.group.name.length() > 10) {
                    wrappedGroupName = topic.group.name.substring(0, 10) + "..";
                } else {
                    wrappedGroupName = topic.group.name;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (o instanceof WrappedTopic) {

            if (((WrappedTopic) o).topic == null) {
                return false;
            }

            // Compares ids with TextUtils.equals, which treats two null ids as equal.
            return TextUtils.equals(topic.id, ((WrappedTopic) o).topic.id);
        } else {
            return false;
        }

    }
}
