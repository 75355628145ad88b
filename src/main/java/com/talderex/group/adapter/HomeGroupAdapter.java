/*
 * Binds each Group in the base adapter's data list to a row showing its name and avatar. getView
 * inflates a row only when no recycled view is given and caches its two child views in a
 * ViewHolder kept as the view's tag. On every call, refreshViewHolder writes the group at that
 * position into the holder and loads the avatar through the shared ImageLoader.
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
import com.talderex.model.group.Group;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class HomeGroupAdapter extends ListBaseAdapter<Group> {
	public HomeGroupAdapter(Context context) {
		super(context);
	}

	public HomeGroupAdapter(Context context, List<Group> data) {
		super(context, data);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A recycled convertView already carries its holder as its tag, so inflation and
		// findViewById run once per row view, not once per bind.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.view_my_group_item, null);
			holder.groupName = (TextView) convertView.findViewById(R.id.tv_group_name);
			holder.groupIcon = (ImageView) convertView.findViewById(R.id.iv_group_icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		refreshViewHolder(mData.get(position), holder);
		return convertView;
	}

	static class ViewHolder {
		TextView groupName;
		ImageView groupIcon;
	}
	
	private void refreshViewHolder(final Group group,
			HomeGroupAdapter.ViewHolder holder) {
		holder.groupName.setText(group.name);
		
		// Because rows are recycled, each bind sets both the name and the image; skipping either
		// would leave the previous group's content showing in a reused row.
		ImageLoader.getInstance().displayImage(group.avatar, holder.groupIcon);
	}
}
