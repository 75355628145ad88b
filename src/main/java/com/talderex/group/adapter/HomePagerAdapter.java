/*
 * Supplies the home screen's three tabs through a FragmentPagerAdapter. getItem builds the topic
 * fragment for position 0, the group fragment for position 1 and the channel fragment otherwise,
 * each with a "type" argument in a Bundle. Tab titles come from the string resources in mPages,
 * whose length also sets the page count.
 */
package com.talderex.group.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.talderex.group.R;
import com.talderex.group.fragment.ChannelFragment;
import com.talderex.group.fragment.HomeGroupFragment;
import com.talderex.group.fragment.HomeTopicFragment;

public class HomePagerAdapter extends FragmentPagerAdapter {

	private static final int TOPIC_PAGE_INDEX = 0;
	private static final int GROUP_PAGE_INDEX = 1;
	private static final int CHANNEL_PAGE_INDEX = 2;
	/**
	 * Holds whichever fragment getItem built most recently; each call overwrites it.
	 */
	private Fragment currentItem;
	private int[] mPages = new int[] {
			R.string.topic, R.string.group, R.string.tab_channel
	};

	private Context mContext;

	public HomePagerAdapter(Context context,
			FragmentManager fm) {
		super(fm);
		mContext = context;
	}

	@Override
	public Fragment getItem(int position) {
		Bundle args = new Bundle();
		if (position == TOPIC_PAGE_INDEX) {
			args.putInt("type", 0);
			currentItem = Fragment.instantiate(mContext, 
					HomeTopicFragment.class.getName(), args);
		} else if (position == GROUP_PAGE_INDEX) {
			// The group page receives type 13, while the topic and channel pages both receive 0.
			args.putInt("type", 13);
			currentItem = Fragment.instantiate(mContext, 
					HomeGroupFragment.class.getName(), args);
		} else {
			args.putInt("type", 0);
			currentItem = Fragment.instantiate(mContext, 
					ChannelFragment.class.getName(), args);
		}
		return currentItem;
	}

	@Override
	public int getCount() {
		return (mPages == null) ? 0 : mPages.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// The position must lie within mPages (0 to 2); an index outside it throws
		// ArrayIndexOutOfBoundsException.
		return mContext.getString(mPages[position]);
	}
}
