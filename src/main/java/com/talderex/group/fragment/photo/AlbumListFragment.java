/*
 * Shows a paged list of albums for the user id passed in the arguments, fetching pages of 20
 * through TaskController. onActivityCreated builds the adapter and asks for the first page; footer
 * refreshes ask for the next page, starting at the current item count, while onRefresh and
 * accepted activity results reload from the start. Task callbacks replace or append adapter items,
 * then updateListFooter compares the loaded count with the reported total to choose the footer
 * mode and text. Tasks started with this fragment as caller are cancelled in onDestroy.
 */
package com.talderex.group.fragment.photo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.talderex.group.R;
import com.talderex.group.adapter.BaseArrayAdapter;
import com.talderex.group.adapter.photo.AlbumListAdapter;
import com.talderex.group.controller.TaskController;
import com.talderex.group.fragment.RefreshableListFragment;
import com.talderex.group.utils.ImageUtils;
import com.talderex.group.utils.LogUtils;
import com.talderex.group.utils.UIUtils;
import com.talderex.model.photo.Album;
import com.talderex.model.photo.AlbumList;
import com.talderex.ui.adapter.ArrayAdapterCompat;
import com.talderex.ui.view.endless.EndlessListView;

import java.util.ArrayList;
import java.util.List;

import natalya.os.TaskExecutor;

public class AlbumListFragment extends RefreshableListFragment<Album> implements AdapterView.OnItemClickListener {
	
	private static final String TAG = AlbumListFragment.class.getSimpleName();
	
	private static void debug(String msg) {
		LogUtils.v(TAG, msg);
	}
	
	private static void error(String msg) {
		LogUtils.e(TAG, msg);
	}
	
	/**
	 * The keys written here are the ones onCreate reads back; a fragment built without these
	 * arguments keeps type 1021 and a null userId.
	 */
	public static AlbumListFragment newInstance(int type, String userId) {
    	AlbumListFragment fragment = new AlbumListFragment();
    	Bundle b = new Bundle();
    	b.putInt("com.talderex.group.EXTRA_TYPE", type);
    	b.putString("com.talderex.group.EXTRA_ID", userId);
    	fragment.setArguments(b);
    	return fragment;
    }
	
    /**
     * Filled by ButterKnife.inject in onCreateView, so it is null until the view exists.
     */
    @InjectView(R.id.list) EndlessListView mListView;
    
	// extras
	private int type = 1021;
	/**
	 * Sent as the id of every album request, and may be null.
	 */
	private String userId;
	
	/**
	 * Created in onCreate, before onActivityCreated hands it to the adapter.
	 */
	private List<Album> mData;
	private BaseArrayAdapter<Album> mArrayAdapter;
	private BroadcastReceiver mBroadcastReceiver;
	/**
	 * Holds the last non-null response; its total drives the footer and survives later failures or
	 * null results.
	 */
	private AlbumList mAlbumList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle arguments = getArguments();
        if (arguments != null) {
        	type = arguments.getInt("com.talderex.group.EXTRA_TYPE", 1021);
        	userId = arguments.getString("com.talderex.group.EXTRA_ID");
        }

        if (DEBUG) LogUtils.v(TAG, "onCreate() type=" + type + " userId=" + userId);
		
		mData = new ArrayList<Album>();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		debug("onCreateView()");
		
		View v = inflater.inflate(R.layout.fm_album_list, null);
		
        ButterKnife.inject(this, v);
		
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mListView.setOnItemClickListener(this);
		
		// Starts in AUTO; updateListFooter switches to CLICK or NONE once the first response or
		// error arrives.
		mListView.setRefreshMode(EndlessListView.RefreshMode.AUTO);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The adapter must exist before doGetAlbumList runs, because a load-more request reads its
		// count and the callbacks add into it.
		mArrayAdapter = new AlbumListAdapter(getActivity(), mData);
		mListView.setAdapter(mArrayAdapter);
		
		mListView.setOnScrollListener(ImageUtils.createOnScrollListener());
		mListView.setOnFooterRefreshListener(new EndlessListView.OnFooterRefreshListener() {
			@Override
			public void onFooterRefresh(EndlessListView listView) {
				onLoadMore();
			}
			@Override
			public void onFooterIdle(EndlessListView listView) {}
		});
		
		doGetAlbumList(false);
		
		invalidateMenu();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}
	
	private boolean isSelf() {
		return false;
	}
	
	@Override
	protected ListView getListView() {
		return mListView;
	}
	
	@Override
	protected ArrayAdapterCompat<Album> getAdapter() {
		return mArrayAdapter;
	}
	
	@Override
	public void onLoadMore() {
		super.onLoadMore();
		doGetAlbumList(true);
	}
	
	@Override
	public void onRefresh() {
		super.onRefresh();
		if (DEBUG) LogUtils.v(TAG, "onRefresh()");
		doGetAlbumList(false);
	}
	
	private void onRefreshComplete(boolean loadMore) {
		hideProgressIndicator();
	}
	
	@SuppressWarnings("unused")
	protected void onAlbumListDataSuccess(int requestCount, AlbumList albumList, boolean loadMore) {
		// detach
		if (!isAdded()) return;
		
		if (albumList != null) mAlbumList = albumList;
		
		if (DEBUG) LogUtils.v(TAG, "onAlbumListDataSuccess() requestCount=" + requestCount + " loadMore=" + loadMore);
		
		if (albumList != null && albumList.albums != null) {
			List<Album> data = albumList.albums;
			
			// clear
			if (!loadMore && !mArrayAdapter.isEmpty()) {
				mArrayAdapter.clear();
			}
			
			mArrayAdapter.addAll(data);
		}
		
		if (loadMore && DEBUG) {
			LogUtils.v(TAG, "onAlbumListDataSuccess() loadMore=" + loadMore);
		}
		
		onRefreshComplete(loadMore);
		
		// list footer
		updateListFooter();
	}
	
	@SuppressWarnings("unused")
	private void onAlbumListDataError(Throwable ex, boolean loadMore) {
		if (DEBUG) LogUtils.v(TAG, "onAlbumListDataError() loadmore=" + loadMore + " ex=" + ex);
		
		// detach
		if (!isAdded()) return;

		onRefreshComplete(loadMore);
		
		// list footer
		updateListFooter();
	}
	
	/**
	 * With total 45 and 40 items it shows CLICK mode with the load-more text; with 45 items it
	 * shows NONE with the text formatted from 45; with 0 items it shows the refresh text; a total
	 * of 0 shows the empty text; no response yet shows the refresh text.
	 */
	private void updateListFooter() {
		int text = R.string.footer_refresh;
		if (mAlbumList != null) {
			int total = mAlbumList.total;
			int dataCount = mArrayAdapter.getCount();
			
			if (DEBUG) LogUtils.v(TAG, "updateListFooter() total=" + total + " dataCount=" + dataCount);
			
			if (total > 0) {
				if (dataCount >= total) {
					mListView.setRefreshMode(EndlessListView.RefreshMode.NONE);
					mListView.showFooterText(getString(R.string.album_list_footer_text_format, total));
				} else {
					mListView.setRefreshMode(EndlessListView.RefreshMode.CLICK);
					text = dataCount > 0 ? R.string.footer_load_more : R.string.footer_refresh;
					mListView.showFooterText(text);
				}
			} else {
				mListView.setRefreshMode(EndlessListView.RefreshMode.CLICK);
				text = R.string.album_list_empty;
				mListView.showFooterText(text);
			}
		} else {
			mListView.setRefreshMode(EndlessListView.RefreshMode.CLICK);
			text = R.string.footer_refresh;
			mListView.showFooterText(text);
		}
	}
	
	private void showRefreshing() {
		if (mListView != null) {
			mListView.showFooterRefreshing();
		}
	}
	
	@SuppressWarnings("unchecked")
	private void doGetAlbumList(final boolean loadMore) {
		debug("doGetAlbumList() loadMore=" + loadMore);

		Bundle param = new Bundle();
		
		// Page size; it is also passed back as requestCount to the success handler.
		final int count = 20;
		param.putInt("com.talderex.group.EXTRA_COUNT", count);
		
		// The callback captures loadMore so that each response is appended or replaces the list to
		// match the request that produced it.
		TaskExecutor.TaskCallback<AlbumList> callback = new TaskExecutor.TaskCallback<AlbumList>() {
			@Override
			public void onTaskSuccess(AlbumList result, Bundle extras, Object tag) {
				debug("onTaskSuccess() result=null?" + (result == null));
				onAlbumListDataSuccess(count, result, loadMore);
				invalidateMenu();
			}
			@Override
			public void onTaskFailure(Throwable ex, Bundle extras) {
				debug("onTaskFailure() ex=" + ex);
				onAlbumListDataError(ex, loadMore);
				invalidateMenu();
			}
		};
		
		// A load more starts at the number of items already held, so with 40 items the next
		// request asks from offset 40.
		int start = 0;
		if (loadMore) {
			start = mArrayAdapter.getCount();
		}
		param.putString("com.talderex.group.EXTRA_ID", userId);

		param.putInt("com.talderex.group.EXTRA_START", start);
		debug("doGetAlbumList() param=" + param);
		// This fragment is passed as the caller, which is what stopRefresh later cancels by.
		TaskController.getInstance().doGetAlbumList(param, callback, this);
		
		// Load more shows the footer spinner and a full load the progress indicator;
		// onRefreshComplete hides the indicator when either request ends.
		if (loadMore) {
			showRefreshing();
		} else {
			showProgressIndicator();
		}
	}
	
	private void stopRefresh() {
		debug("stopRefresh()");
		TaskController.getInstance().cancelByCaller(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		invalidateMenu();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		debug("onDestroy()");
		// Cancels pending album requests tied to this fragment as it is destroyed.
		stopRefresh();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (DEBUG) LogUtils.v(TAG, "onActivityResult() requestCode=" + requestCode + " resultCode=" + resultCode);
		
		final boolean isOk = resultCode == Activity.RESULT_OK;
		// Only an OK result for one of these three request codes reloads the list from the start.
		if (isOk && (requestCode == 110 ||
				requestCode == 112 || requestCode == 114)) {
			onAlbumDataChanged();
		}
	}
	
	@SuppressWarnings("unused")
	private void onAlbumDataChanged() {
		invalidateMenu();
		doGetAlbumList(false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions whose item is null are ignored; otherwise the album's id is used to open its
        // photos for a result, which returns through onActivityResult.
        Object item = parent.getItemAtPosition(position);
        if (item != null) {
        	Album album = (Album) item;
        	UIUtils.showAlbumPhotosForResult(this, album.id);
        }
	}
}
