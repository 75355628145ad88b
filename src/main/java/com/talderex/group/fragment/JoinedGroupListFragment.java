/*
 * Lists the groups joined by the user whose id is read from the fragment's bundle. Rows are
 * fetched through the data controller 30 at a time, at offset 0 for the latest page and at the
 * number already loaded for older pages. A null result becomes null, and no initial data is
 * offered.
 */
package com.talderex.group.fragment;

import android.os.Bundle;

import com.talderex.api.ApiError;
import com.talderex.group.GroupApplication;
import com.talderex.group.adapter.JoinedGroupListAdapter;
import com.talderex.group.support.PullToRefresh.ListBaseFragment;
import com.talderex.model.group.Group;
import com.talderex.model.group.Groups;

import java.io.IOException;
import java.util.List;

public class JoinedGroupListFragment extends ListBaseFragment<Group> implements
        ListBaseFragment.ListDataOperatorInterface {

    private String mUserId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The id must be set here, before any fetch, because both requests pass it.
        mUserId = bundle.getString("com.talderex.group.EXTRA_DATA");
        mAdapter = new JoinedGroupListAdapter(getActivity());

        setListDataOperatorInterface(this);
    }

    @Override
    public List<Group> getInitData() throws IOException, ApiError {
        return null;
    }

    @Override
    public List<Group> getLatestData(int count) throws IOException, ApiError {
        Groups groups = GroupApplication.getGroupApplication()
                .getDataController().getAllJoinedList(mUserId, 0, 30);
        return groups != null ? groups.groups : null;
    }

    @Override
    public List<Group> getOldData(int count) throws IOException, ApiError {
        Groups groups = GroupApplication.getGroupApplication()
                .getDataController().getAllJoinedList(mUserId, mData.size(), 30);
        return groups != null ? groups.groups : null;
    }

}
