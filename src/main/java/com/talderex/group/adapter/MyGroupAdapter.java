/*
 * Feeds an ExpandableListView with sections of the user's groups, laying out each child row as two
 * group tiles side by side. Section titles come from a string list and the tiles from a parallel
 * list of group lists; the two background tasks write managed groups to index 0 and joined groups
 * to index 1. When a section is still empty, binding its row shows a spinner and starts that
 * section's task. The task reads the per-user file cache or else the group API, caches fresh JSON,
 * rewrites the title with the total, and replaces the list contents on the UI thread.
 * refreshGroups cancels both tasks and reruns them against the network.
 */
package com.talderex.group.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talderex.group.GroupApplication;
import com.talderex.group.R;
import com.talderex.group.app.GroupTopicsActivity;
import com.talderex.group.utils.ErrorHandler;
import com.talderex.group.utils.MiscUtils;
import com.talderex.group.utils.Utils;
import com.talderex.model.Session;
import com.talderex.model.group.Group;
import com.talderex.model.group.Groups;
import com.google.gson.stream.JsonReader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.StringReader;
import java.util.List;

import natalya.io.FileCache;

public class MyGroupAdapter extends BaseExpandableListAdapter {

	/**
	 * Each array holds the view ids of tile slots 0 and 1 in order, so iconIds[i],
	 * groupNameIds[i], rlIds[i] and llBorderIds[i] belong to the same tile; COUNT is taken from
	 * iconIds.
	 */
	public static final int[] iconIds = { R.id.img_group0, R.id.img_group1 };
	public static final int[] groupNameIds = { R.id.group_name0, R.id.group_name1 };
	public static final int[] rlIds = { R.id.rl0, R.id.rl1 };
	public static final int[] llBorderIds = { R.id.llBorder0, R.id.llBorder1 };
	
	/**
	 * Each flag is cleared when its section's task starts and set when the task posts its result,
	 * whether or not loading succeeded. getChildView uses the flags to replace an empty section's
	 * spinner with its empty message.
	 */
	private  boolean isJoinedRefreshed;
	private  boolean isManageRefreshed;
	private static final int COUNT = iconIds.length;
	private Activity context;
	/**
	 * Parallel to group: groups.get(i) holds the tiles under title i. The tasks clear and refill
	 * these inner lists in place, so the lists passed to the constructor are changed.
	 */
	private List<List<Group>> groups;
	private List<String> group;
	private DisplayImageOptions options;
	private Handler handler;
	
	public MyGroupAdapter(Activity context, List<String> group, List<List<Group>> data) {
		this.context = context;
		this.groups = data;
		this.group = group;
				
		options = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.showImageForEmptyUri(R.drawable.group_avatar)
			.showStubImage(R.drawable.group_avatar)
			.delayBeforeLoading(0)
			.resetViewBeforeLoading(true)
			.build();
		
		// Created with no Looper argument, so it handles messages on the thread that builds the
		// adapter; each message triggers another notifyDataSetChanged after a task finishes.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				notifyDataSetChanged();
				
				super.handleMessage(msg);
			}
			
		};
	}

	@Override
	public int getGroupCount() {
		return group.size();
	}

	/**
	 * An empty section still reports 1 row, which getChildView fills with a spinner or an empty
	 * message.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		int length = groups.get(groupPosition).size();
		int count = getChildCount(length);
		if (count == 0)
			count = 1;
		return count;
	}
	
	/**
	 * Two groups fit in a row, so this is length divided by two and rounded up: 5 gives 3, 4 gives
	 * 2, 0 gives 0.
	 */
	private int getChildCount(int length) {
		int count = 0;
		if (length % 2 == 0)
			count = length / 2;
		else
			count = length / 2 + 1;
		return count;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).get(childPosition);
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

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupViewHolder gHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.group_title, null);

			gHolder = new GroupViewHolder();

			gHolder.groupTitle = (TextView) convertView.findViewById(R.id.groupTitle);

			convertView.setTag(gHolder);
		} else {
			gHolder = (GroupViewHolder) convertView.getTag();
		}

		refreshGroupView(gHolder, group.get(groupPosition));

		return convertView;
	}


	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildViewHolder cHolder;
		// This branch matches only the last section while it holds no groups, so its single row
		// becomes a placeholder. The task is started only if none exists yet, so rebinding the row
		// does not launch duplicates.
		if (childPosition == getChildrenCount(groupPosition) - 1
		&& groupPosition == group.size() - 1
		&& getChildrenCount(groupPosition) == 1
		&& groups.get(groupPosition).size() == 0) {
			convertView =  LayoutInflater.from(context).inflate(R.layout.loading, null);

			LoadingHolder lHolder = new LoadingHolder();
			lHolder.pb = (ProgressBar) convertView.findViewById(R.id.loading);
			convertView.setTag(lHolder);
			if (getInGroupsTask == null) {
				getInGroupsTask = new GetInGroupsTask(false);
				getInGroupsTask.execute(true);
			}
			// Once the joined task has posted its result and the section is still empty, the
			// spinner view is discarded and replaced by the empty message.
			if (isJoinedRefreshed) {
				EmptyHolder emptyHolder = new EmptyHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.view_refreshable_empty, null);
				emptyHolder.tv = (TextView) convertView.findViewById(R.id.tvEmpty);
				emptyHolder.tv.setText(R.string.empty_in_groups);
				emptyHolder.img = (ImageView) convertView.findViewById(R.id.img_empty);
				emptyHolder.img.setVisibility(View.GONE);
				convertView.setTag(emptyHolder);
			}
		} else if (groupPosition == group.size() - 2 && groups.get(groupPosition).size() == 0){
			convertView = LayoutInflater.from(context).inflate(R.layout.loading, null);

			LoadingHolder lHolder = new LoadingHolder();
			lHolder.pb = (ProgressBar) convertView.findViewById(R.id.loading);
			convertView.setTag(lHolder);
			if (getManageGroupTask == null) {
				getManageGroupTask = new GetManageGroupTask(false);
				getManageGroupTask.execute(true);
			}
			if (isManageRefreshed) {
				EmptyHolder emptyHolder = new EmptyHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.view_refreshable_empty, null);
				emptyHolder.tv = (TextView) convertView.findViewById(R.id.tvEmpty);
				emptyHolder.tv.setText(R.string.empty_manage_groups);
				emptyHolder.img = (ImageView) convertView.findViewById(R.id.img_empty);
				emptyHolder.img.setVisibility(View.GONE);
				convertView.setTag(emptyHolder);
			}
			
		} else {
			// Placeholder views carry a LoadingHolder or EmptyHolder tag, so a recycled
			// placeholder is never reused as a tile row; a fresh item layout is inflated instead.
			if (convertView == null || convertView.getTag() instanceof LoadingHolder || convertView.getTag() instanceof EmptyHolder) {
				convertView = LayoutInflater.from(context).inflate(R.layout.my_group_item, null);
	
				cHolder = new ChildViewHolder();
	
				cHolder.icons = new ImageView[2];
				cHolder.names = new TextView[2];
				cHolder.rls = new RelativeLayout[2];
				cHolder.llBorders = new LinearLayout[2];
	
				for (int i = 0; i < COUNT; i++) {
					cHolder.icons[i] = (ImageView) convertView.findViewById(iconIds[i]);
					cHolder.names[i] = (TextView) convertView.findViewById(groupNameIds[i]);
					cHolder.rls[i] = (RelativeLayout) convertView.findViewById(rlIds[i]);
					cHolder.llBorders[i] = (LinearLayout) convertView.findViewById(llBorderIds[i]);
				}
	
				convertView.setTag(cHolder);
			} else {
				cHolder = (ChildViewHolder) convertView.getTag();
			}
	
			refreshView(groupPosition, childPosition, cHolder);
		
		}

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	private void refreshGroupView(GroupViewHolder holder, String title) {
		holder.groupTitle.setText(title);
	}

	private void refreshView(int groupPos, int childPosition, ChildViewHolder holder) {
		// Row childPosition covers list indexes 2*childPosition and 2*childPosition+1, with j
		// naming the slot; for row 2, i takes 4 and 5 into slots 0 and 1.
		for (int i = 2 * childPosition, j = 0; i < (childPosition + 1) * 2; i++, j++) {
			try {
				final Group group = groups.get(groupPos).get(i);
	
				holder.llBorders[j].setVisibility(View.VISIBLE);
				ImageView imageView = holder.icons[j];
				holder.names[j].setText(group.name);
				
				// With refresh_less_flow at 0 and no Wi-Fi, the default avatar is shown and no
				// image is loaded. Otherwise the large avatar is loaded when present, with the
				// normal avatar as the fallback.
				if (Utils.getInt(context, "refresh_less_flow", 1) == 0 && !Utils.isWifiAvailable(GroupApplication.getGroupApplication())) {
					imageView.setImageResource(R.drawable.group_avatar);
				} else {
					ImageLoader.getInstance().displayImage(group.largeAvatar == null ? group.avatar : group.largeAvatar, holder.icons[j], options);
				}
				
				// The listener captures this tile's Group and opens GroupTopicsActivity with it as
				// the "group" extra.
				holder.rls[j].setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MyGroupAdapter.this.context, GroupTopicsActivity.class);
						intent.putExtra("group", group);
						Utils.startActivityAnmiFromLeft(MyGroupAdapter.this.context, intent);
					}
	
				});

			} catch (Exception e) {
				// no group at this index: hide the whole row or just the empty slot
				if (j == 0) {
					holder.llBorders[0].setVisibility(View.GONE);
					holder.llBorders[1].setVisibility(View.GONE);
				} else {
					holder.llBorders[j].setVisibility(View.INVISIBLE);
				}
			}
		}
	}
	
	/**
	 * Both tasks get needRefresh true, so the cache check short-circuits and they go to the
	 * network. The short-circuit also keeps the empty Boolean array from being indexed. A running
	 * task is cancelled first, and the field then holds the new task, so getChildView will not
	 * start another.
	 */
	public void refreshGroups() {
		if (getManageGroupTask != null) {
			getManageGroupTask.cancel(true);
		}
		getManageGroupTask = new GetManageGroupTask(true);
		MiscUtils.execute(getManageGroupTask, new Boolean[0]);
		
		if (getInGroupsTask != null) {
			getInGroupsTask.cancel(true);
		}
		getInGroupsTask = new GetInGroupsTask(true);
		MiscUtils.execute(getInGroupsTask, new Boolean[0]);
	}
	
	/**
	 * One task per section. Once a field is set, getChildView starts no further task for that
	 * section; only refreshGroups replaces them.
	 */
	private GetManageGroupTask getManageGroupTask;
	private GetInGroupsTask getInGroupsTask;
	
	public class GetManageGroupTask extends AsyncTask<Boolean, Void, List<Group>> {
		private boolean needRefresh;
		

		public GetManageGroupTask(boolean needRefresh) {
			this.needRefresh = needRefresh;
		}

		@Override
		protected List<Group> doInBackground(Boolean... getInit) {
			List<Group> result = null;
			try {
				
				isManageRefreshed = false;
				
				Groups myGroups  = null;
				// The cache is read only on an automatic first load with getInit true. A null from
				// getInitData falls through to the API.
				if (!needRefresh && getInit[0]) {
					myGroups = getInitData(true);
				}
				if (myGroups != null) {
					MyGroupAdapter.this.group.set(0, "我管理的小组(" + myGroups.total + ")");
					result = myGroups.groups;
				} else {
					// A network fetch saves its JSON under the per-user key fc_my_managed_groups,
					// which getInitData reads on a later first load.
					myGroups = GroupApplication.getGroupApi().getUserManagedGroup(String.valueOf(Session.get(context).userId), 0, 100);

					
					FileCache.set(GroupApplication.getGroupApplication(), Utils.getCurrentUserKey(GroupApplication.getGroupApplication(), "fc_my_managed_groups"), myGroups.jsonString());
					
					MyGroupAdapter.this.group.set(0, "我管理的小组(" + myGroups.total + ")");
					result = myGroups.groups;
				}

				
			} catch (Exception e) {
				// A failure from the API or the cache write is reported and leaves result null, so
				// the section keeps its current groups.
				e.printStackTrace();
				ErrorHandler.handleException(context, e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(List<Group> result) {
			// The flag is set even when result is null, so a failed load of an empty section ends
			// with the empty message, not the spinner.
			isManageRefreshed = true;
			if (result != null) {
				groups.get(0).clear();
				groups.get(0).addAll(result);
				notifyDataSetChanged();
			}
			onRefreshComplete();
		}
	}
	
	/**
	 * Mirrors GetManageGroupTask for section 1, with its own API call and the cache key
	 * fc_my_in_groups.
	 */
	public class GetInGroupsTask extends AsyncTask<Boolean, Void, List<Group>> {
		private boolean needRefresh;
		
		private GetInGroupsTask(boolean needRefresh) {
			this.needRefresh = needRefresh;
		}

		@Override
		protected List<Group> doInBackground(Boolean... getInit) {
			List<Group> result = null;
			try {
				
				isJoinedRefreshed = false;
				
				Groups myGroups = null;
				if (!needRefresh && getInit[0]) {
					myGroups = getInitData(false);
				}
				if (myGroups != null) {
					MyGroupAdapter.this.group.set(1, "我加入的小组(" + myGroups.total + ")");
					result = myGroups.groups;
				} else {
					myGroups = GroupApplication.getGroupApi().getUserGroup(String.valueOf(Session.get(context).userId), 0, 30);

					FileCache.set(GroupApplication.getGroupApplication(), Utils.getCurrentUserKey(GroupApplication.getGroupApplication(), "fc_my_in_groups"), myGroups.jsonString());
					
					MyGroupAdapter.this.group.set(1, "我加入的小组(" + myGroups.total + ")");
					result = myGroups.groups;
				}
			} catch (Exception e) {
				ErrorHandler.handleException(context, e);
			}

			return result;
		}

		@Override
		protected void onPostExecute(List<Group> result) {
			isJoinedRefreshed = true;
			if (result != null) {
				groups.get(1).clear();
				groups.get(1).addAll(result);
				notifyDataSetChanged();
			}
			onRefreshComplete();
		}
	}
	
	/**
	 * Picks the cache key by section and parses the stored string leniently with the app's Gson
	 * into Groups. Any exception returns null, which makes the caller fetch from the API.
	 */
	private Groups getInitData(boolean isManageGroup) {
		Groups myGroups = null;
		try {
			String jsonimg = null;
			if (isManageGroup) {
				jsonimg = FileCache.getString(GroupApplication.getGroupApplication(), Utils.getCurrentUserKey(GroupApplication.getGroupApplication(), "fc_my_managed_groups"));
			} else {
				jsonimg = FileCache.getString(GroupApplication.getGroupApplication(), Utils.getCurrentUserKey(GroupApplication.getGroupApplication(), "fc_my_in_groups"));
			}
			JsonReader reader = new JsonReader(new StringReader(jsonimg));
			reader.setLenient(true);
			myGroups = GroupApplication.getApi().getGson().fromJson(reader, Groups.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
				
		return myGroups;
	}
	
	/**
	 * Posts a message so the handler calls notifyDataSetChanged again after the task's own update.
	 */
	private void onRefreshComplete() {		
		handler.sendMessage(handler.obtainMessage());
		if (isJoinedRefreshed && isManageRefreshed) {
		}
	}

	@Override
	public long getCombinedChildId(long groupId, long childId) {
		return 0;
	}

	@Override
	public long getCombinedGroupId(long groupId) {
		return 0;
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
	public void onGroupCollapsed(int groupPosition) {
	}
	
	@Override
	public void onGroupExpanded(int groupPosition) {
	}

	/**
	 * Holds the two tile slots of one row; each array is indexed by slot 0 or 1.
	 */
	static class ChildViewHolder {
		RelativeLayout[] rls;
		ImageView[] icons;
		TextView[] names;
		LinearLayout[] llBorders;
	}

	static class GroupViewHolder {
		TextView groupTitle;
	}
	
	static class LoadingHolder {
		ProgressBar pb;
	}
	
	static class EmptyHolder {
		ImageView img;
		TextView tv;
	}
}
