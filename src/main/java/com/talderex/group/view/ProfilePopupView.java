/*
 * A transparent panel that shows the signed-in user's avatar, name, location and post, reply and
 * like counts, and turns taps on its rows into calls on a PopupOperationListener. Construction
 * inflates the layout, binds the views and fills them from the account controller's current user.
 * It then reads three stored counts from preferences. Each count still at zero starts a background
 * task that asks the group API for the matching topic total, stores it and re-runs the user-info
 * fill. Taps made while no listener is set do nothing.
 */
package com.talderex.group.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.talderex.group.GroupApplication;
import com.talderex.group.R;
import com.talderex.group.support.SafeAsyncTask.SafeAsyncTask;
import com.talderex.group.utils.StatUtils;
import com.talderex.group.utils.Utils;
import com.talderex.model.group.Topics;
import com.talderex.model.group.User;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class ProfilePopupView extends RelativeLayout {

	@InjectView(R.id.iv_user_avatar)
	ImageView mAvatar;
	@InjectView(R.id.tv_user_name)
	TextView mUserName;
	@InjectView(R.id.tv_user_location)
	TextView mUserLocation;
	@InjectView(R.id.layout_post)
	View mPost;
	@InjectView(R.id.tv_post_count)
	TextView mPostCount;
	@InjectView(R.id.layout_reply)
	View mReply;
	@InjectView(R.id.tv_reply_count)
	TextView mReplyCount;
	@InjectView(R.id.layout_like)
	View mLike;
	@InjectView(R.id.tv_like_count)
	TextView mLikeCount;
	@InjectView(R.id.tv_recent_open)
	TextView mRecent;
	@InjectView(R.id.tv_search)
	TextView mSearch;
	@InjectView(R.id.tv_setting)
	TextView mSetting;
	@InjectView(R.id.tv_app_recommend)
	TextView mRecommend;

	/**
	 * Used for inflation, string lookup and the preference reads and writes done by the tasks.
	 */
	private Activity mActivity;
	private View mView;
	private User mCurrentUser;
	/**
	 * Stays null until setPopupOperationListener is called, and every click handler checks it
	 * first.
	 */
	private PopupOperationListener mPopupOperationListener;

	/**
	 * Keeps one handle per count kind, so a repeat request can cancel the earlier task.
	 */
	private GetCreateTopicsCountTask mGetCreateTopicsCountTask;
	private GetReplyTopicsCountTask mGetReplyTopicsCountTask;
	private GetFavoriteTopicsCountTask mGetFavoriteTopicsCountTask;

	/**
	 * init runs inside the constructor, so the count requests start as soon as the view is built,
	 * before any listener can be attached.
	 */
	public ProfilePopupView(Activity context) {
		super(context);
		this.mActivity = context;
		init();
	}

	public void setPopupOperationListener(
			PopupOperationListener popupOperationListener) {
		this.mPopupOperationListener = popupOperationListener;
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated without attaching, so it can be bound before addView makes it a
		// child of this layout.
		mView = inflater.inflate(R.layout.view_popup_window, this, false);
		// Binding must come before initUserInfo, which writes to the bound fields.
		ButterKnife.inject(this, mView);
		setBackgroundColor(getResources().getColor(R.color.transparent));
		addView(mView);
		initUserInfo();
		getInitCount();
	}

	/**
	 * Reads the current user on every call, so a re-run after a count task picks up any change.
	 * With no user signed in, nothing is written and the views keep their layout defaults.
	 */
	private void initUserInfo() {
		mCurrentUser = GroupApplication.getGroupApplication().getAccountController().getCurrentUser();
		if (mCurrentUser != null) {
			mUserName.setText(mCurrentUser.name);
			mUserLocation.setText(mActivity.getString(R.string.user_local) + mCurrentUser.locName);
			// A large avatar counts only when it is non-null and not blank after trimming. For
			// example, " " trims to empty, so the small avatar URL is used instead.
			boolean isHasLargeAvatar = mCurrentUser.largeAvatar != null
					&& !mCurrentUser.largeAvatar.trim().equals("") ? true
					: false;
			// The group_avatar drawable shows while loading and when the URI is empty. RGB_565
			// takes two bytes per pixel, and in-sample scaling shrinks the decode, which together
			// keep the bitmap small.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheInMemory(true).cacheOnDisc(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					.showImageForEmptyUri(R.drawable.group_avatar)
					.showStubImage(R.drawable.group_avatar).delayBeforeLoading(0)
					.resetViewBeforeLoading(true).build();

			ImageLoader.getInstance().displayImage(
					isHasLargeAvatar ? mCurrentUser.largeAvatar
							: mCurrentUser.avatar, mAvatar, options,
					new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {

						}

						// Replaces the loaded image with a rounded-corner copy. On failure or
						// cancel these callbacks leave the avatar as the loader set it.
						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							Bitmap roundBitmap = Utils
									.getRoundedCornerBitmap(loadedImage);
							mAvatar.setImageBitmap(roundBitmap);
						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
						}
					});
			// The displayed counts come from the account controller, not from the preference keys
			// the tasks write.
			mPostCount.setText(GroupApplication.getGroupApplication().getAccountController().getCurrentPostCount());
			mReplyCount.setText(GroupApplication.getGroupApplication().getAccountController().getCurrentReplyCount());
			mLikeCount.setText(GroupApplication.getGroupApplication().getAccountController().getCurrentLikeCount());
		}
	}

	// Fetch the counts from the server only when none is stored yet
	private void getInitCount() {
		// A missing preference reads as 0, the same as a stored zero. For example, a stored post
		// count of 5 skips the post request. A server total of 0 is stored as 0, so that request
		// runs again the next time a panel is built.
		int myPostCount = Utils.getInt(mActivity,
				"pref_my_topic_count", 0);
		int myReplyCount = Utils.getInt(mActivity,
				"pref_my_reply_count", 0);
		int myFavoriteCount = Utils.getInt(mActivity,
				"pref_my_favriote_count", 0);

		if (myPostCount == 0) {
			getCreateTopicsCount();
		}
		if (myReplyCount == 0) {
			getReplyTopicsCount();
		}
		if (myFavoriteCount == 0) {
			getFavoriteTopicsCount();
		}
	}

	/**
	 * Cancels any earlier create-topics task held in the field before starting a fresh one; the
	 * reply and favorite helpers below follow the same pattern.
	 */
	private void getCreateTopicsCount() {
		if (mGetCreateTopicsCountTask != null) {
			mGetCreateTopicsCountTask.cancel(true);
		}
		mGetCreateTopicsCountTask = new GetCreateTopicsCountTask();
		mGetCreateTopicsCountTask.execute();
	}

	private void getReplyTopicsCount() {
		if (mGetReplyTopicsCountTask != null) {
			mGetReplyTopicsCountTask.cancel(true);
		}
		mGetReplyTopicsCountTask = new GetReplyTopicsCountTask();
		mGetReplyTopicsCountTask.execute();
	}

	private void getFavoriteTopicsCount() {
		if (mGetFavoriteTopicsCountTask != null) {
			mGetFavoriteTopicsCountTask.cancel(true);
		}
		mGetFavoriteTopicsCountTask = new GetFavoriteTopicsCountTask();
		mGetFavoriteTopicsCountTask.execute();
	}

	@OnClick(R.id.iv_user_avatar)
	protected void profile() {
		if (mPopupOperationListener != null) {
			mPopupOperationListener.onAvatarClick();
		}
	}

	@OnClick(R.id.layout_post)
	protected void startMyPostTopic() {
		if (mPopupOperationListener != null) {
			mPopupOperationListener.onPostClick();
		}
	}

	@OnClick(R.id.layout_reply)
	protected void startMyReplyTopic() {
		if (mPopupOperationListener != null) {
			mPopupOperationListener.onReplyClick();
		}
	}

	@OnClick(R.id.layout_like)
	protected void startMyLikeTopic() {
		if (mPopupOperationListener != null) {
			mPopupOperationListener.onLikeClick();
		}
	}

	@OnClick(R.id.tv_recent_open)
	protected void startOpenRecent() {
		// The recent-list statistic is recorded only when a listener is set, just before the
		// listener is told.
		if (mPopupOperationListener != null) {
			StatUtils.openRecentTopicList(mActivity);
			mPopupOperationListener.onRecentClick();
		}
	}

	@OnClick(R.id.tv_search)
	protected void search() {
		if (mPopupOperationListener != null) {
			mPopupOperationListener.onSearchClick();
		}
	}

	@OnClick(R.id.tv_setting)
	protected void setting() {
		if (mPopupOperationListener != null) {
			mPopupOperationListener.onSettingClick();
		}
	}
	
	@OnClick(R.id.tv_app_recommend)
	protected void recommend() {
		if (mPopupOperationListener != null) {
			mPopupOperationListener.onRecommendClick();
		}
	}
	
	/**
	 * Has one callback per tappable element. The view only forwards taps from its click handlers
	 * and does no navigation of its own.
	 */
	public interface PopupOperationListener {
		public void onAvatarClick();

		public void onPostClick();

		public void onReplyClick();

		public void onLikeClick();

		public void onRecentClick();

		public void onSearchClick();

		public void onSettingClick();
		
		public void onRecommendClick();
	}

	/**
	 * Fetches the total of topics the user created and stores it under pref_my_topic_count.
	 */
	public class GetCreateTopicsCountTask extends SafeAsyncTask<Integer> {

		@Override
		public Integer call() throws Exception {
			// -1 marks a failed request. Any exception from the API call or from reading total is
			// printed and swallowed, which leaves -1.
			int count = -1;
			try {
				Topics topics = GroupApplication.getGroupApi()
						.getCreateTopics(0, 1);
				// Only topics.total is used from the (0, 1) request.
				count = topics.total;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return count;
		}

		@Override
		protected void onSuccess(Integer result) throws Exception {
			super.onSuccess(result);
			// A -1 result stores nothing and leaves the panel as it is; any other value is saved,
			// and then the views are refilled.
			if (result != -1) {
				Utils.setInt(mActivity,
						"pref_my_topic_count",
						result);
				initUserInfo();
			}
		}
	}

	/**
	 * Follows the same flow as the create-topics task on the platform AsyncTask. doInBackground
	 * runs on a worker thread, and onPostExecute runs on the main thread, where the refill may
	 * touch views.
	 */
	public class GetReplyTopicsCountTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... arg0) {
			int count = -1;
			try {
				Topics topics = GroupApplication.getGroupApi()
						.getParticipantTopics(0, 1);
				count = topics.total;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return count;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// result is unboxed for this comparison. -1 means the request failed, so nothing is
			// stored.
			if (result != -1) {
				Utils.setInt(mActivity,
						"pref_my_reply_count",
						result);
				initUserInfo();
			}
		}
	}

	/**
	 * Fetches the liked-topics total for the favorite count key. Unlike the other two tasks, this
	 * class is private.
	 */
	private class GetFavoriteTopicsCountTask extends
			AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... arg0) {
			int count = -1;
			try {
				Topics topics = GroupApplication.getGroupApi().getLikedTopics(0, 1);
				count = topics.total;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return count;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result != -1) {
				Utils.setInt(
						mActivity,
						"pref_my_favriote_count",
						result);
				// Each successful task triggers its own refill, so the panel may be rebuilt up to
				// three times after construction.
				initUserInfo();
			}
		}
	}
}
