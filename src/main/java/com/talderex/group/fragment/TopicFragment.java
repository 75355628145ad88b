/*
 * Pull-to-refresh topic list whose content, title, empty text and analytics event are chosen by
 * the integer type in the fragment bundle. onCreate reads the type, user id and search query. init
 * then builds a TopicsListViewHelper for that type and registers this fragment as the data source,
 * so getInitData, getLatestData and getOldData all fetch through the helper. mIndex holds the
 * paging state and is set by doActionAfterRefresh. Type 24 first pushes locally collected topics
 * to the server as liked topics, and type 28 lets a long press delete a recently opened topic.
 */
package com.talderex.group.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.talderex.api.ApiError;
import com.talderex.group.GroupApplication;
import com.talderex.group.R;
import com.talderex.group.adapter.TopicListAdapter;
import com.talderex.group.adapter.helper.TopicsListViewHelper;
import com.talderex.group.model.GroupDB;
import com.talderex.group.model.WrappedTopic;
import com.talderex.group.support.PullToRefresh.ListBaseFragment;
import com.talderex.group.utils.LogUtils;
import com.talderex.group.utils.StatUtils;
import com.talderex.model.Session;
import com.talderex.model.group.Topic;
import com.talderex.model.group.Topics;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TopicFragment extends ListBaseFragment<WrappedTopic> implements ListBaseFragment.ListDataOperatorInterface {
	private final String TAG = "TopicFragment";
	private GroupDB db;
	private TopicsListViewHelper helper;
	private int dataType;
	private String actionBarTitle;
	private String mUserId = null;
	private String queryParam;

	private int loadMoreCount = 50;

	public TopicFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtils.v(TAG, "onCreateFragment");

		db = app.getDB();
		dataType = bundle.getInt("type");
		// When the bundle carries no user id, the list is for the signed-in account.
		mUserId = bundle.getString("com.talderex.group.EXTRA_DATA");

		if (mUserId == null) {
			mUserId = String.valueOf(app.getAccountController().getCurrentUserId());
		}

		// This is used only by type 19, where it becomes the search term and part of the title.
		queryParam = bundle.getString("search");

		// init must run after dataType, mUserId and queryParam are set, since it passes them to
		// the helper. setListDataOperatorInterface then makes this fragment the source the base
		// class loads from.
		init();
		setListDataOperatorInterface(this);
		recordEvent();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// For type 0, actionBarTitle stays null, and init hides the title for that type.
		actionBar.setTitle(actionBarTitle);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * Page counter for load-more: it is 1 after a refresh and grows by one per completed
	 * load-more.
	 */
	private int mIndex = 1;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Type 0 shows no options menu. For every other type, onCreateOptionsMenu still clears the
		// menu.
		if (dataType == 0) {
			setHasOptionsMenu(false);
		} else {
			setHasOptionsMenu(true);
		}

		mListView.setAdapter(mAdapter);

		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				boolean handled = false;
				// ListView positions include header views, so with one header a press at position
				// 1 maps to mData index 0.
				int index = position - mListView.getHeaderViewsCount();
				if (index >= 0 && index < mData.size()) {
					if (28 == dataType) {

						if (mData != null && index >= 0 && index < mData.size()) {
							final Topic deleteTopic = mData.get(index).topic;
							showDeleteTopicDialog(deleteTopic);
						}
					}
					// Any long press on a data row is consumed, even for types other than 28, so
					// no normal click follows it.
					handled = true;
				}
				return handled;
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				int index = position - mListView.getHeaderViewsCount();

				if (index >= 0 && index < mData.size()) {
					// The helper receives the raw position together with the WrappedTopic found at
					// the offset index.
					helper.onItemClickHandler(parent, view, position, id, mData.get(index));
				}
			}

		});
	}

	@Override
	public List<WrappedTopic> getInitData() throws IOException, ApiError {
		// The first load asks the helper for 20 topics, while refresh and load-more pages are 30.
		return helper.getInitData(20);
	}

	@Override
	public List<WrappedTopic> getLatestData(int lastCount) throws IOException, ApiError {
		if (24 == dataType) {
			String currentUser = String.valueOf(GroupApplication.getGroupApplication().getAccountController().getCurrentUserId());
			// Local collects are migrated only when the list shown belongs to the signed-in user
			// and the database holds at least one collect for that user.
			if(mUserId.equals(currentUser)) {
				if (db.getCollectCount(currentUser) > 0) {
					initUpgrade();
				}
			}
		}
		return helper.getRefreshData(0, 30);
	}

	@Override
	public List<WrappedTopic> getOldData(int lastCount) throws IOException, ApiError {
		// The offset is mIndex times 30. After a refresh mIndex is 1, so the request starts at 30;
		// after one load-more it is 2, so it starts at 60.
		return helper.getRefreshData(mIndex * 30, 30);
	}

	@Override
	public void onResume() {
		super.onResume();
		LogUtils.v(TAG, "onResumeFragment");

		if (dataType == 6) {
			// Topics with the most notifications first
			Collections.sort(mData, new Comparator<WrappedTopic>() {
				public int compare(WrappedTopic ta, WrappedTopic tb) {
					int na = ta.topic.n_notifications;
					int nb = tb.topic.n_notifications;
					// This gives descending order: na 5 and nb 2 return -1, which places ta first.
					// Equal counts return 0 and keep their order.
					return (na > nb) ? -1 : ((na < nb) ? 1 : 0);
				}
			});

			// mData is sorted in place, and the adapter is notified so the rows are redrawn.
			mAdapter.notifyDataSetChanged();
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    if (null != menu) {
	        // This removes every item already in the menu, so the fragment shows none of them and
	        // adds none of its own.
	        menu.clear();
        }
	}

	/**
	 * Joins the user's collected topic ids with commas, so 5, 9 and 12 become 5,9,12, and sends
	 * them as liked topics. Local collects are deleted only if that call succeeds. It returns 0 on
	 * success and -1 when the API throws ApiError or IOException.
	 */
	private Integer initUpgrade() {
		Session session = Session.get(GroupApplication.getGroupApplication());
		StringBuilder topicIds = new StringBuilder();
		String userId = String.valueOf(session.userId);
		List<WrappedTopic> topics = db.getCollect(userId);
		for (int i = 0; i < topics.size(); i++) {
			WrappedTopic topic = topics.get(i);
			topicIds.append(topic.topic.id);
			if (i < topics.size() - 1) {
				topicIds.append(",");
			}
		}
		Integer result = -1;
		try {
			GroupApplication.getGroupApi().addLikedTopics(topicIds.toString());

			db.deleteCollects(userId);

			result = 0;

		} catch (ApiError e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	private void recordEvent() {
		switch (dataType) {
		case 24:
			StatUtils.analysisUserFavTopicsEvent(getActivity());
			break;
		case 6:
			StatUtils.analysisUserCreateTopicsEvent(getActivity());
			break;
		case 15:
			StatUtils.analysisUserReplyTopicsEvent(getActivity());
			break;
		case 19:
			StatUtils.analysisUserResearchTopicsEvent(getActivity());
			break;
		case 27:
			StatUtils.analysisUserRecommendTopicsEvent(getActivity());
			break;
		}
	}

	private void init() {
		// This is a default adapter; each type listed below replaces it with a new one.
		mAdapter = new TopicListAdapter(getActivity());

		actionBar.setDisplayShowTitleEnabled(true);

		switch (dataType) {
		case 0:

			actionBar.setIcon(R.drawable.ic_actbar_logo);

			mAdapter = new TopicListAdapter(getActivity());
			helper = new TopicsListViewHelper(getActivity(), dataType);

			actionBar.setDisplayShowTitleEnabled(false);

			setEmptyText(getString(R.string.empty_topics));
			setEmptyImage(R.drawable.im_no_content);

			break;
		case 6:

			actionBar.setIcon(R.drawable.ic_actbar_logo);

			mAdapter = new TopicListAdapter(getActivity());
			helper = new TopicsListViewHelper(getActivity(), dataType);

			actionBarTitle = getString(R.string.mytopic_owner);

			setEmptyText(getString(R.string.empty_my_topic));
			setEmptyImage(R.drawable.im_no_content);

			break;
		case 15:

			actionBar.setIcon(R.drawable.ic_actbar_logo);

			mAdapter = new TopicListAdapter(getActivity());
			helper = new TopicsListViewHelper(getActivity(), dataType);
			actionBarTitle = getString(R.string.mytopic_reply);

			setEmptyText(getString(R.string.empty_reply_topic));
			setEmptyImage(R.drawable.im_no_content);
			break;
		case 19:
			actionBar.setIcon(R.drawable.ic_actbar_logo);

			mAdapter = new TopicListAdapter(getActivity());
			helper = new TopicsListViewHelper(getActivity(), dataType, queryParam);
			actionBarTitle = getString(R.string.search_result, queryParam);

			setEmptyText(getString(R.string.empty_no_search_result));
			setEmptyImage(R.drawable.im_no_content);
			break;
		case 24:

			actionBar.setIcon(R.drawable.ic_actbar_logo);

			mAdapter = new TopicListAdapter(getActivity());
			helper = new TopicsListViewHelper(getActivity(), dataType, mUserId);
			actionBarTitle = getString(R.string.mytopic_favorites);

			setEmptyText(getString(R.string.empty_fav_topics));
			setEmptyImage(R.drawable.im_no_content);
			break;
		case 27:
			actionBar.setIcon(R.drawable.ic_actbar_logo);

			mAdapter = new TopicListAdapter(getActivity());
			helper = new TopicsListViewHelper(getActivity(), dataType, mUserId);
			actionBarTitle = getString(R.string.my_topic_recommend);

			setEmptyText(getString(R.string.empty_recommend_topic));
			setEmptyImage(R.drawable.im_no_content);
			break;

		case 28:
			actionBar.setIcon(R.drawable.ic_actbar_logo);

			mAdapter = new TopicListAdapter(getActivity());
			helper = new TopicsListViewHelper(getActivity(), dataType, mUserId);
			actionBarTitle = getString(R.string.recent_open);

			setEmptyText(getString(R.string.empty_open_recent));
			setEmptyImage(R.drawable.im_no_content);
			// Recently opened topics cannot be pulled to refresh or to load more.
			setListMode(PullToRefreshBase.Mode.DISABLED);
		default:
			break;

		}

		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		if (dataType == 0) {
			// Type 0 uses list navigation in the action bar; all other types use standard
			// navigation and show the title.
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		}

		actionBar.setDisplayShowTitleEnabled(dataType != 0);
		helper.setListView(mListView);
	}

	@Override
	protected void doActionAfterRefresh(List<WrappedTopic> wrappedTopics, boolean loadmore) {
		// This overrides the base-class hook run after a load: a load-more moves to the next page,
		// and any other load resets to the first.
		if (loadmore)
			mIndex++;
		else
			mIndex = 1;
	}

	private void showDeleteTopicDialog(final Topic deleteTopic) {

		if (deleteTopic != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			String[] items = { getString(R.string.delete) };
			builder.setItems(items, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Topics topics = GroupApplication.getGroupApplication().getTopicController().getRecentOpenTopics();
					// The topic is removed from the stored recent list and saved back before
					// startRefreshTask(false) reloads the list.
					topics.topics.remove(deleteTopic);
					GroupApplication.getGroupApplication().getTopicController().saveRecentTopics(topics);
					startRefreshTask(false);
				}
			});
			builder.show();
		}

	}
}
