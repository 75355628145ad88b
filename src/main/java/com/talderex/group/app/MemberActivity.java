package com.talderex.group.app;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

import com.talderex.amonsul.MobileStat;
import com.talderex.group.BaseActivity;
import com.talderex.group.R;
import com.talderex.group.adapter.GroupMemberAdapter;
import com.talderex.model.group.Group;
import com.talderex.model.group.User;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Members of the group passed in the "group" extra, in three sections: owner, admins and members.
 * GroupMemberAdapter loads the admins and the first page of members itself; scrolling to the end
 * of the list loads the next page of members.
 */
public class MemberActivity extends BaseActivity {

    private GroupMemberAdapter adapter;

    private GroupMemberAdapter.GetMemberTask moreTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_member);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_actbar_logo);
        getSupportActionBar().setTitle(getString(R.string.act_member));

        Group group = getIntent().getParcelableExtra("group");

        // The adapter treats the last section as members and the one before it as admins.
        List<String> titles = new ArrayList<String>();
        titles.add(getString(R.string.member_owner));
        titles.add(TextUtils.isEmpty(group.adminRoleName) ? getString(R.string.member_admins)
                : group.adminRoleName);
        titles.add(TextUtils.isEmpty(group.memberRoleName) ? getString(R.string.member_members)
                : group.memberRoleName);

        List<List<User>> users = new ArrayList<List<User>>();
        List<User> owner = new ArrayList<User>();
        owner.add(group.owner);
        users.add(owner);
        users.add(new ArrayList<User>());
        users.add(new ArrayList<User>());

        adapter = new GroupMemberAdapter(this, titles, users, group.id);
        ExpandableListView listView = (ExpandableListView) findViewById(R.id.member_list);
        listView.setAdapter(adapter);
        for (int i = 0; i < titles.size(); i++) {
            listView.expandGroup(i);
        }
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Once members are shown, reaching the last row asks for the next page; one
                // request runs at a time.
                if (scrollState == SCROLL_STATE_IDLE
                        && view.getLastVisiblePosition() == view.getCount() - 1
                        && adapter.getUsers().get(2).size() > 0
                        && (moreTask == null || moreTask.getStatus() == AsyncTask.Status.FINISHED)) {
                    moreTask = adapter.new GetMemberTask();
                    moreTask.execute();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
            }
        });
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
}
