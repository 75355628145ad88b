/*
 * Drives an expandable list whose section titles come from the group list and whose sections hold
 * the parallel lists in users, shown four users per child row. The last section gains one extra
 * child row; while its list is empty, that row shows a spinner and starts GetMemberTask.
 * GetMemberTask pages more users from the group API into the list at index 2. The second-to-last
 * section, while empty, shows one spinner row that starts GetAdminsTask, which replaces the list
 * at index 1 with the group's admins. Both tasks change the lists in place, then call
 * notifyDataSetChanged so counts and views are requested again.
 */
package com.talderex.group.adapter;

import android.app.Activity;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talderex.group.GroupApplication;
import com.talderex.group.R;
import com.talderex.group.utils.ErrorHandler;
import com.talderex.group.utils.UIUtils;
import com.talderex.group.utils.Utils;
import com.talderex.model.group.Group;
import com.talderex.model.group.User;
import com.talderex.model.group.Users;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

public class GroupMemberAdapter extends BaseExpandableListAdapter {

	private Activity activity;
	private List<List<User>> users;
	private List<String> group;
	private DisplayImageOptions options;

	/**
	 * Titles and users are read by the same section index, so users must hold a list for every
	 * title. groupId is the key both background tasks send to the API.
	 */
	public GroupMemberAdapter(Activity activity, List<String> group,
			List<List<User>> users, String groupId) {
		super();
		this.activity = activity;
		this.users = users;
		this.group = group;
		this.groupId=groupId;
		
		// Same caching and decoding settings as the group icons elsewhere, with user_avatar as the
		// placeholder for an empty URI and while loading.
		options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.showImageForEmptyUri(R.drawable.user_avatar)
		.showStubImage(R.drawable.user_avatar)
		.delayBeforeLoading(0)
		.resetViewBeforeLoading(true)
		.build();
	}
	

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		super.registerDataSetObserver(observer);
	}

	/**
	 * Removes observers registered on this adapter.
	 */
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		super.unregisterDataSetObserver(observer);
	}

	@Override
	public int getGroupCount() {
		return group.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int length = users.get(groupPosition).size();
		// 如果是成员的组,让成员Group多显示一个Item,用于加载更多
		if (groupPosition == group.size() - 1) {
			// A final section with 9 users gives 3 rows plus 1, so 4 children; with 0 users it
			// gives only the extra row.
			return getChildCount(length) + 1;
		} else if (groupPosition == group.size() - 2 && length == 0) {
			// 获取管理员会请求网络,但未返回数据时
			return 1;
		} else {
			// Any other section, or the admin section once it has users, gets just its rows of
			// four; an empty section that is neither last nor second-to-last gets 0.
			return getChildCount(length);
		}
	}

	/**
	 * Rows are counted in fours here, matching the four users refreshView fills per row.
	 */
	private int getChildCount(int length) {
		// Ceiling of length/COUNT: 9 users give 9/4 = 2 plus 1 for the remainder, so 3 rows, while
		// 8 give exactly 2.
		if (length % COUNT == 0) {
			return length / COUNT;
		} else {
			return length / COUNT + 1;
		}
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return users.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	static class GroupViewHolder {
		TextView groupTitle;
	}

	private void refreshGroupView(GroupViewHolder holder, String strTitle) {
		holder.groupTitle.setText(strTitle);
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupViewHolder gHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.group_title, null);
			gHolder = new GroupViewHolder();
			gHolder.groupTitle = (TextView) convertView
					.findViewById(R.id.groupTitle);
			convertView.setTag(gHolder);
		} else {
			gHolder = (GroupViewHolder) convertView.getTag();
		}
		refreshGroupView(gHolder, group.get(groupPosition));
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Child rows are not selectable; clicks go through the per-cell listeners set in
		// refreshView.
		return false;
	}

	public static final int[] iconIds = { R.id.userIcon0, R.id.userIcon1,
			R.id.userIcon2, R.id.userIcon3 };
	public static final int[] userNameIds = { R.id.userName0, R.id.userName1,
			R.id.userName2, R.id.userName3 };
	public static final int[] llIds = { R.id.ll0, R.id.ll1, R.id.ll2, R.id.ll3 };
	public static final int[] llBorderIds = { R.id.llBorder0, R.id.llBorder1,
			R.id.llBorder2, R.id.llBorder3 };
	/**
	 * COUNT is 4, matching the four entries of each id array and the holder arrays of size 4 built
	 * in getChildView.
	 */
	private static final int COUNT = iconIds.length;
	/**
	 * Assigned once in getChildView and never set back to null, so only the first empty-member
	 * spinner row starts a member fetch.
	 */
	private GetMemberTask getMemberTask;
	private String groupId;

	static class ChildViewHolder {
		TextView[] names;
		ImageView[] icons;
		LinearLayout[] lls, llBorders;
	}

	static class LoadingHolder {
		ProgressBar pb;
	}

	private void refreshView(int gposition, int childPosition,
			ChildViewHolder holder) {
		int j = 0;
		// Row c covers user indices 4c to 4c+3, with j naming the cell; row 1 reads indices 4, 5,
		// 6 and 7 into cells 0 to 3.
		for (int i = childPosition * COUNT; i < (childPosition + 1) * COUNT; i++) {
			try {
				final User user = users.get(gposition).get(i);
				holder.llBorders[j].setVisibility(View.VISIBLE);
				final ImageView imageView = holder.icons[j];
				holder.names[j].setText(user.name);
				// The placeholder is used when the "refresh_less_flow" setting, which defaults to
				// 1, reads 0 and Wi-Fi is unavailable. Otherwise largeAvatar is loaded, or avatar
				// when largeAvatar is null or blank.
				if(Utils.getInt(activity, "refresh_less_flow", 1)==0&&!Utils.isWifiAvailable(GroupApplication.getGroupApplication())&&!Utils.isWifiAvailable(GroupApplication.getGroupApplication())){
					imageView.setImageResource(R.drawable.user_avatar);
				}
				else{
					ImageLoader.getInstance().displayImage(user.largeAvatar==null||user.largeAvatar.trim().equals("")?user.avatar:user.largeAvatar,
							holder.icons[j], options, new ImageLoadingListener() {
						
						@Override
						public void onLoadingStarted(String arg0, View arg1) {
							
						}
						
						@Override
						public void onLoadingFailed(String arg0, View arg1,
								FailReason arg2) {
							
						}
						
						@Override
						public void onLoadingComplete(String arg0, View arg1,
								Bitmap bitmap) {
							// The loaded bitmap is passed through Utils.getRoundedCornerBitmap
							// before it is shown in the cell captured for this user.
							Bitmap roundBm=Utils.getRoundedCornerBitmap(bitmap);
							imageView.setImageBitmap(roundBm);
							
						}
						
						@Override
						public void onLoadingCancelled(String arg0, View arg1) {
							
						}
					});
				}
				
				// Each cell's listener holds the user it showed at bind time, and rebinding
				// replaces it.
				holder.lls[j].setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						UIUtils.showProfile(activity, user);
					}
				});
			} catch (Exception e) {
				// Reading past the list end lands here. With 5 users, row 1 fails at index 5 with
				// j at 1, so cells 1 to 3 turn INVISIBLE and keep their space. The extra row 2
				// fails at index 8 with j at 0, so all four cells go GONE and the loop stops.
				// Cells are made visible again on the next successful bind.
				if (j == 0) {
					// 为了清除已存在的界面元素,错误之处在于最后一行缺少元素出现异常
					holder.llBorders[0].setVisibility(View.GONE);
					holder.llBorders[1].setVisibility(View.GONE);
					holder.llBorders[2].setVisibility(View.GONE);
					holder.llBorders[3].setVisibility(View.GONE);
					break;
				} else {
					holder.llBorders[j].setVisibility(View.INVISIBLE);
				}
			}

			j++;
		}
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// 成员Group中只有加载项时,显示加载中并获取成员
		if (childPosition == getChildrenCount(groupPosition) - 1) {
			// A child count of 1 in the final section means its list is empty and only the extra
			// row exists. With users present, the extra row falls through, and refreshView renders
			// it with every cell gone.
			if (groupPosition == (group.size() - 1)
					&& getChildrenCount(groupPosition) == 1) {
				convertView = LayoutInflater.from(activity).inflate(
						R.layout.loading, null);
				LoadingHolder lHolder = new LoadingHolder();
				lHolder.pb = (ProgressBar) convertView.findViewById(R.id.loading);
				convertView.setTag(lHolder);
				// The null check keeps rebinds of this spinner row from starting further fetches,
				// during or after the first one.
				if (getMemberTask == null) {
					getMemberTask = new GetMemberTask();
					getMemberTask.execute();
				}
				return convertView;
			}
		}

		// 如果获取的是管理员Group的正在加载项,进行加载处理
		if (groupPosition == group.size() - 2
				&& users.get(groupPosition).size() == 0) {
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.loading, null);
			LoadingHolder lHolder = new LoadingHolder();
			lHolder.pb = (ProgressBar) convertView.findViewById(R.id.loading);
			convertView.setTag(lHolder);
			new GetAdminsTask().execute();
			return convertView;
		}

		ChildViewHolder cHolder;
		// Spinner rows carry a LoadingHolder tag, so they are never reused as member rows; a fresh
		// member_item is inflated instead.
		if (convertView != null && !(convertView.getTag() instanceof LoadingHolder)) {
			cHolder = (ChildViewHolder) convertView.getTag();
		} else {
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.member_item, null);
			cHolder = new ChildViewHolder();
			cHolder.icons = new ImageView[4];
			cHolder.names = new TextView[4];
			cHolder.lls = new LinearLayout[4];
			cHolder.llBorders = new LinearLayout[4];

			for (int j = 0; j < COUNT; j++) {
				cHolder.icons[j] = (ImageView) convertView
						.findViewById(iconIds[j]);
				cHolder.names[j] = (TextView) convertView
						.findViewById(userNameIds[j]);
				cHolder.lls[j] = (LinearLayout) convertView.findViewById(llIds[j]);
				cHolder.llBorders[j] = (LinearLayout) convertView.findViewById(llBorderIds[j]);
			}
			convertView.setTag(cHolder);
		}
		refreshView(groupPosition, childPosition, cHolder);
		return convertView;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
	}

	@Override
	public long getCombinedChildId(long groupId, long childId) {
		return 0;
	}

	@Override
	public long getCombinedGroupId(long groupId) {
		return 0;
	}

	public class GetMemberTask extends AsyncTask<Void, Void, List<User>> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected List<User> doInBackground(Void... params) {
			Users us;
			try {
				// The offset is the number of users already in the list at index 2, and 30 more
				// are requested per call.
				us = GroupApplication.getGroupApi().getGroupMembers(groupId,
						users.get(2).size(), 30);
				return us.users;
			} catch (Exception e) {
				// On failure the exception goes to ErrorHandler and null is returned, which
				// onPostExecute treats as nothing to add.
				ErrorHandler.handleException(activity, e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(List<User> result) {
			// A non-empty page is appended and an empty page shows the no_more toast. Null changes
			// nothing, yet notifyDataSetChanged still runs in every case.
			if (result != null) {
				
				if (result.size() > 0) {
					users.get(2).addAll(result);
				} else {
					Toast.makeText(activity, R.string.no_more, Toast.LENGTH_SHORT).show();
				}
			}
			notifyDataSetChanged();
		}
	}

	public class GetAdminsTask extends AsyncTask<Void, Void, List<User>> {

		@Override
		protected List<User> doInBackground(Void... params) {
			try {
				Group group = GroupApplication
						.getGroupApi().getGroup(groupId);
				return group.admins;
			} catch (Exception e) {
				ErrorHandler.handleException(activity, e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(List<User> result) {
			if (result != null) {
				if (result.size() > 0) {
					// The admin list is cleared before adding, so the result replaces it rather
					// than extending it. An empty result leaves the list untouched, shows the
					// no_more toast and skips the notify.
					users.get(1).clear();
					users.get(1).addAll(result);
					notifyDataSetChanged();
				} else {
					Toast.makeText(activity, R.string.no_more, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Returns the same nested list the adapter reads, so changes made through it appear after the
	 * next notifyDataSetChanged.
	 */
	public List<List<User>> getUsers() {
		return users;
	}
}
