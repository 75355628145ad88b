/*
 * Searches users by the "query" extra and lists them, loading another page of 20 each time the
 * list is pulled up, with no new requests once 100 results are loaded. onRefresh starts a
 * RefreshTask, cancelling any earlier one; the task asks MailThreadApi.searchUser for the next
 * page and sorts it by name. onPostExecute appends that page to mResultUsers, the list the adapter
 * reads, and toggles between the list and an empty view. Tapping a user opens MailActivity to
 * write to that user.
 */
package com.talderex.group.app;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.talderex.amonsul.MobileStat;
import com.talderex.api.ApiError;
import com.talderex.api.scope.group.MailThreadApi;
import com.talderex.group.BaseActivity;
import com.talderex.group.GroupApplication;
import com.talderex.group.R;
import com.talderex.group.adapter.SearchContactsAdapter;
import com.talderex.group.utils.ErrorHandler;
import com.talderex.group.utils.Utils;
import com.talderex.model.group.User;
import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import natalya.log.NLog;

public class SearchContactActivity extends BaseActivity implements
        AdapterView.OnItemClickListener {
    private final static String TAG = "SearchContactActivity";

    /**
     * Request cap: once mResultUsers holds 100 users no further request is made; after five full
     * pages of 20 the next pull returns null at once.
     */
    private int MAX_SEARCH_COUNT = 100;

    private PullToRefreshListView mPullRefreshListView;
    private View mEmptyView;
    private ListView mListView;
    private String mQuery;
    /**
     * Shared by the adapter and RefreshTask; its size is also the offset for the next page, so it
     * must only ever be appended to.
     */
    private List<User> mResultUsers;
    private SearchContactsAdapter mAdapter;

    private MailThreadApi mThreadApi;

    private RefreshTask mRefreshTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mThreadApi = GroupApplication.getMailThreadApi();
        mResultUsers = new ArrayList<User>();
        mAdapter = new SearchContactsAdapter(this, mResultUsers);

        // The progress feature has to be requested before setContentView; the spinner then starts
        // hidden.
        requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.act_search_contacts);
        setSupportProgressBarIndeterminateVisibility(false);

        Intent intent = getIntent();
        // Without the extra mQuery stays null, and onRefresh then makes no request.
        if (intent != null && intent.getStringExtra("query") != null) {
            mQuery = intent.getStringExtra("query");
        }

        getSupportActionBar().setIcon(R.drawable.ic_actbar_logo);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.search_contacts, mQuery));

        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
        mPullRefreshListView.setOnItemClickListener(this);
        mPullRefreshListView.setShowIndicator(false);
        // Pulling up at the bottom of the list loads the next page.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                SearchContactActivity.this.onRefresh();
            }
        });

        mListView = mPullRefreshListView.getRefreshableView();
        mEmptyView = findViewById(R.id.rl_empty);

        mListView.setAdapter(mAdapter);

        // Loads the first page as soon as the screen is built.
        onRefresh();
    }

    @Override
    public void onResume() {
        super.onResume();

        MobileStat.onResume(this);
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        MobileStat.onPause(this);
        MobclickAgent.onPause(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mRefreshTask != null) {
            mRefreshTask.cancel(true);
            mRefreshTask = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Positions count header rows, so the header count is subtracted; with one header,
        // position 1 is adapter item 0.
        User user = (User) mAdapter.getItem(position
                - mListView.getHeaderViewsCount());
        if (user != null) {
            NLog.d(TAG, "id:" + user.id + ", name:" + user.name);

            Intent intent = new Intent(this, MailActivity.class);
            intent.putExtra("target_user", user);
            intent.putExtra("create_mail", true);
            intent.putExtra("from_contacts_activity", true);
            startActivity(intent);
        }
    }

    private void onRefresh() {
        // Empty or null queries are ignored; otherwise any running task is cancelled before a new
        // one starts.
        if (!TextUtils.isEmpty(mQuery)) {
            if (mRefreshTask != null) {
                mRefreshTask.cancel(true);
            }
            mRefreshTask = new RefreshTask();
            mRefreshTask.execute(mQuery);
        }
    }

    private class RefreshTask extends AsyncTask<String, Void, List<User>> {

        @Override
        protected List<User> doInBackground(String... params) {
            List<User> users = null;
            String query = params[0];
            // A null api or a full cap skips the request and returns null.
            if (mThreadApi != null && mResultUsers.size() < MAX_SEARCH_COUNT) {
                try {
                    // Offset is the current result count and the limit is 20, so with 40 users
                    // loaded this asks for users 40 to 59.
                    users = mThreadApi.searchUser(query, mResultUsers.size(),
                            20);

                    // Only this page is sorted, by name ignoring case, and it is appended after
                    // earlier pages, so the whole list is ordered only page by page.
                    Collections.sort(users, new Comparator<User>() {

                        @Override
                        public int compare(User lhs, User rhs) {
                            return lhs.name.compareToIgnoreCase(rhs.name);
                        }

                    });
                } catch (IOException e) {
                    // Failures are logged and passed to ErrorHandler, and users stays null.
                    NLog.e(TAG, e.getMessage());
                    ErrorHandler.handleException(
                            SearchContactActivity.this, e);
                } catch (ApiError e) {
                    NLog.e(TAG, e.toString());
                    ErrorHandler.handleException(
                            SearchContactActivity.this, e);
                } catch (JsonSyntaxException e) {
                    NLog.e(TAG, e.getMessage());
                    ErrorHandler.handleException(
                            SearchContactActivity.this, e);
                }
            }
            return users;
        }

        @Override
        protected void onPostExecute(List<User> result) {
            if (result != null) {
                // A null result adds nothing, so earlier pages stay on screen after a failed or
                // skipped request.
                mResultUsers.addAll(result);
            }

            // With no users at all the list is hidden and the empty view shows the failure text.
            if (mResultUsers.size() == 0) {
                mEmptyView.setVisibility(View.VISIBLE);
                TextView tv = (TextView) mEmptyView
                        .findViewById(R.id.tvEmpty);
                tv.setText(R.string.search_contacts_failed);
                mPullRefreshListView.setVisibility(View.GONE);
            } else {
                // "No more" appears when a page comes back empty, or when the request was skipped
                // because the cap was reached; e.g. a null result with 100 users loaded shows it,
                // while a failed request with 20 loaded does not.
                if ((result != null && result.size() == 0)
                        || (result == null && mResultUsers.size() >= MAX_SEARCH_COUNT)) {
                    Utils.showToast(SearchContactActivity.this,
                            getString(R.string.search_contacts_no_more));
                }

                mEmptyView.setVisibility(View.GONE);
                mPullRefreshListView.setVisibility(View.VISIBLE);
                // Ends the pull-up indicator so the next pull can start another page.
                mPullRefreshListView.onRefreshComplete();
            }

            // Turns off the spinner, refreshes the menu and tells the adapter about the rows just
            // appended.
            setSupportProgressBarIndeterminateVisibility(false);
            invalidateOptionsMenu();
            mAdapter.notifyDataSetChanged();
        }

    }

}
