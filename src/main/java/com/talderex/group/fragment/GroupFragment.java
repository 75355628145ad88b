/*
 * Shows a paged list of groups for either a search query or a tag, chosen by the list type in the
 * arguments, with only pull-up loading enabled. onCreate picks the helper and the title,
 * onCreateView builds the pull-to-refresh list, and onActivityCreated wires the clicks and then
 * fills the list from the helper's initial data or starts a RefreshTask. RefreshTask replaces the
 * list from currentIndex, and PullToLoadMoreTask appends from the end. Both run the helper query
 * off the main thread and update data, the adapter and the index fields in onPostExecute.
 * currentIndex and lastIndex let a failed or empty page roll the offset back.
 */
package com.talderex.group.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.talderex.amonsul.MobileStat;
import com.talderex.group.R;
import com.talderex.group.adapter.GroupAdapter;
import com.talderex.group.adapter.helper.GroupListViewHelper;
import com.talderex.group.utils.ErrorHandler;
import com.talderex.group.utils.LogUtils;
import com.talderex.group.utils.Utils;
import com.talderex.model.group.Group;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class GroupFragment<T> extends DoubanGroupFragment {

	private final String TAG = "GroupFragment";

	private String queryParam;
	private String tagParam;

	private String actionBarTitle;

	private PullToRefreshListView pullToRefreshListView;

	private RefreshTask refreshTask;
	private PullToLoadMoreTask pullLoadMoreTask;
	
	private ProgressDialog dialog;

	private MenuItem refreshMenuItem;

	static final int MENU_REFRESH = Menu.FIRST;
	
	/**
	 * Offset of the page last requested; lastIndex keeps the previous value so that a failed or
	 * empty load can restore it.
	 */
	private int currentIndex;
	private int lastIndex;
	
	/**
	 * The adapter is built on this list, and the click handlers and both tasks read and change it,
	 * so it is the list the screen shows.
	 */
	private List<Group> data = new ArrayList<Group>();
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtils.v(TAG, "onCreateFragment");

		bundle = getArguments();
		queryParam = bundle.getString("search");
		tagParam = bundle.getString("tag");

		adapter = new GroupAdapter(getActivity(), data);
		// Type 9 builds the helper from the "search" argument and logs a search event; type 12
		// uses the "tag" argument. Any other type leaves helper and title null.
		if (dataType == 9) {
			// analytics event for group search
			MobclickAgent.onEvent(getActivity(), "search_group");
			MobileStat.onEvent(getActivity(), "search_group");
			helper = new GroupListViewHelper(getActivity(), dataType, queryParam);
			actionBarTitle = getString(R.string.search_result, queryParam);
		} else if (dataType == 12) {
			helper = new GroupListViewHelper(getActivity(), dataType, tagParam);
			actionBarTitle = getString(R.string.tag_result, tagParam);
		}
	
		actionBar.setTitle(actionBarTitle);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setIcon(R.drawable.logo);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		view = inflater.inflate(R.layout.view_refreshable_listview, container,
				false);
		
		actionBar.setDisplayShowTitleEnabled(true);

		pullToRefreshListView = (PullToRefreshListView) view
				.findViewById(R.id.pull_to_refresh_listview);
		pullToRefreshListView.setVisibility(View.VISIBLE);
		pullToRefreshListView.setShowIndicator(false);
		// Only pull-up is enabled, so of the two callbacks below only onPullUpToRefresh is reached
		// by a gesture.
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
		
		actualListView = pullToRefreshListView.getRefreshableView();
		
		// Same night-mode rule as the base colour field, recomputed here into a local variable.
		int color = (Utils.getInt(app,
				"refresh_night_pattern", 0) == 1) ? getResources()
						.getColor(R.color.content_night) : getResources().getColor(R.color.content_day);

		pullToRefreshListView.setBackgroundColor(color);
		actualListView.setBackgroundColor(color);
		actualListView.setDivider(null);
		actualListView.setVisibility(View.VISIBLE);

		// setOnScrollListener
		actualListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), true, true));

		pullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
				@Override
				public void onPullDownToRefresh(
						PullToRefreshBase<ListView> refreshView) {

				}

				@Override
				public void onPullUpToRefresh(
						PullToRefreshBase<ListView> refreshView) {
					// More is loaded only when the helper allows it; otherwise nothing is
					// requested.
					if (helper.supportPullUpRefresh()) {
						// load more
						onMore();
					}
				}
			});
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// super runs first, so header and footer views from the helper are added before the
		// adapter is set.
		super.onActivityCreated(savedInstanceState);
		actualListView.setAdapter(adapter);

		pullToRefreshListView.setPullLabel(getString(R.string.pull_to_more_pull_label), PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
		pullToRefreshListView.setReleaseLabel(getString(R.string.pull_to_more_release_label), PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
		
		actualListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions count header rows, so they are shifted to data indexes: with one
				// header, position 3 maps to data.get(2). Position 0 gives -1 and is ignored, as
				// are footer positions past the data.
				int realPos = position - actualListView.getHeaderViewsCount();
				if ((realPos >= 0) && (realPos < data.size())) {
					return helper.onItemLongClickHandler(parent, view, position, id, data.get(realPos));
				}
				return false;
			}

		});

		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int realPos = position - actualListView.getHeaderViewsCount();
				if ((realPos >= 0) && (realPos < data.size())) {
					helper.onItemClickHandler(parent, view, position, id, data.get(realPos));
				}

			}

		});
		
		// Loads only when the list is empty, so an instance that already has rows keeps them. The
		// helper's first 20 items are shown when present. If they are empty, or reading them
		// throws (a null list included), onRefresh fetches a fresh page instead.
		if (data.size() == 0) {
			try {
				List<Group> initData = (List<Group>) helper.getInitData(20);
				if (initData.size() > 0) {
					data.clear();
					data.addAll(initData);
					adapter.notifyDataSetChanged();
					onRefreshComplete();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (data.size() == 0) {
				onRefresh();
			}
		}
		
	}

	@Override
	public void onResume() {
		super.onResume();
		
	}


	@Override
	public void onDetach() {
		super.onDetach();
		// Cancelling both tasks means AsyncTask no longer calls their onPostExecute on a fragment
		// that is no longer attached.
		if (refreshTask != null) {
			refreshTask.cancel(true);
		}

		if (pullLoadMoreTask != null) {
			pullLoadMoreTask.cancel(true);
		}

	}
	
	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		if (menu != null) {
			// Clears whatever the menu holds and adds nothing.
			menu.clear();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Resets the offset to the first page and shows a progress dialog that onRefreshComplete
		// dismisses; the case falls through to the superclass call.
		case MENU_REFRESH:
			currentIndex = 0;
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage(getString(R.string.processing));
			dialog.show();
			onRefresh();
		}
		return super.onOptionsItemSelected(item);
	}
	
	public void onRefresh() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setVisible(false);
		}

		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(
				false);

		// An earlier refresh is cancelled before a new one starts, so only the latest result
		// reaches the list.
		if (refreshTask != null) {
			refreshTask.cancel(true);
		}

		refreshTask = new RefreshTask();
		refreshTask.execute();
	}

	public void onMore() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setVisible(false);
		}

		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(
				false);

		// Same single-task rule as onRefresh, applied to loading more.
		if (pullLoadMoreTask != null) {
			pullLoadMoreTask.cancel(true);
		}

		pullLoadMoreTask = new PullToLoadMoreTask();
		pullLoadMoreTask.execute();
	}

	/**
	 * Called after every load, successful or not, to restore the refresh item and close the dialog
	 * opened from the menu.
	 */
	public void onRefreshComplete() {
		if (refreshMenuItem != null && !refreshMenuItem.isVisible()) {
			refreshMenuItem.setVisible(true);
		}
		if (dialog != null) {
			dialog.dismiss();
		}
	}
	
	public class RefreshTask extends AsyncTask<Boolean, Void, List<Group>> {

		@Override
		protected void onPreExecute() {
		}
		
		@SuppressWarnings({ "unchecked" })
		@Override
		protected List<Group> doInBackground(Boolean... params) {
			List<Group> result = null;
			try {
				// Fetches 30 groups from currentIndex; errors are reported through ErrorHandler
				// and leave result null.
				result = (List<Group>) helper.getRefreshData(currentIndex, 30);
			} catch (Exception e) {
				ErrorHandler.handleException(getActivity(), e);
			}
			return  result;
		}
		
		@Override
		protected void onPostExecute(List<Group> result) {
			// A non-empty page replaces the list and scrolls to the top. An empty page clears the
			// list and shows the type's empty message, and null keeps the existing rows. In the
			// last two cases currentIndex rolls back to lastIndex.
			if (result != null) {
				if (result.size() > 0) {
					data.clear();
					data.addAll(result);
					if (emptyView != null) {
						emptyView.setVisibility(View.GONE);
					}
					adapter.notifyDataSetChanged();
					actualListView.setSelection(0);
				} else {
					data.clear();
					adapter.notifyDataSetChanged();
					showEmptyViewMsg();
					currentIndex = lastIndex;
				}
			} else {
				currentIndex = lastIndex;
			}
			onRefreshComplete();
		}
		
	}

	public class PullToLoadMoreTask extends AsyncTask<Boolean, Void, List<Group>> {

		private int offset;

		@Override
		protected void onPreExecute() {
			// The next page starts at the current row count. With 30 rows loaded from offset
			// 0, lastIndex becomes 0 and the request asks for rows from 30 onward.
			lastIndex = currentIndex;
			currentIndex = data.size();
			offset = currentIndex;
		}

		@SuppressWarnings({ "unchecked" })
		@Override
		protected List<Group> doInBackground(Boolean... params) {
			List<Group> result = null;
			try {
				result = (List<Group>) helper.getRefreshData(offset, 30);
			} catch (Exception e) {
				ErrorHandler.handleException(getActivity(), e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(List<Group> result) {
			// On failure the offset rolls back, and both the pull indicator and the menu state are
			// reset.
			if (result == null) {
				currentIndex = lastIndex;
				pullToRefreshListView.onRefreshComplete();
				onRefreshComplete();
			} else {
				if (result.size() > 0) {
					// For type 9 the new rows are merged through Utils.filterDuplicateGroup
					// instead of a plain append.
					if (dataType == 9) {
						Utils.filterDuplicateGroup(data, result);
					} else {
						data.addAll(result);
					}
					adapter.notifyDataSetChanged();
				} else {
					// An empty page restores the offset and shows a short toast. The toast call is
					// wrapped so that a failure there does not skip the completion steps below.
					currentIndex = lastIndex;
					try {
						Toast.makeText(getActivity(), getString(R.string.no_more),
								Toast.LENGTH_SHORT).show();
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
				pullToRefreshListView.onRefreshComplete();
				onRefreshComplete();
			}
		}
	}
	
	
}
