/*
 * Builds a two-page ViewPager whose pages are created on demand from a class name and an arguments
 * bundle that carries a type code and the query; the tab strip takes its titles from getPageTitle.
 */
package com.talderex.group.app;

import android.app.SearchManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.talderex.group.BaseActivity;
import com.talderex.group.R;
import com.talderex.group.adapter.helper.SearchQueryHistoryHelper;
import com.talderex.group.fragment.GroupFragment;
import com.talderex.group.fragment.TopicFragment;

/**
 * The searchable activity named by SearchActivity's searchable info: takes the SEARCH intent's
 * query, adds it to the search history and shows the matching groups (GroupFragment type 9) and
 * topics (TopicFragment type 19) as two tabs.
 */
public class SearchResultActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_search_result);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		final String query = getIntent().getStringExtra(SearchManager.QUERY);
		// The query is saved before any result page is created, so it enters the history even if
		// the search finds nothing.
		new SearchQueryHistoryHelper().add(query);

		ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				Bundle args = new Bundle();
				args.putInt("type", position == 0 ? 9 : 19);
				args.putString("search", query);
				// Creating the fragment through instantiate with an arguments bundle lets the
				// system rebuild it with the same type and query after the activity is recreated.
				return Fragment.instantiate(SearchResultActivity.this, position == 0
						? GroupFragment.class.getName() : TopicFragment.class.getName(), args);
			}

			@Override
			public int getCount() {
				return 2;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return getString(position == 0 ? R.string.group : R.string.topic);
			}
		});
		((PagerSlidingTabStrip) findViewById(R.id.viewpager_indicator)).setViewPager(pager);
	}
}
