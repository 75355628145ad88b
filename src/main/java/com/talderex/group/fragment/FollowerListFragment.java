/*
 * Shows the current user's followers in a pull-to-refresh list, paging through the life-stream API
 * twenty at a time. onCreate sets the adapter, enables pulling in both directions and registers
 * this fragment as the data source, so the base class calls back into getLatestData and
 * getOldData. Tapping a row converts the follower to a group user and opens that profile.
 */
package com.talderex.group.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.talderex.api.ApiError;
import com.talderex.group.GroupApplication;
import com.talderex.group.adapter.FollowerListAdapter;
import com.talderex.group.model.Converter;
import com.talderex.group.support.PullToRefresh.ListBaseFragment;
import com.talderex.group.utils.UIUtils;
import com.talderex.model.lifestream.User;
import com.talderex.model.lifestream.UserList;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.IOException;
import java.util.List;

public class FollowerListFragment extends
		ListBaseFragment<User> implements ListBaseFragment.ListDataOperatorInterface {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Construct our adapter
		mAdapter = new FollowerListAdapter(getActivity());
		// Options for PullToRefresh
		setListMode(PullToRefreshBase.Mode.BOTH);
		setListDataOperatorInterface(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				User user = (User) parent.getItemAtPosition(position);
				UIUtils.showProfile(getActivity(),
						Converter.toGroupUser(user));
			}
		});
	}

	@Override
	public List<User> getInitData() throws IOException,
			ApiError {
		return null;
	}

	@Override
	public List<User> getLatestData(int maxDataLen)
			throws IOException, ApiError {
		// Always asks for the first page, offset 0 and 20 users, whatever maxDataLen is; a null
		// response yields null.
		UserList followers = GroupApplication.getLifeStreamApi()
				.getFollowers(
						GroupApplication.getGroupApplication()
								.getAccountController().getCurrentUser().id,
						20, 0);
		return followers != null ? followers.users : null;
	}

	@Override
	public List<User> getOldData(int dataLen)
			throws IOException, ApiError {
		// The offset is the number of users already loaded, so with 20 shown the next request
		// starts at 20.
		UserList followers = GroupApplication.getLifeStreamApi()
				.getFollowers(
						GroupApplication.getGroupApplication()
								.getAccountController().getCurrentUser().id,
						20, mData.size());
		return followers != null ? followers.users : null;
	}


}
