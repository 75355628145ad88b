/*
 * Hosts the notification list: onCreate sets up the action bar, adds a NotificationFragment on
 * first creation, and records one of two statistics depending on how the screen was opened.
 */
package com.talderex.group.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.app.ActionBar;
import com.talderex.group.BaseActivity;
import com.talderex.group.R;
import com.talderex.group.fragment.NotificationFragment;
import com.talderex.group.utils.StatUtils;

public class NotificationListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_container);
        initActionBar();
        // On recreation the fragment manager restores the fragment already added, so adding again
        // would stack a second copy.
        if (savedInstanceState == null) {
            showNotificationList();
        }
        Intent intent = getIntent();
        // A true promotion extra marks a launch from a push message; the chosen statistic is
        // recorded on every creation, recreations included.
        if(intent != null && intent.getBooleanExtra("promotion", false)){
            StatUtils.openNotificationFromPush(this);
        }else{
            StatUtils.openNotificationList(this);
        }
    }

    private void initActionBar() {
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setIcon(R.drawable.ic_actbar_notification);
        actionBar.setTitle(R.string.tab_msg);
    }

    private void showNotificationList() {
        Bundle bundle = new Bundle();
        bundle.putInt("type", 16);
        FragmentManager fm = getSupportFragmentManager();
        Fragment notificationList = Fragment.instantiate(NotificationListActivity.this, NotificationFragment.class
                .getName(), bundle);
        fm.beginTransaction().add(android.R.id.content, notificationList).commit();
    }

}
