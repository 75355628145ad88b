/*
 * Shows the current user's topic feed in a pull-to-refresh list. Topics are fetched from the
 * server in pages of 100 into prefetch_data and handed to the list in smaller chunks; inner_start
 * marks the first row not yet handed out, and next_page marks the next server page. The first
 * server page is also cached under a per-user key, and getInitData serves the first 20 cached
 * topics unless more than 30 minutes have passed since the stored refresh time. Loading more
 * drains the buffer before fetching the next page, and drops any topic already among the last 200
 * adapter rows. Two buttons open search or fetch recommended groups in the background.
 */
package com.talderex.group.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.talderex.api.ApiError;
import com.talderex.group.GroupApplication;
import com.talderex.group.R;
import com.talderex.group.adapter.TopicListAdapter;
import com.talderex.group.app.TopicCommentActivity;
import com.talderex.group.model.CommendGroups;
import com.talderex.group.model.WrappedTopic;
import com.talderex.group.support.PullToRefresh.ListBaseFragment;
import com.talderex.group.support.SafeAsyncTask.SafeAsyncTask;
import com.talderex.group.utils.ApiUtils;
import com.talderex.group.utils.PreferenceUtils;
import com.talderex.group.utils.UIUtils;
import com.talderex.group.utils.Utils;
import com.talderex.model.group.Topics;
import com.google.gson.stream.JsonReader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import natalya.io.FileCache;

public class HomeTopicFragment extends ListBaseFragment<WrappedTopic> implements
        ListBaseFragment.ListDataOperatorInterface, AdapterView.OnItemClickListener {

    /**
     * How many of the most recent adapter rows a new page is compared against.
     */
    static final int DUPLICATE_FILTER_NUMBER = 200;

    /**
     * Channel name sent with the recommended-groups request.
     */
    private String ALL_CHANNEL_NAME = "all";

    /**
     * Server page size; page n starts at offset n × 100.
     */
    private int PREFETCH_PAGE_COUNT = 100;

    /**
     * Holds the current server page; rows from inner_start on have not reached the list yet.
     */
    private List<WrappedTopic> prefetch_data = new ArrayList<WrappedTopic>();

    /**
     * Index of the next server page that getOldData requests.
     */
    private int next_page = 0;

    /**
     * Position in prefetch_data of the first row not yet handed out.
     */
    private int inner_start = 0;

    /**
     * 60 × 30 × 1000 = 1,800,000 ms, that is 30 minutes.
     */
    private final Long REFRESH_INTERVAL = 60 * 30 * 1000L;

    private GetCommendGroupFromNetwork mGetCommendGroupFromNetwork;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAdapter = new TopicListAdapter(getActivity());

        setListDataOperatorInterface(this);
        setListMode(PullToRefreshBase.Mode.BOTH);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mListView.setOnItemClickListener(this);
        setEmptyImage(R.drawable.im_no_joined_group);
        setEmptyText(getString(R.string.empty_no_joined_group));
        // Labels and icons for the two action buttons handled by onButton1Click and
        // onButton2Click.
        initButton1(R.string.search_keyword, R.drawable.ic_button_search);
        initButton2(R.string.worth_to_join, R.drawable.ic_button_worth);
    }

    @Override
    public void onButton1Click() {
        super.onButton1Click();
        UIUtils.startSearchActivity(getActivity());
    }

    @Override
    public void onButton2Click() {
        super.onButton2Click();
        // Opens the recommended-group screen once the background fetch succeeds.
        startGetCommendGroupFromNetwork();
    }

    @Override
    public List getInitData() throws IOException, ApiError {
        // needRefresh also stores the current time when it returns true, so a stale cache gives
        // null here and the cache is not read.
        if (needRefresh()) {
            return null;
        } else {
            // Resets the buffer and both cursors before the cached page is loaded into it.
            next_page = 0;
            inner_start = 0;
            int count = 20;
            List<WrappedTopic> initData = new ArrayList<WrappedTopic>();
            prefetch_data.clear();

            // Same per-user key that getLatestData writes to.
            String json = FileCache.getString(GroupApplication.getGroupApplication(),
                    Utils.getCurrentUserKey(
                    GroupApplication.getGroupApplication(),
                    "fc_home_topics"));
            if (json != null) {
                JsonReader reader = new JsonReader(new StringReader(json));
                // Lenient mode lets Gson accept JSON that strict parsing would reject.
                reader.setLenient(true);

                Topics topics = (Topics) GroupApplication.getApi().getGson()
                        .fromJson(reader, Topics.class);
                if (topics != null) {
                    for (int i = 0; i < topics.topics.size(); i++) {
                        prefetch_data
                                .add(new WrappedTopic(topics.topics.get(i)));
                    }
                    // Hands out at most count topics; a smaller cache is shown whole.
                    int end = Math.min(inner_start + count, prefetch_data.size());
                    initData.addAll(prefetch_data.subList(inner_start, end));
                    // Moves the cursor past the rows shown; with 100 cached topics, rows 0 to 19
                    // are returned and inner_start becomes 20.
                    inner_start = end;
                }
            }

            // Gives an empty list, not null, when there is no cache or it parses to null.
            return initData;
        }
    }

    @Override
    public List getLatestData(int count) throws IOException, ApiError {
        // Always the first page, offset 0 and 100 topics, whatever count is.
        Topics topics = GroupApplication.getGroupApi().getUserTopics(0,
                PREFETCH_PAGE_COUNT);

        inner_start = 0;

        prefetch_data.clear();
        List<WrappedTopic> data = null;
        if (topics != null) {
            // Stores the whole response under the user's key, with 60 × 60 × 24 as the lifetime
            // argument, so a later getInitData can show it.
            FileCache.set(GroupApplication.getGroupApplication(),
                    Utils.getCurrentUserKey(
                            GroupApplication.getGroupApplication(),
                            "fc_home_topics"), topics.jsonString(), 60 * 60 * 24L);
            for (int i = 0; i < topics.topics.size(); i++) {
                prefetch_data.add(new WrappedTopic(topics.topics.get(i), 0));
            }

            // Marks the first count rows as handed out and points the next server fetch at offset
            // 100; with count 20, rows 0 to 19 are returned and inner_start becomes 20.
            inner_start = (inner_start + count);
            next_page = 1;

            data = prefetch_data.subList(0, Math.min(count, prefetch_data.size()));
        }

        // Null when the server returned nothing.
        return data;
    }

    @Override
    public List getOldData(int count) throws IOException, ApiError {
        List<WrappedTopic> inner_data = new ArrayList<WrappedTopic>();
        int prefetch_count = prefetch_data.size();

        // Serves from the prefetched page while rows remain past inner_start, up to count of them.
        // Otherwise it fetches the next server page, replacing the buffer.
        if (inner_start < prefetch_count) {
            // For example, a 100-row buffer with inner_start 20 and count 20 yields rows 20 to 39
            // and moves inner_start to 40.
            int end = Math.min(inner_start + count, prefetch_count);
            inner_data.addAll(prefetch_data.subList(inner_start, end));
            inner_start = end;
        } else {
            prefetch_data.clear();
            // Offset is next_page × 100, so right after getLatestData this asks for topics 100 to
            // 199.
            Topics topics = GroupApplication.getGroupApi().getUserTopics(
                    next_page * PREFETCH_PAGE_COUNT, PREFETCH_PAGE_COUNT);

            List<WrappedTopic> temp = filterDuplicateTopics(topics);
            prefetch_data.addAll(temp);

            inner_start = 0;
            next_page++;

            // A page with more than count rows gives count of them, e.g. 100 rows and count 20
            // give rows 0 to 19; otherwise the whole filtered page is returned and inner_start
            // moves to its size.
            if ((inner_start + count) < prefetch_data.size()) {
                inner_data.addAll(prefetch_data.subList(inner_start,
                        (inner_start + count)));
                inner_start += count;
            } else {
                inner_start += prefetch_data.size();
                inner_data = prefetch_data;
            }
        }

        return inner_data;
    }

    /**
     * Server maybe return duplicated data, so use this method to filter.
     * compare the latest data with current data, and remove the exists item
     */
    private List<WrappedTopic> filterDuplicateTopics(Topics topics) {
        // A null response yields null instead of a list.
        if (topics == null) {
            return null;
        } else {
            List<WrappedTopic> temp = new ArrayList<WrappedTopic>();
            for (int i = 0; i < topics.topics.size(); i++) {
                temp.add(new WrappedTopic(topics.topics.get(i)));
            }

            int count = this.mAdapter.getCount();

            List<WrappedTopic> CurrentTopicItems = new ArrayList<WrappedTopic>();
            // Only the last 200 rows are compared; with 250 rows, rows 50 to 249 form the window.
            if (count >= DUPLICATE_FILTER_NUMBER) {
                CurrentTopicItems = this.mAdapter.getData().subList(
                        count - DUPLICATE_FILTER_NUMBER, count);
            } else {
                CurrentTopicItems.addAll(this.mAdapter.getData());
            }

            List<WrappedTopic> result = new ArrayList<WrappedTopic>();

            if (CurrentTopicItems != null && CurrentTopicItems.size() > 0) {
                for (WrappedTopic t : temp) {
                    // contains relies on WrappedTopic's equals to spot a repeat.
                    if (CurrentTopicItems.contains(t)) {
                        continue;
                    }
                    result.add(t);
                }
            } else {
                // With an empty adapter there is nothing to compare against, so every new topic is
                // kept.
                return temp;
            }

            return result;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Removes the header offset; header taps and out-of-range positions are ignored.
        position -= mListView.getHeaderViewsCount();

        if (position < 0 || position >= mData.size()) {
            return;
        }

        WrappedTopic wraped = mData.get(position);
        if (wraped != null) {
            Intent intent = new Intent(getActivity(),
                    TopicCommentActivity.class);
            intent.putExtra("topic_item", wraped.topic);
            intent.putExtra("type", 0);
            // Resets the notification count on the listed topic object before the comment screen
            // opens.
            wraped.topic.n_notifications = 0;
            Utils.startActivityAnmiFromLeft(getActivity(), intent);
        }
    }

    private void startGetCommendGroupFromNetwork() {
        if (mGetCommendGroupFromNetwork != null) {
            // Stops any earlier request, so only the newest one is kept in the field.
            mGetCommendGroupFromNetwork.cancel(false);
        }
        mGetCommendGroupFromNetwork = new GetCommendGroupFromNetwork();
        mGetCommendGroupFromNetwork.execute();
    }

    private class GetCommendGroupFromNetwork extends
            SafeAsyncTask<CommendGroups> {
        @Override
        public CommendGroups call() throws Exception {
            return ApiUtils.getCommendGroups(ALL_CHANNEL_NAME);
        }

        @Override
        protected void onSuccess(CommendGroups t) throws Exception {
            super.onSuccess(t);
            UIUtils.startMoreRecommendGroupActivity(getActivity(), t.groups);
        }
    }

    private boolean needRefresh() {
        Long currentTimeStamp = System.currentTimeMillis();
        Long lastestTimeStamp = PreferenceUtils.getRefreshTime(getActivity());

        // A stored time of 0 counts as needing a refresh, and the current time is recorded.
        if (lastestTimeStamp == 0) {
            PreferenceUtils.saveRefreshTime(getActivity(), currentTimeStamp);
            return true;
        }

        // A strict comparison: a gap of 1,860,000 ms triggers a refresh, while exactly 1,800,000
        // ms does not.
        if (currentTimeStamp - lastestTimeStamp > REFRESH_INTERVAL) {
            PreferenceUtils.saveRefreshTime(getActivity(), currentTimeStamp);
            return true;
        }
        return false;
    }

}
