package com.talderex.group.adapter;

import android.app.Activity;

import com.talderex.group.model.Comment;
import com.talderex.model.group.Topic;

import java.util.List;

/**
 * The popular comments shown above a topic's comment list. Rows, votes, replies and the long-press
 * menu are those of TopicCommentsAdapter; the helper swaps in a new list with setData.
 */
public class PopCommentsAdapter extends TopicCommentsAdapter {

    public PopCommentsAdapter(Activity activity, List<Comment> data, Topic topic) {
        super(activity, data, topic);
    }

    public void setData(List<Comment> data) {
        this.data = data;
        notifyDataSetChanged();
    }
}
