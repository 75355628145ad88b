package com.talderex.group.fragment;

import android.os.Bundle;

import com.talderex.api.ApiError;
import com.talderex.group.adapter.JoinedGroupListAdapter;
import com.talderex.group.support.PullToRefresh.ListBaseFragment;
import com.talderex.model.group.Group;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists a fixed set of groups read from the inherited bundle under the EXTRA_DATA key.
 * Pull-to-refresh is disabled, and the initial, latest and older loads all return that same list
 * without fetching anything.
 */
public class MoreRecommendGroupFragment extends
        ListBaseFragment<Group> implements
        ListBaseFragment.ListDataOperatorInterface {
    
    private ArrayList<Group> mGroups;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // bundle is inherited and read only after super.onCreate; a missing key leaves mGroups
        // null, and that null is what every load callback returns.
        mGroups = bundle.getParcelableArrayList("com.talderex.group.EXTRA_DATA");
        mAdapter = new JoinedGroupListAdapter(getActivity());
        setListDataOperatorInterface(this);
        // DISABLED turns off pulling in both directions.
        setListMode(PullToRefreshBase.Mode.DISABLED);
    }
    
    @Override
    public List<Group> getInitData() throws IOException, ApiError {
        return mGroups;
    }

    @Override
    public List<Group> getLatestData(int count) throws IOException,
            ApiError {
        return mGroups;
    }

    @Override
    public List<Group> getOldData(int count) throws IOException, ApiError {
        return mGroups;
    }

}
