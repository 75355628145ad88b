/*
 * Shows the group channels as swipeable pages with a tab strip above them. The channel list comes
 * from the channel controller; this fragment registers as that controller's listener, so when
 * channels finish loading the adapter gets the new array and the tabs are redrawn. The view fields
 * are injected with ButterKnife, which must happen before the pager is built.
 */
package com.talderex.group.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.talderex.group.GroupApplication;
import com.talderex.group.R;
import com.talderex.group.adapter.ChannelFragmentAdapter;
import com.talderex.group.controller.ChannelController;
import com.talderex.group.model.Channel;
import com.talderex.group.utils.StatUtils;
import com.viewpagerindicator.TabPageIndicator;

public class ChannelFragment extends BaseFragment implements
        ChannelController.ChannelOperationListener {

    @InjectView(R.id.channel_pager)
    ViewPager mChannelViewPager;

    @InjectView(R.id.channel_title_indicator)
    TabPageIndicator mChannelTitleIndicator;

    private ChannelFragmentAdapter mChannelFragmentAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GroupApplication.getGroupApplication().getChannelController()
                .setChannelOperationListener(this);
        // Records a channel-open statistics event every time this fragment is created.
        StatUtils.openChannel(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.channel, container, false);
        // Until this injection runs, the pager and indicator fields are null, so initChannelPager
        // must come after it.
        ButterKnife.inject(this, view);
        Channel channels[] = GroupApplication.getGroupApplication()
                .getChannelController().getChannels();
        initChannelPager(channels);
        return view;
    }

    private void initChannelPager(Channel channels[]) {
        mChannelFragmentAdapter = new ChannelFragmentAdapter(
                getActivity().getSupportFragmentManager(), getActivity(),
                channels);
        mChannelViewPager.setAdapter(mChannelFragmentAdapter);
        // Keeps two pages on each side of the current one alive, so nearby channels do not reload
        // when swiped back to.
        mChannelViewPager.setOffscreenPageLimit(2);
        mChannelTitleIndicator.setViewPager(mChannelViewPager);
    }

    @Override
    public void onLoadChannelComplete() {
        // Depends on onCreateView having built mChannelFragmentAdapter. The indicator is notified
        // separately because it draws its own tabs.
        mChannelFragmentAdapter.setChannels(GroupApplication
                .getGroupApplication().getChannelController().getChannels());
        mChannelTitleIndicator.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        GroupApplication.getGroupApplication().getChannelController()
                .removeChannelOperationListener(this);
        super.onDestroy();
    }

}
