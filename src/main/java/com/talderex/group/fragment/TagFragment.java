/*
 * Loads the group tag categories on a background AsyncTask and shows them in an ExpandableListView
 * whose groups are kept open. A load starts in onActivityCreated once the adapter is attached, and
 * again each time onRefresh is called. Each run cancels the previous task, and updateTag then
 * either fills the adapter and expands each category or shows the empty message. The refresh
 * action item is hidden while loading and shown again afterwards only when dataType is 13 or 14.
 */
package com.talderex.group.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.talderex.group.GroupApplication;
import com.talderex.group.R;
import com.talderex.group.adapter.TagsAdapter;
import com.talderex.group.utils.ErrorHandler;
import com.talderex.group.utils.LogUtils;
import com.talderex.group.utils.Utils;
import com.talderex.model.group.Category;

import java.util.List;

public class TagFragment<T> extends DoubanGroupFragment {
	private final String TAG = "TagFragment";

	private TagsAdapter tagListAdapter;
	private RefreshTask refreshTask;
	static final int MENU_REFRESH = Menu.FIRST;
	private MenuItem refreshMenuItem;
	private ExpandableListView tagsListView;

	public TagFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtils.v(TAG, "onCreateFragment");
		actionBar = getSherlockActivity().getSupportActionBar();

		if (Utils.getInt(app, "refresh_night_pattern", 0) == 1) {
		}

		actionBar.setIcon(R.drawable.ic_actbar_logo);

		tagListAdapter = new TagsAdapter(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		view = inflater.inflate(R.layout.view_tags_listview, container, false);
		emptyView = view.findViewById(R.id.rl_empty);

		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(R.string.tag);
		actionBar.setIcon(R.drawable.logo);

		// A stored refresh_night_pattern of 1 selects the night content colour; any other value,
		// including the default 0, selects the day colour.
		int color = Utils.getInt(app, "refresh_night_pattern", 0) == 1 ? getResources().getColor(
				R.color.content_night) : getResources().getColor(R.color.content_day);

		tagsListView = (ExpandableListView) view.findViewById(R.id.listview_tags);
		tagsListView.setBackgroundColor(color);
		tagsListView.setCacheColorHint(0);
		tagsListView.setDivider(null);
		tagsListView.setGroupIndicator(null);
		// Groups stay expanded; consume group clicks so they cannot collapse
		tagsListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				return true;
			}

		});

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		tagsListView.setAdapter(tagListAdapter);
		// The adapter must be set before onRefresh, because updateTag writes into it and expands
		// groups on this list.
		onRefresh();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cancelling here keeps a late result from reaching updateTag after the fragment has left
		// its activity, since a cancelled AsyncTask skips onPostExecute.
		if (refreshTask != null) {
			refreshTask.cancel(true);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		refreshMenuItem = menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, getString(R.string.actionbar_menu_refresh));
		refreshMenuItem.setIcon(R.drawable.ic_actbar_refresh);
		refreshMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		// The item starts visible or hidden by the same dataType test that is used when a refresh
		// completes.
		if (hasRefreshItem()) {
			refreshMenuItem.setVisible(true);
		} else {
			refreshMenuItem.setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	public void onRefresh() {
		// This stays null until onCreateOptionsMenu has added the item.
		if (refreshMenuItem != null) {
			refreshMenuItem.setVisible(false);
		}

		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);

		// Cancelling the earlier task means only the newest request's result reaches updateTag.
		if (refreshTask != null) {
			refreshTask.cancel(true);
		}
		refreshTask = new RefreshTask();
		refreshTask.execute();
	}

	public void onRefreshComplete() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setVisible(hasRefreshItem());
		}
	}

	private boolean hasRefreshItem() {
		return dataType == 14 || dataType == 13;
	}

	private void updateTag(List<Category> categroies) {

		if (categroies != null) {
			if (categroies.size() > 0) {
				tagListAdapter.updateData(categroies);
				// One expandGroup call is made per category index; for example, three categories
				// expand groups 0, 1 and 2.
				for (int i = 0; i < categroies.size(); i++) {
					tagsListView.expandGroup(i);
				}
			} else {
				// An empty list and a null result from a failed fetch both show the empty message
				// and leave the adapter's previous data unchanged.
				showEmptyViewMsg();
			}
		} else {
			showEmptyViewMsg();
		}

		// Runs on success, empty and failure alike, so the refresh item always returns where it is shown.
		onRefreshComplete();
	}

	public class RefreshTask extends AsyncTask<Void, Void, List<Category>> {
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected List<Category> doInBackground(Void... unused) {
			List<Category> groupTags = null;
			try {
				// This runs off the main thread. Any exception is handed to ErrorHandler and null
				// is returned, which updateTag treats as empty.
				groupTags = GroupApplication.getGroupApi().getGroupTags();
			} catch (Exception e) {
				ErrorHandler.handleException(getActivity(), e);
			}
			return groupTags;
		}

		@Override
		protected void onPostExecute(List<Category> categroies) {
			// onPostExecute runs on the main thread, so updateTag may touch views.
			updateTag(categroies);
		}
	}
}
