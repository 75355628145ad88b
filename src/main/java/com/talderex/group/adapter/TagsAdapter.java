/*
 * Feeds an expandable list from a list of categories, each holding a title and an optional list of
 * tag strings. updateData swaps in a new list and redraws, and the group and child callbacks read
 * straight from that list. Each child row gets a click listener that starts RefreshListActivity
 * with its tag. Ids are plain positions, so they are declared unstable.
 */
package com.talderex.group.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.talderex.group.R;
import com.talderex.group.app.RefreshListActivity;
import com.talderex.group.utils.Consts;
import com.talderex.group.utils.TextSizeHelper;
import com.talderex.model.group.Category;

import java.util.ArrayList;
import java.util.List;

/**
 * TagFragment's expandable list: one group row per tag category with its title, one child row per
 * tag. Tapping a tag opens the groups under that tag (GroupFragment, type 12).
 */
public class TagsAdapter extends BaseExpandableListAdapter {

	private Context mContext;
	/**
	 * Starts empty so the list can be shown before updateData supplies categories; the list given
	 * to updateData is kept as it is, not copied.
	 */
	private List<Category> mCategories = new ArrayList<Category>();

	public TagsAdapter(Context context) {
		mContext = context;
	}

	public void updateData(List<Category> categories) {
		mCategories = categories;
		notifyDataSetChanged();
	}

	@Override
	public int getGroupCount() {
		return mCategories.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		List<String> tags = mCategories.get(groupPosition).tags;
		// A category without tags reports no children, so the list never asks getChild for one.
		return tags == null ? 0 : tags.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mCategories.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mCategories.get(groupPosition).tags.get(childPosition);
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
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Rows are recycled: a new one is inflated only when the list has none to reuse, while
			// the title is set on every call.
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_tags_category, parent, false);
		}
		TextView title = (TextView) convertView
				.findViewById(R.id.tags_category_title);
		title.setText(mCategories.get(groupPosition).title);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_tags_tag, parent, false);
		}
		TextView tagView = (TextView) convertView
				.findViewById(R.id.tags_tag_name);
		// The size is set on every bind, so each row takes the value TextSizeHelper gives at the
		// time it is drawn.
		tagView.setTextSize(TextSizeHelper.getItemTitleSize(mContext));
		final String tag = (String) getChild(groupPosition, childPosition);
		tagView.setText(tag);
		// The listener is replaced on every bind, so a recycled row opens the tag it now shows and
		// not the one it showed before.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, RefreshListActivity.class);
				intent.putExtra(Consts.FRAGMENT_NAME, Consts.GROUP_FRAGMENT);
				intent.putExtra("type", Consts.TYPE_TAG_GROUP);
				intent.putExtra("tag", tag);
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
