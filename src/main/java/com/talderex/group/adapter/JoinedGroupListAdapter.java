/*
 * Lays out joined groups two per row in a list. getCount halves the data size, rounding up.
 * getView inflates one row layout with two cells and caches each cell's views in parallel arrays
 * indexed 0 and 1. refreshView then fills cell k of row p with group 2p + k. A cell with no group
 * behind it, such as the second cell of the last row when the count is odd, is hidden through the
 * exception path. Tapping a filled cell opens GroupTopicsActivity for that group.
 */
package com.talderex.group.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talderex.group.GroupApplication;
import com.talderex.group.R;
import com.talderex.group.app.GroupTopicsActivity;
import com.talderex.group.support.PullToRefresh.ListBaseAdapter;
import com.talderex.group.utils.Utils;
import com.talderex.model.group.Group;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class JoinedGroupListAdapter extends ListBaseAdapter<Group> {
	private Context mContext;

	public JoinedGroupListAdapter(Context context) {
		super(context);
		mContext = context;
	}

	/**
	 * These five id arrays are parallel: index 0 names the views of the first cell and index 1
	 * those of the second. They must keep the same length, because COUNT is taken from iconIds
	 * alone.
	 */
	public static final int iconIds[] = { R.id.img_group0, R.id.img_group1 };
	public static final int groupNameIds[] = { R.id.group_name0,
			R.id.group_name1 };
	public static final int memberCountIds[] = { R.id.member_count0,
			R.id.member_count1 };
	public static final int rlIds[] = { R.id.rl0, R.id.rl1 };
	public static final int llBorderIds[] = { R.id.llBorder0, R.id.llBorder1 };

	/**
	 * Two here, the number of groups shown per row.
	 */
	private static final int COUNT = iconIds.length;

	static class ViewHolder {
		ImageView[] imgGroupIcons;
		TextView[] tvGroupNames;
		TextView[] tvMemberCounts;
		RelativeLayout[] rls;
		LinearLayout[] llBorders;
	}

	@Override
	public int getCount() {
		int count = 0;
		int mDataSize = mData.size();
		// Example: 5 groups give 5 / 2 + 1 = 3 rows, and 4 groups give 2 rows. mData must not be
		// null, or size() throws.
		count = (mDataSize % 2 == 0) ? (mDataSize / 2) : (mDataSize / 2 + 1);
		return count;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.user_group_item, null);
			// The holder arrays are sized by COUNT so that refreshView can index every cell by
			// formerPos.
			holder.imgGroupIcons = new ImageView[COUNT];
			holder.tvGroupNames = new TextView[COUNT];
			holder.tvMemberCounts = new TextView[COUNT];
			holder.rls = new RelativeLayout[COUNT];
			holder.llBorders = new LinearLayout[COUNT];
			for (int i = 0; i < COUNT; i++) {
				holder.imgGroupIcons[i] = (ImageView) convertView
						.findViewById(iconIds[i]);
				holder.tvGroupNames[i] = (TextView) convertView
						.findViewById(groupNameIds[i]);
				holder.tvMemberCounts[i] = (TextView) convertView
						.findViewById(memberCountIds[i]);
				holder.rls[i] = (RelativeLayout) convertView
						.findViewById(rlIds[i]);
				holder.llBorders[i] = (LinearLayout) convertView
						.findViewById(llBorderIds[i]);

			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		refreshView(position, holder);
		return convertView;
	}

	private DisplayImageOptions options;

	@SuppressWarnings("deprecation")
	private void refreshView(int positon, ViewHolder holder) {
		// position walks the two data indexes of row positon while formerPos walks cells 0 and 1;
		// for row 2 that is groups 4 and 5 into cells 0 and 1.
		for (int position = positon * 2, formerPos = 0; position < (positon + 1)
				* 2; position++, formerPos++) {
			try {
				// For the last row of an odd-sized list, this get throws for the second cell, and
				// the catch below hides that cell.
				final Group group = mData.get(position);
				// Visibility is reset to VISIBLE because a recycled row may have had this cell
				// hidden while it showed an earlier last row.
				holder.rls[formerPos].setVisibility(View.VISIBLE);
				holder.llBorders[formerPos].setVisibility(View.VISIBLE);
				holder.tvGroupNames[formerPos].setVisibility(View.VISIBLE);
				holder.tvMemberCounts[formerPos].setVisibility(View.VISIBLE);
				holder.imgGroupIcons[formerPos].setVisibility(View.VISIBLE);
				holder.tvGroupNames[formerPos].setText(group.name);
				holder.tvMemberCounts[formerPos].setText(String
						.valueOf(group.memberCount));
				// When the "refresh_less_flow" setting (read with default 1) is 0 and Wi-Fi is not
				// available, a bundled placeholder is shown instead of a download. Otherwise the
				// large avatar is used, falling back to the small one when the large one is null.
				if (Utils.getInt(mContext,
						"refresh_less_flow", 1) == 0
						&& !Utils.isWifiAvailable(GroupApplication
								.getGroupApplication())) {
					holder.imgGroupIcons[formerPos]
							.setImageResource(R.drawable.group_avatar);
				} else {
					ImageLoader.getInstance().displayImage(
							group.largeAvatar == null ? group.avatar
									: group.largeAvatar,
							holder.imgGroupIcons[formerPos], options);
				}
				// The listener captures this cell's group and replaces any listener left from the
				// row's previous use.
				holder.rls[formerPos].setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext,
								GroupTopicsActivity.class);
						intent.putExtra("group", group);
						Utils.startActivityAnmiFromLeft(mContext, intent);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception while filling the cell, not only a missing item, hides the cell's
				// container and border; INVISIBLE keeps their space in the layout.
				holder.rls[formerPos].setVisibility(View.INVISIBLE);
				holder.llBorders[formerPos].setVisibility(View.INVISIBLE);
			}
		}
	}
}
