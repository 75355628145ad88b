/*
 * Splits a list of groups into pages of up to four and builds one RecommendGroupView per page for
 * a ViewPager. getCount rounds the list size up to whole pages. instantiateItem asks
 * getShownGroups for that page's slice, adds the new view to the container and returns the view
 * itself as the page key. isViewFromObject compares against that key, and destroyItem removes it.
 */
package com.talderex.group.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.talderex.group.view.RecommendGroupView;
import com.talderex.model.group.Group;

import java.util.ArrayList;
import java.util.List;

public class GroupViewPagerAdapter extends PagerAdapter{
	private Context mContext;
	private List<Group> mGroups;

	public GroupViewPagerAdapter(Context context, List<Group> groups) {
		super();
		mContext = context;
		mGroups = groups;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		RecommendGroupView item = new RecommendGroupView(mContext, getShownGroups(position));
		container.addView(item);
		return item;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		// Ceiling division by four: 9 groups give 9 / 4 + 1 = 3 pages, 8 groups give exactly 2,
		// and a null or empty list gives 0.
		int count = (mGroups == null || mGroups.isEmpty()) ? 0 : 
			(mGroups.size() % 4 == 0 ? mGroups.size() / 4 : (mGroups.size() / 4 + 1));
		return count;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	private List<Group> getShownGroups(int position) {
		List<Group> shownGroups = new ArrayList<Group>();
		// Example: page 2 of 9 groups starts at 8, and 8 + 4 > 9, so subList(8, 9) yields the
		// single last group; subList returns a view backed by mGroups rather than a copy.
		int startIndex = position * 4;
		if (startIndex + 4 <= mGroups.size())
			shownGroups = mGroups.subList(startIndex, startIndex + 4);
		else
			shownGroups = mGroups.subList(startIndex, mGroups.size());
		return shownGroups;
	}
}
