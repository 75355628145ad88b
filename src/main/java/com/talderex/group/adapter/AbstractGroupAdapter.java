package com.talderex.group.adapter;

import android.app.Activity;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Base adapter of the group screens over a list shared with its owner: the owner fills and
 * empties the list and calls notifyDataSetChanged, the rows show whatever the list holds.
 */
public abstract class AbstractGroupAdapter<T> extends BaseAdapter {

	protected Activity activity;
	protected List<T> data;

	public AbstractGroupAdapter(Activity activity, List<T> data) {
		this.activity = activity;
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
