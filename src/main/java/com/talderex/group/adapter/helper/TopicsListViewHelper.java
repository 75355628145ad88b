/*
 * Supplies topic lists to a refreshable list view, choosing the source by an integer data type
 * fixed at construction. getInitData reads a cached JSON copy for the few cached types, so a list
 * can show something before the network answers. getRefreshData fetches from the API or a
 * controller, writes the home and hot lists back to that cache, records totals and, for the
 * viewer's own lists, stores counts in preferences. Each result is wrapped in WrappedTopic, and a
 * tap opens the comment screen with the topic and the same type. The constructor fixes isMine,
 * which steers which source and preferences are used.
 */
package com.talderex.group.adapter.helper;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talderex.api.ApiError;
import com.talderex.api.scope.group.GroupApi;
import com.talderex.group.GroupApplication;
import com.talderex.group.app.TopicCommentActivity;
import com.talderex.group.model.WrappedTopic;
import com.talderex.group.utils.Utils;
import com.talderex.model.group.Topics;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import natalya.io.FileCache;

public class TopicsListViewHelper extends AbstractRefreshListViewHelper<WrappedTopic> {

    private static final String TAG = "TopicsListViewHelper";

    /**
     * Selects the source in every method; 19 marks a search, and the other values pick the API
     * calls and cache keys chosen in getRefreshData and getInitData.
     */
    private int             dataType;
    private String          mUserId;
    private String          q;
    /**
     * True when the list belongs to the signed-in account; the type 24 source and the saved
     * preference counts depend on it.
     */
    private Boolean         isMine                  = false;
    /**
     * Filled only by the paged types 6, 15, 24, 27 and 19 from the response's total.
     */
    private int             total;
    private int             totalPage;

    private ListView        listView;

    /**
     * Always treats the list as the current user's own, taking the user id from the account
     * controller.
     */
    public TopicsListViewHelper(Activity activity, int type) {
        super(activity);
        dataType = type;
        mUserId = String.valueOf(GroupApplication.getGroupApplication()
                .getAccountController().getCurrentUserId());
        isMine = true;
    }

    public TopicsListViewHelper(Activity activity, int type, String data) {
        super(activity);
        dataType = type;
        // for search the extra data is the query, otherwise it is a user id
        if (dataType == 19) {
            q = data;
        } else {
            mUserId = data;
        }
        // A null id counts as mine, which covers type 19, where data went to q; otherwise the id
        // string must equal the current user's id.
        isMine = mUserId == null
                || mUserId.equals(String.valueOf(GroupApplication.getGroupApplication()
                        .getAccountController().getCurrentUserId()));
    }

    /**
     * Ceiling division by a page size of 20: total 45 gives 45 / 20 + 1 = 3, total 40 gives
     * exactly 2, and total 0 gives 0.
     */
    private int getTotalPage() {
        return total % 20 == 0? total / 20 : total / 20 + 1;
    }

    @Override
    public List<WrappedTopic> getInitData(int offset) throws IOException {
        List<WrappedTopic> result = new ArrayList<WrappedTopic>();
        String data = null;
        // Only types 5, 0 and 23 have a cache, so any other type returns an empty list. Types 5
        // and 0 use keys scoped to the current user, while 23 uses one key shared across accounts.
        if (dataType == 5) {
            data = FileCache.getString(GroupApplication.getGroupApplication(),
                    Utils.getCurrentUserKey(GroupApplication.getGroupApplication(),
                            "fc_hot_topics"));

        } else if (dataType == 0) {
            data = FileCache.getString(GroupApplication.getGroupApplication(),
                    Utils.getCurrentUserKey(GroupApplication.getGroupApplication(),
                            "fc_home_topics"));

        } else if (dataType == 23) {
            data = FileCache.getString(GroupApplication.getGroupApplication(),
                    "fc_hot_topics");

        }
        if (data != null) {
            JsonReader reader = new JsonReader(new StringReader(data));
            // Lenient parsing accepts cached text that is not strict JSON rather than throwing.
            reader.setLenient(true);
            Topics topics = GroupApplication.getApi().getGson().fromJson(reader, Topics.class);
            if (topics != null) {
                for (int i = 0; i < topics.topics.size(); i++) {
                    // Wrapped without the data type, unlike the wrappers built in getRefreshData.
                    WrappedTopic wrappedTopic = new WrappedTopic(topics.topics.get(i));
                    result.add(wrappedTopic);
                }
            }
        }
        return result;
    }

    @Override
    public List<WrappedTopic> getRefreshData(int start, int count) throws ApiError, IOException {
        Topics topics = null;
        List<WrappedTopic> data = new ArrayList<WrappedTopic>();
        switch (dataType) {
            // Ignores start and count, and touches neither the cache nor the totals.
            case 28:
                topics = GroupApplication.getGroupApplication().getTopicController()
                        .getRecentOpenTopics();
                break;

            case 0:
                topics = gApi.getUserTopics(start, count);

                // Only the first page is cached, so getInitData restores the top of the list
                // rather than whichever page was loaded last.
                if (start == 0) {
                FileCache.set(
                        GroupApplication.getGroupApplication(),
                        Utils.getCurrentUserKey(GroupApplication.getGroupApplication(),
                                "fc_home_topics"), topics.jsonString(),
                        86400L);
                }
                break;

            case 5:
                // The hot list is requested up to twice: again when the first answer has a total
                // of 0, or when the first call throws. An error from the second call propagates to
                // the caller.
                try {
                    topics = gApi.getHotTopics();
                    if (topics.total == 0) {
                        topics = gApi.getHotTopics();
                    }
                } catch (Exception e) {
                    topics = gApi.getHotTopics();
                }
                // Written on every refresh, because this call takes no start or count, under the
                // per-user key that getInitData reads for type 5.
                FileCache.set(GroupApplication.getGroupApplication(),
                        Utils.getCurrentUserKey(GroupApplication.getGroupApplication(),
                                "fc_hot_topics"), topics.jsonString(),
                        7200L);
                break;

            case 6:
                topics = gApi.getCreateTopics(start, count);
                // Paged types record the server total and the page count derived from it; the
                // other types leave both untouched.
                total = topics.total;
                totalPage = getTotalPage();
                break;

            case 15:
                topics = gApi.getParticipantTopics(start, count);
                total = topics.total;
                totalPage = getTotalPage();
                break;

            case 24:
                // The viewer's own liked topics come from the API; another user's come from the
                // data controller by mUserId.
                if (isMine) {
                    topics = gApi.getLikedTopics(start, count);
                } else {
                    topics = GroupApplication.getGroupApplication().getDataController()
                            .getUserFavoriteTopics(mUserId, start, count);
                }
                total = topics.total;
                totalPage = getTotalPage();
                break;

            case 27:
                topics = GroupApplication.getGroupApplication().getDataController()
                        .getUserRecommendTopics(mUserId, start, count);
                total = topics.total;
                totalPage = getTotalPage();
                break;

            case 19:
                topics = gApi.searchTopics(q, start, count);
                total = topics.total;
                totalPage = getTotalPage();
                break;

            case 23:
                topics = gApi.getHotTopics();
                // Uses the shared unscoped key that getInitData reads for type 23, then continues
                // into default, which only breaks.
                FileCache.set(GroupApplication.getGroupApplication(), "fc_hot_topics", topics.jsonString(), 7200L);
            default:
                break;
        }

        if (topics != null) {
            for (int i = 0; i < topics.topics.size(); i++) {
                WrappedTopic wrappedTopic = new WrappedTopic(topics.topics.get(i), dataType);
                data.add(wrappedTopic);
            }
            if (dataType == 6) {
                // topics with more notifications first
                Collections.sort(data, new Comparator<WrappedTopic>() {

                    @Override
                    public int compare(WrappedTopic lhs, WrappedTopic rhs) {
                        // Returns 0 for equal counts, so ties keep their original order.
                        return lhs.topic.n_notifications > rhs.topic.n_notifications ? -1
                                : (lhs.topic.n_notifications < rhs.topic.n_notifications ? 1 : 0);
                    }
                });
            }
            // Counts are saved only for the viewer's own lists, and they use the full server total
            // rather than the size of this page.
            if (isMine && (dataType == 6)) {
                Utils.setInt(activity, "pref_my_topic_count", topics.total);
            } else if (isMine && dataType == 15) {
                Utils.setInt(activity, "pref_my_reply_count", topics.total);
            } else if (isMine && dataType == 24) {
                Utils.setInt(activity, "pref_my_favriote_count", topics.total);
            }
        }

        // The broadcast goes out on every call that returns, including one where no topics came
        // back.
        Intent intent = new Intent("com.talderex.intent.async_notification");
        activity.sendBroadcast(intent);
        return data;
    }

    /**
     * Always loads the guess list, whatever the data type, through a new GroupApi built from the
     * shared API. It does no caching, sets no totals, and its wrappers carry no data type.
     */
    public List<WrappedTopic> getMoreData(int start, int count) throws ApiError, IOException {
        GroupApi tApi = new GroupApi(GroupApplication.getApi());
        List<WrappedTopic> data = new ArrayList<WrappedTopic>();
        Topics topics = tApi.getGuessTopics(start, count);
        for (int i = 0; i < topics.topics.size(); i++) {
            WrappedTopic wrappedTopic = new WrappedTopic(topics.topics.get(i));

            data.add(wrappedTopic);
        }
        return data;
    }

    @Override
    public void onItemClickHandler(AdapterView<?> parent, View view, int position, long id,
            WrappedTopic wrappedTopic) {
        if (wrappedTopic != null) {
            // The comment screen receives both the topic and this helper's type.
            Intent intent = new Intent(activity, TopicCommentActivity.class);
            intent.putExtra("topic_item", wrappedTopic.topic);
            intent.putExtra("type", dataType);
            // The notification count is zeroed on the list's own topic object after the topic is
            // put into the intent.
            wrappedTopic.topic.n_notifications = 0;
            Utils.startActivityAnmiFromLeft(activity, intent);
        }
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    @Override
    public HelperViews getHelperViews() {
        HelperViews helperViews = new HelperViews();
        helperViews.listHeaderView = null;
        helperViews.listEmptyView = null;
        // Both branches give the same result: no header, footer or bottom bar, and an empty view
        // that starts hidden.
        if (dataType == 0) {
            helperViews.listFooterView = null;

            helperViews.listEmptyView = getListEmptyView();

        } else {
            helperViews.listFooterView = null;
            helperViews.listEmptyView = getListEmptyView();

        }
        // Requires getListEmptyView to return a view, since the result is dereferenced here.
        helperViews.listEmptyView.setVisibility(View.GONE);
        helperViews.bottomBar = null;
        return helperViews;
    }

}
