/*
 * Shows notifications in a pull-to-refresh list whose items come from a helper, with a first load,
 * pull-down refresh and pull-up paging. Each of these runs on a background task that replaces or
 * extends the inherited data list, then ends in onRefreshComplete. onActivityCreated attaches the
 * adapter and click handlers and starts onInit, so it relies on the views built in onCreateView.
 * Tapping an item passes it to the helper and, depending on its kind, clears it on the server and
 * lowers the app-wide unread count. currentIndex and lastIndex hold the paging offset, and a
 * failed or empty fetch rolls currentIndex back to lastIndex.
 */
package com.talderex.group.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.talderex.amonsul.MobileStat;
import com.talderex.group.GroupApplication;
import com.talderex.group.R;
import com.talderex.group.adapter.NotifAdapter;
import com.talderex.group.adapter.helper.NotifListViewHelper;
import com.talderex.group.adapter.helper.TopicsListViewHelper;
import com.talderex.group.controller.NotificationController;
import com.talderex.group.model.NativeNotification;
import com.talderex.group.model.Notification;
import com.talderex.group.support.SafeAsyncTask.SafeAsyncTask;
import com.talderex.group.utils.ApiUtils;
import com.talderex.group.utils.ErrorHandler;
import com.talderex.group.utils.LogUtils;
import com.talderex.group.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * T is the element type of the lists the helper returns; each task casts the helper's result to
 * List<T> without a check.
 */
public class NotificationFragment<T> extends DoubanGroupFragment {

    private final String TAG = "NotificationFragment";
    private String queryParam = null;
    static final int MENU_REFRESH = 1;

    private String actionBarTitle;

    /**
     * currentIndex is the offset passed to helper.getRefreshData; lastIndex keeps the offset from
     * before a load-more so a null or empty result can restore it.
     */
    private int lastIndex, currentIndex;

    private ProgressDialog dialog;
    private boolean isRefreshing;
    /**
     * Written by InitTask on the background thread and read in its onPostExecute to pick which
     * connection view to show.
     */
    private boolean isNoConnection;
    private PullToRefreshListView pullToRefreshListView;
    private NotificationFragment<T>.RefreshTask refreshTask;
    private NotificationFragment<T>.PullToLoadMoreTask pullLoadMoreTask;
    private NotificationFragment<T>.InitTask mInitTask;

    /**
     * Page size for pull-up loading; it starts at 50 and is raised to 100 at most once, when a
     * page of topics adds no new items.
     */
    private int loadMoreCount = 50;

    public static final int MSG_REFRESH = 0;

    /**
     * 处理刷新消息的handler
     */
    private Handler mHandler = new Handler() {

        /*
         * 根据msg中what的值判断是否执行刷新
         */
        public void handleMessage(Message msg) {
            // Only MSG_REFRESH starts a refresh; any other code falls through to the default
            // Handler handling and does nothing here.
            switch (msg.what) {
                case MSG_REFRESH:
                    onRefresh();
                    return;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    public void sendMessage(int msg) {
        // Lets other code ask for a refresh through the handler instead of calling onRefresh
        // directly, so the refresh starts on the handler's thread.
        mHandler.sendMessage(mHandler.obtainMessage(msg));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.v(TAG, "onCreateFragment");
        // The inherited bundle must already be set when super.onCreate returns, or this lookup
        // throws a NullPointerException.
        queryParam = bundle.getString("search");
        MobclickAgent.onEvent(getActivity(), "ref_comment");
        MobileStat.onEvent(getActivity(), "ref_comment");

        // The adapter and helper wrap the inherited data list and dataType; the listeners and all
        // three loading tasks depend on them, so they are created before any view exists.
        adapter = new NotifAdapter(getActivity(), data);
        helper = new NotifListViewHelper(getActivity(), dataType);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.view_refreshable_listview, container, false);
        pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pull_to_refresh_listview);
        pullToRefreshListView.setVisibility(View.VISIBLE);
        // Only pull-down is enabled here, and each later mode change in this class also sets
        // pull-down.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
        pullToRefreshListView.setShowIndicator(false);
        pullToRefreshListView.setBackgroundColor(color);
        actualListView = pullToRefreshListView.getRefreshableView();
        actualListView.setBackgroundColor(color);
        actualListView.setVisibility(View.VISIBLE);
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                onRefresh();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                // Pull-up loads more only when the current helper says it supports paging.
                if (helper.supportPullUpRefresh()) {
                    onMore();
                }
            }

        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // The adapter is attached here rather than in onCreateView.
        actualListView.setAdapter(adapter);

        // These labels apply only while the list is in pull-up mode.
        pullToRefreshListView.setPullLabel(getString(R.string.pull_to_more_pull_label),
                PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
        pullToRefreshListView.setReleaseLabel(getString(R.string.pull_to_more_release_label),
                PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);

        // 长按处理通知列表
        actualListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // ListView positions count header views, so subtracting them gives the data index.
                // With one header, tapping position 0 gives -1 and is ignored.
                int index = position - actualListView.getHeaderViewsCount();

                if (index >= 0 && index < data.size()) {
                    // Returning the helper's result tells the list whether the long press was
                    // consumed.
                    if (helper.onItemLongClickHandler(parent, view, position, id, data.get(index))) {
                        return true;
                    } else {
                        return false;
                    }
                }

                return false;
            }
        });

        // 单击跳转至详情，并清除对应的通知
        actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                int index = position - actualListView.getHeaderViewsCount();

                if (index >= 0 && index < data.size()) {
                    // The cast assumes every item in data is a NativeNotification; any other type
                    // throws ClassCastException.
                    Notification note = ((NativeNotification) data.get(index)).notification;
                    helper.onItemClickHandler(parent, view, position, id, data.get(index));
                    // Kinds "4", "G" and "C" are cleared by the notification's own id. Kind "b"
                    // clears every notification of the topic by topic id. Other kinds get only the
                    // helper's click handling.
                    if (note.kind.equals("4") || note.kind.equals("G") || note.kind.equals("C") ) {
                        new ClearRefNotificationTask(note.id).execute();
                    } else if(note.kind.equals("b")) {
                        new ClearTopicNotificationsTask(String.valueOf(((NativeNotification) data.get(index)).notification.topic.id)).execute();
                    }
                    
                    // Recolors the tapped row's title to the read color for the current day or
                    // night theme. getResources is checked first, since the fragment may no longer
                    // be attached.
                    TextView textView = (TextView) view.findViewById(R.id.topic_title);
                    if(textView != null && getResources() != null){
                        textView.setTextColor(getResources().getColor(isNight()?R.color.associate_text_night:R.color.associate_text_day));
                    }
                } else {
                    return;
                }
            }
        });

        onInit();
    }

    @Override
    public void onResume() {

        super.onResume();
        LogUtils.v(TAG, "onResumeFragment");
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cancels pending refresh and load-more work with interruption so it does not post results
        // to a detached fragment.
        if (refreshTask != null) {
            refreshTask.cancel(true);
        }
        if (pullLoadMoreTask != null) {
            pullLoadMoreTask.cancel(true);
        }
    }

    /**
     * 首次加载
     */
    public void onInit() {

        isRefreshing = false;
        // Cancelling the previous InitTask first keeps an older first load from overwriting a
        // newer one.
        pullToRefreshListView.setRefreshing(false);

        if (mInitTask != null)
            mInitTask.cancel(true);
        mInitTask = new InitTask();
        mInitTask.execute();
    }

    /**
     * 下拉刷新
     */
    public void onRefresh() {

        isRefreshing = true;
        // 友盟自定义事件统计分析
        MobclickAgent.onEvent(getActivity(), "ref_comment");
        MobileStat.onEvent(getActivity(), "ref_comment");

        // In the pull-to-refresh library, false shows the refreshing state without scrolling the
        // header into view.
        pullToRefreshListView.setRefreshing(false);

        // Only the latest refresh may deliver results; an earlier one still running is cancelled.
        if (refreshTask != null)
            refreshTask.cancel(true);
        refreshTask = new RefreshTask();
        refreshTask.execute();
    }

    /**
     * 上拉加载
     */
    public void onMore() {

        isRefreshing = true;

        // As in onRefresh, a pending load-more is cancelled so two pages never append at once.
        if (pullLoadMoreTask != null)
            pullLoadMoreTask.cancel(true);
        pullLoadMoreTask = new PullToLoadMoreTask();
        pullLoadMoreTask.execute();
    }

    /**
     * 刷新完成
     */
    public void onRefreshComplete() {

        isRefreshing = false;
        // getSherlockActivity returns null once the fragment is detached, and then the menu,
        // dialog and broadcast steps are skipped.
        SherlockFragmentActivity newActivity = getSherlockActivity();
        if (newActivity != null) {
            getSherlockActivity().invalidateOptionsMenu();
            if (dialog != null)
                dialog.dismiss();
            // Tells the notification controller to broadcast the refreshed count so other screens
            // can update.
            GroupApplication.getGroupApplication().getNotificationController().buildRefreshCountSyncBroadcast();
        }
    }

    /**
     * 回滚到顶
     */
    @Override
    public void scrollToHeader() {
        // Setting the same adapter again resets the list's scroll position to the top.
        actualListView.setAdapter(adapter);

    }

    class ClearRefNotificationTask extends SafeAsyncTask<Integer> {

        /**
         * Server id of the single notification to clear.
         */
        private String nid;

        public ClearRefNotificationTask(String nid) {
            this.nid = nid;
        }

        @Override
        public Integer call() throws Exception {

            // clearRefNotification takes a list of ids, so the one id is wrapped in a list.
            ArrayList<String> ids = new ArrayList();
            ids.add(nid);
            ApiUtils.clearRefNotification(ids);

            // Returns 1, the number of notifications to subtract from the unread count, and
            // reaches this only if the API call did not throw.
            return 1;
        }

        @Override
        protected void onSuccess(Integer response) throws Exception {
            super.onSuccess(response);

            if (response != -1) {
                NotificationController notificationController = GroupApplication.getGroupApplication()
                        .getNotificationController();
                int num = notificationController.getUnReadNotificationsCount();
                // The count is clamped at zero. With 5 unread it becomes 4; with 0 unread, 0 - 1 =
                // -1, so it stays 0.
                if (num - response >= 0) {
                    num -= response;
                } else {
                    num = 0;
                }
                notificationController.updateUnreadNotificationsCount(num);
                notificationController.buildNotifacationSyncBroadcast();
            }

        }

    }

    /*************************************** Task *************************************/
    public class InitTask extends AsyncTask<Void, Void, List<T>> {

        @Override
        protected void onPreExecute() {

            showLoading(true);
        }

        @Override
        protected List<T> doInBackground(Void... arg0) {

            List<T> data = null;
            try {
                // The first page asks for 30 items from currentIndex, which is 0 until a load-more
                // moves it.
                data = (List<T>) helper.getRefreshData(currentIndex, 30);
                isNoConnection = false;
            } catch (Exception e) {
                // On any error the list is left as it is, the no-connection view is shown, and the
                // null result makes onPostExecute restore currentIndex.
                isNoConnection = true;
                ErrorHandler.handleException(getActivity(), e);
            }
            return data;

        }

        @Override
        protected void onPostExecute(List<T> data) {
            if (isNoConnection) {
                showNoConnection(true);
            } else {
                showNoConnection(false);
            }
            if (data != null) {
                // A non-empty page replaces the whole list and scrolls to the top. An empty page
                // clears the list, shows the empty message and rolls the offset back.
                if (data.size() > 0) {
                    NotificationFragment.this.data.clear();
                    NotificationFragment.this.data.addAll(data);
                    adapter.notifyDataSetChanged();
                    if (emptyView != null) {
                        emptyView.setVisibility(View.GONE);
                    }
                    actualListView.setSelection(0);
                    pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
                } else {
                    pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
                    NotificationFragment.this.data.clear();
                    adapter.notifyDataSetChanged();
                    showEmptyViewMsg();
                    currentIndex = lastIndex;
                }
            } else {
                currentIndex = lastIndex;
            }

            // The library's onRefreshComplete hides its indicator; the fragment's own
            // onRefreshComplete then resets the flag, menu, dialog and count broadcast.
            pullToRefreshListView.onRefreshComplete();
            onRefreshComplete();

            showLoading(false);
        }
    }

    public class RefreshTask extends AsyncTask<Void, Void, List<T>> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected List<T> doInBackground(Void... arg0) {

            List<T> data = null;
            try {
                // Fetches 30 items from the current offset, so a refresh after a load-more starts
                // where that load-more began. Errors leave isNoConnection untouched.
                data = (List<T>) helper.getRefreshData(currentIndex, 30);
            } catch (Exception e) {
                ErrorHandler.handleException(getActivity(), e);
            }
            return data;

        }

        @Override
        protected void onPostExecute(List<T> data) {
            if (data != null) {
                // The no-connection view is hidden only when a refresh returns data; a failed
                // refresh leaves it as it was.
                showNoConnection(false);
                if (data.size() > 0) {
                    NotificationFragment.this.data.clear();
                    NotificationFragment.this.data.addAll(data);
                    adapter.notifyDataSetChanged();
                    if (emptyView != null) {
                        emptyView.setVisibility(View.GONE);
                    }
                    actualListView.setSelection(0);
                    pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
                } else {
                    showEmptyViewMsg();
                    pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
                    NotificationFragment.this.data.clear();
                    adapter.notifyDataSetChanged();
                    currentIndex = lastIndex;
                }
            } else {
                currentIndex = lastIndex;
            }

            pullToRefreshListView.onRefreshComplete();
            onRefreshComplete();
        }
    }

    public class PullToLoadMoreTask extends SafeAsyncTask<List<T>> {

        @Override
        public List<T> call() throws Exception {

            List<T> data = null;

            try {
                // Offsets move before the request. With 30 items loaded, lastIndex becomes the old
                // currentIndex, currentIndex becomes 30, and the request asks for 50 items from
                // offset 30.
                lastIndex = currentIndex;
                currentIndex = NotificationFragment.this.data.size();

                data = (List<T>) helper.getRefreshData(currentIndex, loadMoreCount);

            } catch (Exception e) {
                ErrorHandler.handleException(getActivity(), e);
            }
            return data;

        }

        protected void onSuccess(final List<T> data) throws Exception {
            super.onSuccess(data);
            // The size before merging is taken so the code can tell whether the merge added
            // anything.
            int lastDataSize = NotificationFragment.this.data.size();
            if (data == null) {
                currentIndex = lastIndex;
                pullToRefreshListView.onRefreshComplete();
                onRefreshComplete();
                return;
            }

            if (data.size() > 0) {
                // For topic lists of up to 500 items, new items go through filterDuplicateTopic
                // instead of a plain append. If the size did not change, the whole page was
                // duplicates, and the page size grows from 50 to 100 so the next pull reaches
                // further.
                if (helper instanceof TopicsListViewHelper && NotificationFragment.this.data.size() <= 500) {
                    Utils.filterDuplicateTopic(NotificationFragment.this.data, (List) data);
                    if (lastDataSize == NotificationFragment.this.data.size() && loadMoreCount == 50) {
                        loadMoreCount = 100;
                    }
                } else {
                    // Other helpers, or topic lists over 500 items, get the page appended without
                    // deduplication.
                    NotificationFragment.this.data.addAll(data);
                }
            } else {
                // An empty page means the end of the list: the offset is rolled back and the user
                // sees a no-more toast.
                currentIndex = lastIndex;
                Toast.makeText(getActivity(), getString(R.string.no_more), Toast.LENGTH_SHORT).show();
            }
            adapter.notifyDataSetChanged();

            pullToRefreshListView.onRefreshComplete();
            onRefreshComplete();
        }
    }

    public class ClearTopicNotificationsTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Topic id as a string, whose notifications are all cleared on the server.
         */
        private String mTopicId;

        public ClearTopicNotificationsTask(String tid) {
            mTopicId = tid;
        }

        @Override
        protected Integer doInBackground(Void... arg0) {

            // The result is 1 on success and -1 if the API call throws; -1 makes onPostExecute
            // skip the count update.
            Integer ret = 1;
            try {
                GroupApplication.getGroupApi().clearTopicNotification(mTopicId);
            } catch (Exception e) {
                e.printStackTrace();
                ret = -1;
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Integer response) {
            if (response != -1) {
                NotificationController notificationController = GroupApplication.getGroupApplication()
                        .getNotificationController();
                int num = notificationController.getUnReadNotificationsCount();
                // Same clamped decrement as for a single notification: the unread count drops by
                // one and never goes below zero.
                if (num - response >= 0) {
                    num -= response;
                } else {
                    num = 0;
                }
                notificationController.updateUnreadNotificationsCount(num);
                notificationController.buildNotifacationSyncBroadcast();
            }
        }

    }
    private boolean isNight(){
        // Night mode is on only when the stored preference equals 1; a missing value defaults to
        // 0, which means day.
        return Utils.getInt(getActivity(), "refresh_night_pattern", 0) == 1;
    }

}
