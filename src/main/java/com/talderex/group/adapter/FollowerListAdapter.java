/*
 * Binds a list of users to rows that show a name, an avatar loaded through ImageLoader and a
 * follow button whose look depends on each user's isFollowing flag. Tapping the button of a user
 * not yet followed starts a FollowTask. That task calls ApiUtils.followUser off the row's click
 * handler. On success it logs a follow statistic, shows a toast, relabels the button and sets
 * isFollowing on the user at the captured position in the inherited mData list.
 */
package com.talderex.group.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talderex.group.R;
import com.talderex.group.support.PullToRefresh.ListBaseAdapter;
import com.talderex.group.support.SafeAsyncTask.SafeAsyncTask;
import com.talderex.group.utils.ApiUtils;
import com.talderex.group.utils.StatUtils;
import com.talderex.group.utils.Utils;
import com.talderex.model.lifestream.User;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class FollowerListAdapter extends ListBaseAdapter<User> {

	public FollowerListAdapter(Context context) {
		super(context);
	}

	public FollowerListAdapter(Context context, List<User> data) {
		super(context, data);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		// A new row is inflated and its three views are looked up once. A recycled convertView
		// hands back the same holder through its tag.
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.view_follower_list_item, null);
			holder.name = (TextView) convertView.findViewById(R.id.text);
			holder.follow = (TextView) convertView.findViewById(R.id.tv_follow);
			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// position indexes the inherited mData list directly, so it must be below that list's
		// size.
		refreshViewHolder(mData.get(position), holder, position);
		return convertView;
	}

	private void refreshViewHolder(final User user,
			final ViewHolder holder,final int position) {
		holder.name.setText(user.name);
		ImageLoader.getInstance().displayImage(user.avatar, holder.avatar);
		if (user.isFollowing) {
			holder.follow.setText(R.string.followed);
			holder.follow.setBackgroundDrawable(null);
			holder.follow.setOnClickListener(null);
			// Text color follows the stored "refresh_night_pattern" setting: 1 gives white, and
			// any other value, including the default 0 when unset, gives dark_black.
			holder.follow.setTextColor(Utils.getInt(mContext, "refresh_night_pattern",0)==1?mContext.getResources().getColor(R.color.white):mContext.getResources().getColor(R.color.dark_black));
		} else {
			holder.follow.setText(R.string.follow);
			holder.follow
					.setBackgroundResource(R.drawable.login_button_background);
			holder.follow.setTextColor(mContext.getResources().getColor(R.color.white));
			// The listener is set only for users not yet followed; the followed branch clears it
			// so a recycled row that once showed an unfollowed user drops its old listener.
			holder.follow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					new FollowTask(user.id, holder.follow, position).execute();
				}
			});
		}
	}

	static class ViewHolder {
		TextView name, follow;
		ImageView avatar;
	}

	/**
	 * Keeps the user id, the button view and the list position captured when the row was bound, so
	 * the result can be applied to that row and that data entry.
	 */
	private class FollowTask extends SafeAsyncTask<Void> {

		private String userId;
		private TextView followButton;
		private int position;

		private FollowTask(String userId, TextView button,int position) {
			this.userId = userId;
			this.followButton = button;
			this.position=position;
		}

		@Override
		public Void call() throws Exception {
			ApiUtils.followUser(userId);
			return null;
		}

		@Override
		protected void onSuccess(Void result) throws Exception {
			super.onSuccess(result);
			StatUtils.follow(mContext);
			Utils.showToast(mContext,
				   mContext.getString(R.string.follow_success));
			// Only the text changes here; the background and listener switch to the followed look
			// the next time getView rebinds this row, because mData now reports isFollowing.
			followButton.setText(R.string.followed);
			mData.get(position).isFollowing=true;
		}

	}
}
