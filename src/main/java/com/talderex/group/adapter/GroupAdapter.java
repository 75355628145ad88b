/*
 * Shows groups two per list row: getCount halves the data size rounding up, and refreshView fills
 * slots 0 and 1 of row p from data indices 2p and 2p+1. A slot whose index is past the end of the
 * data throws, and the catch hides that slot, so an odd count leaves the last row half empty.
 * Icons load through ImageLoader with options built once in the constructor. When the
 * "refresh_less_flow" setting is 0 and Wi-Fi is unavailable, a placeholder is shown instead.
 * Tapping a slot opens GroupTopicsActivity for its group.
 */
package com.talderex.group.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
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
import com.talderex.group.utils.Utils;
import com.talderex.model.group.Group;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

/**
 * 双列显示的Adapter
 * 
 */
public class GroupAdapter extends AbstractGroupAdapter {

	private DisplayImageOptions options;
	public GroupAdapter(Activity activity, List<Group> data) {
		super(activity, data);
		
		// Images are cached in memory and on disk and decoded as RGB_565 at two bytes per pixel.
		// group_avatar stands in for an empty URI and while loading, and resetViewBeforeLoading
		// clears a recycled icon before the new one arrives.
		options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.showImageForEmptyUri(R.drawable.group_avatar)
		.showStubImage(R.drawable.group_avatar)
		.displayer(new Utils.ImageDisplay())
		.delayBeforeLoading(0)
		.resetViewBeforeLoading(true)
		.build();
		
	}

	@Override
	public int getCount() {
		int length = data.size();
		// Ceiling of length/2: five groups give 2 + 1 = 3 rows, the third holding index 4 alone;
		// an empty list gives 0 rows.
		if (length % 2 == 0) {
			return length / 2;
		} else {
			return length / 2 + 1;
		}
	}

	@Override
	public Object getItem(int position) {
		return super.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}

	/**
	 * The id arrays run in parallel, index 0 for the left slot and 1 for the right. COUNT is taken
	 * from iconIds, so every array must keep length 2 to match the holder arrays allocated in
	 * getView.
	 */
	public static final int[] iconIds = { R.id.img_group0, R.id.img_group1 };
	public static final int[] groupNameIds = { R.id.group_name0, R.id.group_name1 };
	public static final int[] memberCountIds = { R.id.member_count0,
			R.id.member_count1 };
	public static final int[] rlIds = { R.id.rl0, R.id.rl1 };
	public static final int[] llBorderIds = { R.id.llBorder0, R.id.llBorder1 };
	public static final int[] groupDescIds = { R.id.group_des0, R.id.group_des1 };
	private static final int COUNT = iconIds.length;

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.group_item, null);
			holder.imgGroupIcons = new ImageView[2];
			holder.tvGroupNames = new TextView[2];
			holder.tvMemberCounts = new TextView[2];
			holder.rls = new RelativeLayout[2];
			holder.llBorders = new LinearLayout[2];
			holder.tvGroupDescs = new TextView[2];
			for (int i = 0; i < COUNT; i++) {
				holder.tvGroupDescs[i] = (TextView) convertView
						.findViewById(groupDescIds[i]);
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

	private void refreshView(int positon, ViewHolder holder) {
		int j = 0;
		// For row 2, i runs 4 and 5 while j runs 0 and 1, tying each data index to its slot.
		for (int i = positon * 2; i < (positon + 1) * 2; i++) {
			try {
				final Group group = (Group) data.get(i);
				final ImageView imageView = holder.imgGroupIcons[j];
				// Every view in the slot is made visible again first, because a recycled row may
				// have had this slot hidden by the catch below.
				holder.rls[j].setVisibility(View.VISIBLE);
				holder.llBorders[j].setVisibility(View.VISIBLE);
				holder.tvGroupNames[j].setVisibility(View.VISIBLE);
				holder.tvMemberCounts[j].setVisibility(View.VISIBLE);
				imageView.setVisibility(View.VISIBLE);
				holder.tvGroupDescs[j].setVisibility(View.VISIBLE);
				holder.tvGroupNames[j].setText(group.name);
				// A null description becomes an empty string. After trimming, text of 50
				// characters or more is cut to its first 50 plus "...", so exactly 50 characters
				// also gain the ellipsis.
				String groupDesc = group.desc == null ? "" : group.desc.trim();
				if (groupDesc.length() < 50) {
					holder.tvGroupDescs[j].setText(groupDesc);
				} else {
					holder.tvGroupDescs[j].setText(groupDesc.substring(0, 50)
							+ "...");
				}
				holder.tvMemberCounts[j].setText(activity.getString(
						R.string.member_count, group.memberCount));
				// The placeholder needs both conditions: the setting, which defaults to 1, reads
				// 0, and Wi-Fi is not available. Otherwise largeAvatar is loaded, falling back to
				// avatar when largeAvatar is null.
				if(Utils.getInt(activity, "refresh_less_flow", 1)==0&&!Utils.isWifiAvailable(GroupApplication.getGroupApplication())){
					holder.imgGroupIcons[j].setImageResource(R.drawable.group_avatar);
				}
				else{
					ImageLoader.getInstance().displayImage(
							group.largeAvatar == null?group.avatar:group.largeAvatar,
							holder.imgGroupIcons[j], options, new ImageLoadingListener() {

								@Override
								public void onLoadingStarted(String arg0,
										View arg1) {
									
								}

								@Override
								public void onLoadingFailed(String arg0,
										View arg1, FailReason arg2) {
									
								}

								@Override
								public void onLoadingComplete(String arg0,
										View arg1, Bitmap bitmap) {
									imageView.setImageBitmap(bitmap);
									
								}

								@Override
								public void onLoadingCancelled(String arg0,
										View arg1) {
									
								}
					});
				}
				// The listener is replaced on every bind and holds the group captured for this
				// slot, so a recycled row opens its current group, passed under the "group" key.
				holder.rls[j].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity,
								GroupTopicsActivity.class);
						intent.putExtra("group", group);
						Utils.startActivityAnmiFromLeft(activity, intent);
					}
				});

			} catch (Exception e) {
				// An index past the data end lands here. Only the slot's outer layout and border
				// are hidden, as INVISIBLE, so they keep their space and a lone last group stays
				// in the left column.
				e.printStackTrace();
				holder.rls[j].setVisibility(View.INVISIBLE);
				holder.llBorders[j].setVisibility(View.INVISIBLE);
			}
			j++;
		}
	}

	static class ViewHolder {
		TextView[] tvGroupNames, tvMemberCounts, tvGroupDescs;
		ImageView[] imgGroupIcons;
		RelativeLayout[] rls;
		LinearLayout[] llBorders;
	}
}
