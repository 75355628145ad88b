/*
 * Shows one channel's recommended topics as a pull-to-refresh list, with a header of recommended
 * groups above it. The list is filled from a cached JSON copy first, and later from the API, which
 * returns pages of 20 topics. The recommended groups follow the same path: they are read from the
 * cache if present, otherwise fetched by a background task, and each refresh fetches them again.
 * Only for the channel named "all" does a second task fetch a theme; its banner image and colors
 * then restyle the header.
 */
package com.talderex.group.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.talderex.api.ApiError;
import com.talderex.group.GroupApplication;
import com.talderex.group.R;
import com.talderex.group.adapter.ChannelTopicAdaptor;
import com.talderex.group.adapter.helper.TopicsListViewHelper;
import com.talderex.group.model.Channel;
import com.talderex.group.model.ChannelCommendTopic;
import com.talderex.group.model.ChannelTheme;
import com.talderex.group.model.CommendGroups;
import com.talderex.group.model.CommendTopics;
import com.talderex.group.model.WrappedTopic;
import com.talderex.group.support.PullToRefresh.ListBaseFragment;
import com.talderex.group.support.SafeAsyncTask.SafeAsyncTask;
import com.talderex.group.utils.ApiUtils;
import com.talderex.group.utils.CacheUtils;
import com.talderex.group.utils.LogUtils;
import com.talderex.group.utils.StatUtils;
import com.talderex.group.utils.UIUtils;
import com.talderex.group.utils.Utils;
import com.talderex.group.view.RecommendGroupView;
import com.talderex.model.group.Group;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ChannelPageFragment extends ListBaseFragment<ChannelCommendTopic> implements ListBaseFragment.ListDataOperatorInterface {

	private RecommendGroupView mRecommendGroupView;
	private ViewGroup mRecommendGroups;
	/**
	 * Page counter for load-more; the next page is requested at offset mIndex * 20.
	 */
	private int mIndex = 1;

	private Channel mChannel;

	private GetCommendGroupFromNetwork mGetCommendGroupFromNetwork;
	private ViewGroup mHeaderGroup;
	private View mGroupMore;
	private ImageView mGroupAd;

	private String FIRST_CHANNEL_NAME = "all";
	private final String START_THEME = "2014-03-28 00:00:00";
	private final String END_THEME = "2014-04-07 00:00:00";
	private GetChannelThemeTask mGetChannelThemeTask;
	private ChannelTheme mChannelTheme;
	private TopicsListViewHelper mTopicHelper;

	public ChannelPageFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The channel is read from the fragment's arguments under "arg_channel"; its name selects
		// API data and its nameCN forms the cache keys.
		mChannel = bundle.getParcelable("arg_channel");
		mAdapter = new ChannelTopicAdaptor(getActivity());
		// Registers this fragment as the data source, so the base class calls getInitData,
		// getLatestData and getOldData.
		setListDataOperatorInterface(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A stored "refresh_night_pattern" value of 1 selects the night background; any other
		// value, including the default 0, selects the normal one.
		if (Utils.getInt(app, "refresh_night_pattern", 0) == 1) {
			mListView.setBackgroundResource(R.drawable.channel_viewpager_indicator_night_bg);
		} else {
			mListView
					.setBackgroundResource(R.drawable.channel_viewpager_indicator_bg);
		}
		mListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						StatUtils.openTopicFromChannel(getActivity());
						// Logged-in users get source type 5 and guests get 23, matching
						// convertChannelCommendTopicToWrappedTopic.
						if (Utils.isLogin(getActivity())) {
							mTopicHelper = new TopicsListViewHelper(
									getActivity(), 5);
						} else {
							mTopicHelper = new TopicsListViewHelper(
									getActivity(), 23);
						}
						// The header view takes up list positions, so the header count is
						// subtracted to find the adapter item; with one header, tapping position 1
						// opens item 0.
						mTopicHelper
								.onItemClickHandler(
										parent,
										view,
										position,
										id,
										convertChannelCommendTopicToWrappedTopic((ChannelCommendTopic) mAdapter
												.getItem(position
														- mListView
																.getHeaderViewsCount())));
					}

				});
	}

	private void initHeadView() {
		// Uses the same "_group" key that GetCommendGroupFromNetwork writes, so a cached copy is
		// shown without a network call.
		String cacheKey = mChannel.nameCN + "_group";
		String value = CacheUtils.getInstance().get(cacheKey);
		if (value != null) {
			CommendGroups commendGroups = GroupApplication.getApi().getGson()
					.fromJson(value, CommendGroups.class);
			getHeaderGroup(commendGroups);
		} else {
			refreshHeaderGroup();
		}
	}

	@Override
	protected void addListHead() {
		mHeaderGroup = (ViewGroup) getActivity().getLayoutInflater().inflate(
				R.layout.recommend_group_list_header, null);
		mListView.addHeaderView(mHeaderGroup);
	}

	private void refreshHeaderGroup() {
		startGetCommendGroupFromNetwork();
	}

	/**
	 * 构建热门小组信息
	 */
	private void getHeaderGroup(CommendGroups commendGroups) {
		if (commendGroups != null && commendGroups.groups != null
				&& commendGroups.groups.size() > 0) {
			mHeaderGroup.setVisibility(View.VISIBLE);
			mRecommendGroups = (ViewGroup) mHeaderGroup
					.findViewById(R.id.container);
			// Removes the earlier group view before adding the new one, so a refresh does not
			// stack a second copy in the container.
			mRecommendGroups.removeView(mRecommendGroupView);
			mRecommendGroupView = new RecommendGroupView(getActivity(),
					commendGroups.groups);
			mRecommendGroups.addView(mRecommendGroupView);
			initShowMore(commendGroups.groups);
			// The theme task starts only after the group view exists, because initAdTheme restyles
			// that view.
			if (isShowAdTheme()) {
				startGetChannelThemeTask();
			}
		} else {
			// A null or empty group list takes the whole header out of the list.
			mListView.removeHeaderView(mHeaderGroup);
		}
	}

	@Override
	public List<ChannelCommendTopic> getInitData() throws IOException, ApiError {
		// Returns null when nothing is cached under the "_topic" key; otherwise it returns the
		// topics that getLatestData last saved.
		List<ChannelCommendTopic> topics = null;
		String cacheKey = mChannel.nameCN + "_topic";
		String json = CacheUtils.getInstance().get(cacheKey);
		if (json != null) {
			CommendTopics commendTopic = GroupApplication.getApi().getGson()
					.fromJson(json, CommendTopics.class);
			topics = commendTopic.topics;
		}
		return topics;
	}

	@Override
	public List<ChannelCommendTopic> getLatestData(int maxId) throws IOException,
			ApiError {
		// Always asks for the first 20 topics, whatever maxId is, and caches the raw JSON so the
		// next launch can show it through getInitData.
		CommendTopics commendTopics = ApiUtils.getCommendTopics(mChannel.name, 0,
				20);
		if (commendTopics != null) {
			String cacheKey = mChannel.nameCN + "_topic";
			CacheUtils.getInstance().set(cacheKey, commendTopics.jsonString());
			return commendTopics.topics;
		}
		return null;
	}

	@Override
	public List<ChannelCommendTopic> getOldData(int sinceId) throws IOException,
			ApiError {
		// Gets its offset from mIndex, not from sinceId: after a refresh mIndex is 1 and the
		// offset is 20, and after one load-more it is 2 and the offset is 40.
		CommendTopics commendTopics = ApiUtils.getCommendTopics(mChannel.name,
				mIndex * 20, 20);
		if (commendTopics == null) {
			return null;
		}
		return commendTopics.topics;
	}

	private void startGetCommendGroupFromNetwork() {
		// Cancels any earlier group task before starting a new one, so the field always refers to
		// the latest task.
		if (mGetCommendGroupFromNetwork != null) {
			mGetCommendGroupFromNetwork.cancel(false);
		}
		mGetCommendGroupFromNetwork = new GetCommendGroupFromNetwork();
		mGetCommendGroupFromNetwork.execute();
	}

	private WrappedTopic convertChannelCommendTopicToWrappedTopic(
			ChannelCommendTopic cTopic) {
		WrappedTopic topic = null;
		// Returns null for a null item.
		if (null == cTopic) {
			return topic;
		}

		if (Utils.isLogin(getActivity())) {
			topic = new WrappedTopic(cTopic.topic, 5);
		} else {
			topic = new WrappedTopic(cTopic.topic, 23);
		}

		return topic;
	}

	@Override
	protected void doActionAfterRefresh(List<ChannelCommendTopic> fetchData,
			boolean loadmore) {
		// Recommended groups are fetched again after both a refresh and a load-more.
		refreshHeaderGroup();
		if (loadmore) {
			// A load-more moves to the next page, while a full refresh resets to page 1, so paging
			// starts again at offset 20.
			++mIndex;
		} else {
			mIndex = 1;
		}
	}

	@Override
	protected void doActionAfterInit() {
		// The header is built once the first list data is in place, from the cache if possible.
		initHeadView();
	}

	private boolean isShowAdTheme() {
		if (mChannel != null && mChannel.name.equals(FIRST_CHANNEL_NAME)) {
			return true;
		}
		return false;
	}

	private void initAdTheme() {
		if (DEBUG) {
			if (mChannelTheme == null || mChannelTheme.banner == null) {
				mChannelTheme = new ChannelTheme();
				mChannelTheme.banner = "http://img3.media.example/ark/pics/store/competition/banner/top-banner.jpg";
				mChannelTheme.textColor = "#FFFFFF";
				mChannelTheme.backgroundColor = "#EEC364";
				mChannelTheme.targetUrl = "http://www.portal.example/app/frodo?channel=cpm_2014&os=Mac%20OS%20X&wechat=0";
			}
		}
		LogUtils.v(TAG, "initAdTheme() theme=" + mChannelTheme);
		// Takes the ad view from the header; the banner is shown only when the group view and a
		// theme banner URL both exist.
		mGroupAd = (ImageView) mHeaderGroup.findViewById(R.id.group_ad);
		if (mRecommendGroupView != null && mChannelTheme != null
				&& mChannelTheme.banner != null) {
			ImageLoader.getInstance().loadImage(mChannelTheme.banner,
					new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							// A failed or cancelled load hides the ad, but it is first made
							// visible at the end of this branch.
							mGroupAd.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							float imageHeight = loadedImage.getHeight();
							float imageWidth = loadedImage.getWidth();
							float totalWidth = Utils.getWidth(getActivity());
							// Scales the banner to the screen width and keeps its aspect ratio: a
							// 640x200 image on a 1080-pixel-wide screen has a ratio of 3.2, giving
							// a height of 337.5, which is cast to 337.
							float totalHeight = totalWidth
									/ (imageWidth / imageHeight);
							Bitmap b = Bitmap.createScaledBitmap(loadedImage,
									(int) totalWidth, (int) totalHeight, true);
							mGroupAd.setImageBitmap(b);
						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
							mGroupAd.setVisibility(View.GONE);
						}
					});
			mGroupAd.setVisibility(View.VISIBLE);
			if (mChannelTheme.targetUrl != null) {
				// Replaces the click listener that initShowMore may have set, so a tap on the
				// banner opens the theme's target page instead of the group list.
				mGroupAd.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						UIUtils.openWebView(getActivity(),
								mChannelTheme.targetUrl, null);
					}
				});
			}

			// Empty color strings leave the group view's colors unchanged.
			if (!TextUtils.isEmpty(mChannelTheme.backgroundColor)) {
				mRecommendGroupView
						.changeBackground(mChannelTheme.backgroundColor);
			}

			if (!TextUtils.isEmpty(mChannelTheme.textColor)) {
				mRecommendGroupView.changeNameColor(mChannelTheme.textColor);
			}
		} else {
			mGroupAd.setVisibility(View.GONE);
		}
	}

	private void initShowMore(final ArrayList<Group> groups) {
		mGroupMore = mHeaderGroup.findViewById(R.id.channel_group_more);
		mGroupMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UIUtils.startMoreRecommendGroupActivity(getActivity(), groups);
			}
		});
		// mGroupAd is set only by initAdTheme, so on the first header build it is still null and
		// only the "more" view gets a listener.
		if (mGroupAd != null) {
			mGroupAd.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					UIUtils.startMoreRecommendGroupActivity(getActivity(),
							groups);
					StatUtils.openMoreGroupInChannel(getActivity());
				}
			});
		}
	}

	private void startGetChannelThemeTask() {
		if (mGetChannelThemeTask != null) {
			// Any earlier theme task is cancelled with true as the argument, while the group task
			// above passes false.
			mGetChannelThemeTask.cancel(true);
		}

		mGetChannelThemeTask = new GetChannelThemeTask();
		mGetChannelThemeTask.execute();
	}

	private class GetChannelThemeTask extends SafeAsyncTask<ChannelTheme> {

		@Override
		public ChannelTheme call() throws Exception {
			return ApiUtils.getChannelTheme();
		}

		@Override
		protected void onSuccess(ChannelTheme theme) throws Exception {
			super.onSuccess(theme);
			mChannelTheme = theme;
			// Runs on success only; the ad view is updated once the theme arrives.
			initAdTheme();
		}
	}

	private class GetCommendGroupFromNetwork extends
			SafeAsyncTask<CommendGroups> {

		@Override
		public CommendGroups call() throws Exception {
			return ApiUtils.getCommendGroups(mChannel.name);
		}

		@Override
		protected void onSuccess(CommendGroups commendGroups) throws Exception {
			super.onSuccess(commendGroups);
			// The header is rebuilt before the result is cached, and a null result is not cached,
			// so the old cached copy stays.
			getHeaderGroup(commendGroups);
			if (commendGroups != null) {
				String cacheKey = mChannel.nameCN + "_group";
				CacheUtils.getInstance().set(cacheKey, commendGroups.jsonString());
			}
		}
	}
}
