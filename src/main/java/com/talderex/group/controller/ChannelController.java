/*
 * Supplies the channel list. On construction it downloads the channel JSON, stores it in the file
 * cache and the in-memory CacheUtils, and parses it into mChannels. getChannels answers from
 * mChannels first, then from the CacheUtils JSON. Only when both are empty does it start a
 * background load and return null. That load notifies the registered listener when done.
 */
package com.talderex.group.controller;

import android.content.Context;

import com.talderex.group.GroupApplication;
import com.talderex.group.model.Channel;
import com.talderex.group.support.SafeAsyncTask.SafeAsyncTask;
import com.talderex.group.utils.ApiUtils;
import com.talderex.group.utils.CacheUtils;

import natalya.io.FileCache;

public class ChannelController
{
	private Channel[] mChannels;
	private GetChannelsTask mGetChannelsTask;
	private InitChannelDataTask mInitChannelDataTask;
	private ChannelOperationListener mChannelOperationListener;
	Context mContext;

	public void setChannelOperationListener(ChannelOperationListener channelOperationListener)
	{
		mChannelOperationListener = channelOperationListener;
	}

	/**
	 * Clears the listener only if it is still the given one, so a fragment going away cannot
	 * unregister a newer one that registered in the meantime.
	 */
	public void removeChannelOperationListener(ChannelOperationListener channelOperationListener)
	{
		if (mChannelOperationListener == channelOperationListener)
		{
			mChannelOperationListener = null;
		}
	}

	public interface ChannelOperationListener
	{
		void onLoadChannelComplete();
	}

	public ChannelController(Context context)
	{
		mContext = context;
		// The download starts at once, so mChannels is filled soon after the controller is
		// created.
		startInitChannelTask();
	}

	private void startInitChannelTask()
	{
		if (mInitChannelDataTask == null)
		{
			mInitChannelDataTask = new InitChannelDataTask();
		}
		mInitChannelDataTask.execute();
	}

	public Channel[] getChannels()
	{
		// An empty array counts as missing, just like null.
		if (mChannels != null && mChannels.length > 0)
		{
			return mChannels;
		}
		if (CacheUtils.getInstance().get("fc_key_channel") != null)
		{
			// The cached JSON is parsed again on each call and is not stored in mChannels.
			return GroupApplication.getApi().getGson()
					.fromJson(CacheUtils.getInstance().get("fc_key_channel"), Channel[].class);
		}
		else
		{
			// Returns null for now; callers learn of the result through onLoadChannelComplete.
			startGetChannels();
		}
		return null;
	}

	private void startGetChannels()
	{
		if (mGetChannelsTask != null)
		{
			mGetChannelsTask.cancel(false);
		}
		mGetChannelsTask = new GetChannelsTask();
		mGetChannelsTask.execute();
	}

	private class InitChannelDataTask extends SafeAsyncTask<String>
	{
		@Override
		public String call() throws Exception
		{
			String channelsJson = ApiUtils.getChannels();
			FileCache.set(GroupApplication.getGroupApplication(), "fc_key_channel", channelsJson);
			CacheUtils.getInstance().set("fc_key_channel", channelsJson);
			return channelsJson;
		}

		@Override
		protected void onSuccess(String channelsJson) throws Exception
		{
			super.onSuccess(channelsJson);
			// This path fills mChannels but does not notify the listener.
			mChannels = GroupApplication.getApi().getGson().fromJson(channelsJson, Channel[].class);
		}
	}

	private class GetChannelsTask extends SafeAsyncTask<Channel[]>
	{

		@Override
		public Channel[] call() throws Exception
		{
			String channelsJson = FileCache.getString(GroupApplication.getGroupApplication(),
					"fc_key_channel");
			// The file cache is tried first; the API is called only when it is null or empty.
			if (channelsJson == null || channelsJson.equals(""))
			{
				channelsJson = ApiUtils.getChannels();
			}
			Channel[] channels = GroupApplication.getApi().getGson().fromJson(channelsJson, Channel[].class);
			return channels;
		}

		@Override
		protected void onSuccess(Channel[] channels) throws Exception
		{
			super.onSuccess(channels);
			// This path sets mChannels and then notifies the listener, if one is registered.
			mChannels = channels;
			if (mChannelOperationListener != null)
			{
				mChannelOperationListener.onLoadChannelComplete();
			}
		}
	}
}
