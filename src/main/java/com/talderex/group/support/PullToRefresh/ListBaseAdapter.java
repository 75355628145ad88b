package com.talderex.group.support.PullToRefresh;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of a ListBaseFragment: it shows the fragment's mData, which the fragment hands over with
 * setData and then fills in place.
 */
public abstract class ListBaseAdapter<T> extends BaseAdapter {

    protected Context mContext;
    protected List<T> mData;

    public ListBaseAdapter(Context context) {
        this(context, new ArrayList<T>());
    }

    public ListBaseAdapter(Context context, List<T> data) {
        mContext = context;
        mData = data;
    }

    public void setData(List<T> data) {
        mData = data;
    }

    public List<T> getData() {
        return mData;
    }

    @Override
    public int getCount() {
        return mData == null ? 0 : mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
