package com.talderex.group.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.talderex.group.fragment.ChannelPageFragment;
import com.talderex.group.model.Channel;
import com.talderex.group.utils.Consts;

/**
 * One ChannelPageFragment per channel; the tab titles are the channels' Chinese names.
 */
public class ChannelFragmentAdapter extends FragmentPagerAdapter {

	private Channel[] mChannels;

	public ChannelFragmentAdapter(FragmentManager fm, Context context,
			Channel[] channels) {
		super(fm);
		mChannels = channels;
	}

	/**
	 * Takes the channel list once it has loaded and redraws the pages.
	 */
	public void setChannels(Channel[] channels) {
		mChannels = channels;
		notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {
		ChannelPageFragment fragment = new ChannelPageFragment();
		Bundle args = new Bundle();
		args.putParcelable(Consts.ARG_CHANNEL, mChannels[position]);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public int getCount() {
		// The controller gives no channels until its first load finishes.
		return mChannels == null ? 0 : mChannels.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return mChannels[position].nameCN;
	}
}
