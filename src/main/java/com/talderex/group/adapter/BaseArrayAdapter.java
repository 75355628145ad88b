/*
 * Caches the context and a LayoutInflater from every constructor, so subclasses can inflate rows
 * without looking them up, and adds removal by position on top of ArrayAdapterCompat's removal by
 * item.
 */
package com.talderex.group.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import com.talderex.ui.adapter.ArrayAdapterCompat;

import java.util.List;

/**
 * ArrayAdapterCompat that keeps the context and an inflater for the rows its subclasses build.
 */
public abstract class BaseArrayAdapter<T> extends ArrayAdapterCompat<T> {

	protected Context mContext;
	protected LayoutInflater mInflater;

	public BaseArrayAdapter(Context context) {
		super(context);
		initialize(context);
	}

	public BaseArrayAdapter(Context context, List<T> objects) {
		super(context, objects);
		initialize(context);
	}

	public BaseArrayAdapter(Context context, T[] objects) {
		super(context, objects);
		initialize(context);
	}

	/**
	 * Runs after super in each constructor, so these fields are unset while ArrayAdapterCompat's
	 * constructor runs.
	 */
	private void initialize(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	public void removeAt(int index) {
		remove(getItem(index));
	}
}
