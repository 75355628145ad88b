/*
 * Base fragment holding the shared state of the list screens: application and API handles, the
 * action bar, the launch arguments and a list type read from them, a content colour chosen by the
 * night-mode preference, and the list, adapter, helper and data that subclasses fill in. This
 * onCreateView only returns the view field, so a subclass must assign view and actualListView
 * there. Once the activity exists, onActivityCreated looks up the loading, no-connection and empty
 * views and attaches any header or footer views the helper supplies. The show methods then toggle
 * those views, and showEmptyViewMsg picks a message from the list type.
 */
package com.talderex.group.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.talderex.api.scope.group.GroupApi;
import com.talderex.group.GroupApplication;
import com.talderex.group.R;
import com.talderex.group.adapter.AbstractGroupAdapter;
import com.talderex.group.adapter.helper.AbstractRefreshListViewHelper;
import com.talderex.group.adapter.helper.HelperViews;
import com.talderex.group.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class DoubanGroupFragment<T> extends SherlockFragment {

	protected GroupApplication app;
	protected View view;
	protected ActionBar actionBar;
	protected GroupApi groupApi;
	protected Bundle bundle;
	protected ListView actualListView;
	protected View loadingView;
	protected View noConnectionView;
	protected View emptyView;

	protected int color;
	
	/**
	 * List kind read from the "type" argument; showEmptyViewMsg switches on it. A missing argument
	 * reads as 0, which selects the empty-topics message.
	 */
	protected int dataType;

	protected AbstractGroupAdapter<T> adapter;
	protected AbstractRefreshListViewHelper<T> helper;
	protected List<T> data;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = GroupApplication.getGroupApplication();
		groupApi = GroupApplication.getGroupApi();
		
		// The cast requires the host activity to be a SherlockFragmentActivity, and getArguments
		// below must be non-null or reading "type" fails.
		actionBar = ((SherlockFragmentActivity) getActivity())
				.getSupportActionBar();
		bundle = getArguments();
		dataType = bundle.getInt("type");
		data = new ArrayList<T>();
		
		// A stored "refresh_night_pattern" of 1 selects the night content colour; any other value,
		// including the default 0, selects the day colour.
		color = (Utils.getInt(app,
				"refresh_night_pattern", 0) == 1) ? getResources()
						.getColor(R.color.content_night) : getResources()
						.getColor(R.color.content_day);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Returns whatever a subclass has put in view; if none has, the fragment shows no layout.
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so the lookups see the subclass's layout and list.
		fillHelperViews();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/**
	 * Each lookup is skipped when view is null, which leaves the matching field null and turns the
	 * show methods into no-ops. Header and footer views are added to actualListView, so it must
	 * already be set whenever the helper supplies them.
	 */
	public void fillHelperViews() {
		if (view != null) {
			emptyView = view.findViewById(R.id.rl_empty);
		}

		if (view != null) {
			loadingView = view.findViewById(R.id.loading_bar);
		}

		if (view != null) {
			noConnectionView = view.findViewById(R.id.rl_no_connection);
		}

		HelperViews hv = null;
		if (helper != null) {
			hv = helper.getHelperViews();
		}
		if (hv != null) {
			View lhv = hv.listHeaderView;
			if (lhv != null) {
				actualListView.addHeaderView(lhv);
			}

			View lfv = hv.listFooterView;
			if (lfv != null) {
				actualListView.addFooterView(lfv);
			}
		}
	}

	protected void showLoading(boolean show) {
		if (loadingView != null) {
			if (show) {
				loadingView.setVisibility(View.VISIBLE);
			} else {
				loadingView.setVisibility(View.GONE);
			}
		}
	}

	protected void showNoConnection(boolean show) {
		if (noConnectionView != null) {
			if (show) {
				noConnectionView.setVisibility(View.VISIBLE);
			} else {
				noConnectionView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Makes the empty view visible and sets its text by list type. Types 9 and 19 share the
	 * no-search-result message, type 16 also swaps the image, and unlisted types keep the layout's
	 * existing text.
	 */
	public void showEmptyViewMsg() {
		if (emptyView != null) {
			emptyView.setVisibility(View.VISIBLE);
			// the empty message depends on the kind of list shown
			switch (dataType) {
			case 20:
				((TextView) emptyView.findViewById(R.id.tvEmpty)).setText(R.string.empty_collect_topics);
				break;
			case 21:
				((TextView) emptyView.findViewById(R.id.tvEmpty)).setText(R.string.empty_account);
				break;
			case 0:
				((TextView) emptyView.findViewById(R.id.tvEmpty)).setText(R.string.empty_topics);
				break;
			case 14:
				((TextView) emptyView.findViewById(R.id.tvEmpty)).setText(R.string.empty_in_groups);
				break;
			case 13:
				((TextView) emptyView.findViewById(R.id.tvEmpty)).setText(R.string.empty_manage_groups);
				break;
			case 6:
				((TextView) emptyView.findViewById(R.id.tvEmpty)).setText(R.string.empty_my_topic);
				break;
			case 16:
				((ImageView) emptyView.findViewById(R.id.img_empty)).setImageResource(R.drawable.notification_empty);
				((TextView) emptyView.findViewById(R.id.tvEmpty)).setText(R.string.empty_ref_comments);
				break;
			case 25:
				((TextView) emptyView.findViewById(R.id.tvEmpty)).setText(R.string.empty_chat);
				break;
			case 15:
				((TextView) emptyView.findViewById(R.id.tvEmpty)).setText(R.string.empty_reply_topic);
				break;
			case 9:
				((TextView) emptyView.findViewById(R.id.tvEmpty)).setText(R.string.empty_no_search_result);
				break;
			case 19:
				((TextView) emptyView.findViewById(R.id.tvEmpty)).setText(R.string.empty_no_search_result);
				break;	
			default:
				break;
			}
		}
	}

	public void scrollToHeader() {
		// Setting the adapter again rebuilds the list from its first row.
		actualListView.setAdapter(adapter);
	}
}
