/*
 * Shows the current user's joined groups in a pull-to-refresh list, under a header view that holds
 * a search entry, a list of the groups the user manages, and section titles with dividers. Joined
 * groups are fetched in pages of 50: the first page at offset 0, and later pages at the count
 * already loaded, with repeated ids dropped. A background task, started when the header is built,
 * fills the managed list in one request. The managed title and divider are hidden when that task
 * finds nothing or fails. The joined title and divider follow the result of each non-load-more
 * refresh.
 */
package com.talderex.group.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.talderex.api.ApiError;
import com.talderex.group.GroupApplication;
import com.talderex.group.R;
import com.talderex.group.adapter.HomeGroupAdapter;
import com.talderex.group.support.PullToRefresh.ListBaseFragment;
import com.talderex.group.support.SafeAsyncTask.SafeAsyncTask;
import com.talderex.group.utils.StatUtils;
import com.talderex.group.utils.UIUtils;
import com.talderex.group.view.RegularListView;
import com.talderex.model.group.Group;
import com.talderex.model.group.Groups;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HomeGroupFragment extends ListBaseFragment<Group> implements
        ListBaseFragment.ListDataOperatorInterface<Group>, AdapterView.OnItemClickListener,
        View.OnClickListener {

    /**
     * Single header added to the list; every other header view below is looked up inside it.
     */
    private View mHeader;
    private View mSearchHeader;
    private View mManagedGroupHeader;
    private View mJoinedGroupHeader;
    private View mManagedGroupDivider;
    private View mJoinedGroupDivider;

    private RegularListView mManagedGroup;
    /**
     * Kept so that starting a new managed fetch can cancel the one still running.
     */
    private GetManageGroupTask mGetManageGroupTask;
    private HomeGroupAdapter mManagedAdapter;

    /**
     * Page size passed as the limit in both joined-group requests.
     */
    private int COUNT_PER_PAGE = 50;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts empty; rows reach it through the base class's data flow.
        mAdapter = new HomeGroupAdapter(getActivity());
        // Mode.BOTH lets the list be pulled from both its start and its end.
        setListMode(PullToRefreshBase.Mode.BOTH);

        // Makes this fragment the source of the list's data through the three get*Data methods.
        setListDataOperatorInterface(this);
        StatUtils.openGroupList(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The base view is built first because initHeader attaches the header to mListView.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        initHeader();
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mListView.setOnItemClickListener(this);
        setEmptyImage(R.drawable.im_no_joined_group);
        setEmptyText(getString(R.string.empty_no_joined_group));
    }

    private void initHeader() {
        // Inflated without a parent; the list supplies layout params once it is added as a header.
        mHeader = getActivity().getLayoutInflater().inflate(
                R.layout.view_home_group_header, null);
        mSearchHeader = mHeader.findViewById(R.id.tv_search);
        mManagedGroupHeader = mHeader.findViewById(R.id.tv_managed_group);
        mJoinedGroupHeader = mHeader.findViewById(R.id.tv_joined_group);
        mManagedGroupDivider = mHeader.findViewById(R.id.divider);
        mJoinedGroupDivider = mHeader.findViewById(R.id.divider1);
        mManagedGroup = (RegularListView) mHeader
                .findViewById(R.id.lv_manage_group);

        // Header rows shift every list position, which onItemClick corrects for.
        mListView.addHeaderView(mHeader);

        // The fetch starts only after the header views are found, since the task's callbacks
        // change their visibility.
        refreshManagedGroup();
        mSearchHeader.setOnClickListener(this);
    }

    @Override
    public List<Group> getInitData() throws IOException, ApiError {
        // No cached first page is offered; joined groups come only from the network calls below.
        return null;
    }

    @Override
    public List<Group> getLatestData(int count) throws IOException, ApiError {
        // First page for the current user: offset 0, limit 50; a null response gives null.
        Groups groups = GroupApplication
                .getGroupApi()
                .getUserGroup(
                        GroupApplication.getGroupApplication()
                                .getAccountController().getCurrentUser().id, 0,
                        COUNT_PER_PAGE);
        return groups != null ? groups.groups : null;
    }

    @Override
    public List<Group> getOldData(int count) throws IOException, ApiError {
        StatUtils.loadMoreGroup(getActivity());
        // Offset is the number of rows already loaded, so with 50 shown this asks for items 50 to
        // 99.
        Groups groups = GroupApplication
                .getGroupApi()
                .getUserGroup(
                        GroupApplication.getGroupApplication()
                                .getAccountController().getCurrentUser().id,
                        mData.size(), COUNT_PER_PAGE);
        if (groups == null) {
            return null;
        }
        // Keeps only groups whose id is not already in mData, so a group returned on two pages
        // shows once.
        ArrayList<Group> filteredGroup = new ArrayList<Group>();

        for (Group group : groups.groups) {
            if (!repeatedGroup(group)) {
                filteredGroup.add(group);
            }
        }

        return filteredGroup;
    }

    /**
     * Linear scan comparing ids without case, so a page of 50 costs up to 50 × mData.size()
     * comparisons.
     */
    private boolean repeatedGroup(Group group) {
        for (Group theGroup : mData) {
            if (theGroup.id.equalsIgnoreCase(group.id))
                return true;
        }
        return false;
    }

    private void refreshManagedGroup() {
        // Stops any earlier fetch before starting another, so mGetManageGroupTask holds only the
        // latest one.
        if (mGetManageGroupTask != null) {
            mGetManageGroupTask.cancel(true);
        }
        mGetManageGroupTask = new GetManageGroupTask();
        mGetManageGroupTask.execute();
    }

    @Override
    public void onClick(View v) {
        // Registered only on the search header, so every click here opens search.
        StatUtils.searchGroup(getActivity());
        UIUtils.startSearchActivity(getActivity());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Turns a list position into an adapter index; with one header, position 1 becomes 0 and a
        // tap on the header becomes -1 and is ignored.
        position -= mListView.getHeaderViewsCount();
        if (position < 0 || position >= mAdapter.getCount()) {
            return;
        }

        Group group = (Group) mAdapter.getItem(position);
        UIUtils.startGroupActivity(getActivity(), group);
    }

    @Override
    protected void doActionAfterRefresh(List<Group> data, boolean isLoadMore) {
        // Only a fresh refresh changes the joined title; a load-more that returns nothing leaves
        // it as it was.
        super.doActionAfterRefresh(data, isLoadMore);
        // if server return empty result, hide title
        if (!isLoadMore && (data == null || data.size() <= 0)) {
            mJoinedGroupHeader.setVisibility(View.GONE);
            mJoinedGroupDivider.setVisibility(View.GONE);
        } else if (!isLoadMore) {
            mJoinedGroupHeader.setVisibility(View.VISIBLE);
            mJoinedGroupDivider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs the managed-group request in call and updates the header in onSuccess or onException.
     */
    public class GetManageGroupTask extends SafeAsyncTask<List<Group>> {
        @Override
        public List<Group> call() throws Exception {
            // One request, offset 0 and limit 100, with no further paging.
            Groups groups = GroupApplication
                    .getGroupApi()
                    .getUserManagedGroup(
                            GroupApplication.getGroupApplication()
                                    .getAccountController().getCurrentUser().id,
                            0, 100);
            return groups.groups;
        }

        @Override
        protected void onSuccess(List<Group> groups) throws Exception {
            super.onSuccess(groups);
            // An empty or null result hides the title and divider, and the adapter is still set
            // afterwards.
            if (groups == null || groups.size() <= 0) {
                mManagedGroupHeader.setVisibility(View.GONE);
                mManagedGroupDivider.setVisibility(View.GONE);
            }
            mManagedAdapter = new HomeGroupAdapter(getActivity(),
                    groups);
            mManagedGroup.setAdapter(mManagedAdapter);
            mManagedGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    // Subtracts the managed list's own header count to get the adapter index.
                    Group group = (Group) mManagedAdapter
                            .getItem(position
                                    - mManagedGroup.getHeaderViewsCount());
                    UIUtils.startGroupActivity(getActivity(), group);
                }
            });
        }

        @Override
        protected void onException(Exception e) throws RuntimeException {
            super.onException(e);
            // hide managed group layout
            mManagedGroupHeader.setVisibility(View.GONE);
            mManagedGroupDivider.setVisibility(View.GONE);
        }
    }
}
