/*
 * Draws each recommended topic by handing it, wrapped, to a TopicListAdapter whose data is a
 * one-element list refilled for every row, so both adapters share that row list.
 */
package com.talderex.group.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.talderex.group.model.ChannelCommendTopic;
import com.talderex.group.model.WrappedTopic;
import com.talderex.group.support.PullToRefresh.ListBaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Topics recommended in a channel, each drawn by TopicListAdapter as a topic_item row.
 */
public class ChannelTopicAdaptor extends ListBaseAdapter<ChannelCommendTopic> {

	/**
	 * Holds only the topic being drawn; getView clears and refills it, so the inner adapter is
	 * always asked for position 0.
	 */
	private final List<WrappedTopic> mRow = new ArrayList<WrappedTopic>(1);
	private final TopicListAdapter mRows;

	public ChannelTopicAdaptor(Context context) {
		super(context);
		mRows = new TopicListAdapter(context);
		mRows.setData(mRow);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		mRow.clear();
		mRow.add(new WrappedTopic(mData.get(position).topic));
		return mRows.getView(0, convertView, parent);
	}
}
