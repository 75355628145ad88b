/*
 * Shows a paged list of groups for one user id. On create, the signed-in user's own list is first
 * filled from the helper's cached first page, then load(0) fetches a fresh first page that
 * replaces it; each pull-up calls load with the current item count as the offset. load cancels any
 * running LoadTask before starting the next, and each task's result lands in the shared data list
 * that the adapter renders.
 */
package com.talderex.group.app;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talderex.amonsul.MobileStat;
import com.talderex.group.BaseActivity;
import com.talderex.group.R;
import com.talderex.group.adapter.UserGroupAdapter;
import com.talderex.group.adapter.helper.MemberGroupListViewHelper;
import com.talderex.group.support.SafeAsyncTask.SafeAsyncTask;
import com.talderex.group.utils.ErrorHandler;
import com.talderex.model.Session;
import com.talderex.model.group.Group;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups of the user whose id arrives as "com.talderex.group.EXTRA_DATA", two per row. For the
 * signed-in user's own list the cached first page is shown at once; the first page is then loaded
 * and pulling up loads the next one.
 */
public class MemberGroupActivity extends BaseActivity {

    /**
     * Page size for both the cached first page and every request.
     */
    private static final int COUNT = 30;

    private PullToRefreshListView pullToRefreshListView;

    private UserGroupAdapter adapter;

    private MemberGroupListViewHelper helper;

    /**
     * Passed to the adapter at construction and only changed in place (clear, addAll), so the
     * adapter keeps seeing the same list.
     */
    private List<Group> data = new ArrayList<Group>();

    private LoadTask loadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_member_group);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_actbar_logo);
        getSupportActionBar().setTitle(R.string.profile_joined_group);

        String uid = getIntent().getStringExtra("com.talderex.group.EXTRA_DATA");
        helper = new MemberGroupListViewHelper(this, uid);
        adapter = new UserGroupAdapter(this, data);

        pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
        pullToRefreshListView.setShowIndicator(false);
        // Only pulling up is offered; there is no pull-down refresh of the first page.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The item count is the next offset: with 30 groups shown, the request starts at
                // 30.
                load(data.size());
            }
        });
        ListView listView = pullToRefreshListView.getRefreshableView();
        listView.setDivider(null);
        listView.setAdapter(adapter);

        // The helper's cache holds the signed-in user's own first page only.
        Session session = Session.get(this);
        // The uid extra is compared as a string with the session's numeric id, so "42" matches
        // userId 42; a missing uid or session skips the cache.
        if (uid != null && session != null && uid.equals(String.valueOf(session.userId))) {
            try {
                List<Group> initData = helper.getInitData(COUNT);
                data.addAll(initData);
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                // A failed cache read only loses the instant display; load(0) below still runs.
                e.printStackTrace();
            }
        }
        load(0);
    }

    private void load(int start) {
        if (loadTask != null) {
            // A new request replaces the old one, for example a pull-up made while the first page
            // is still loading.
            loadTask.cancel(true);
        }
        loadTask = new LoadTask(start);
        loadTask.execute();
    }


    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        MobileStat.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        MobileStat.onResume(this);
    }

    @Override
    public void onDestroy() {
        // Stops the running request when the screen goes away.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Loads one page from start; a page from 0 replaces the list, a later one is appended.
     */
    private class LoadTask extends SafeAsyncTask<List<Group>> {

        private int start;

        public LoadTask(int start) {
            this.start = start;
        }

        @Override
        public List<Group> call() throws Exception {
            return helper.getRefreshData(start, COUNT);
        }

        @Override
        protected void onSuccess(List<Group> result) throws Exception {
            super.onSuccess(result);
            // A first-page load replaces everything, including groups shown from the cache.
            if (start == 0) {
                data.clear();
            }
            if (result != null && result.size() > 0) {
                data.addAll(result);
            } else if (start > 0) {
                Toast.makeText(MemberGroupActivity.this, R.string.no_more, Toast.LENGTH_SHORT)
                        .show();
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onException(Exception e) throws RuntimeException {
            super.onException(e);
            ErrorHandler.handleException(MemberGroupActivity.this, e);
        }

        @Override
        protected void onFinally() throws RuntimeException {
            super.onFinally();
            // Ends the pull-up indicator once the request is over.
            pullToRefreshListView.onRefreshComplete();
        }
    }
}
