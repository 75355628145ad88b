/*
 * Hosts the follower list. After the base setup it inflates a plain container layout, sets up an
 * action bar with up navigation and the contacts-list title, and places a new FollowerListFragment
 * in the container.
 */
package com.talderex.group.app;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.talderex.group.BaseActivity;
import com.talderex.group.R;
import com.talderex.group.fragment.FollowerListFragment;

public class FollowerListActivity extends BaseActivity {
    @Override
    protected void onCreate( Bundle savedInstanceStateb ) {
        super.onCreate( savedInstanceStateb );
        setContentView( R.layout.act_container );
        initActionbar();
        initView();
    }

    private void initActionbar() {
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled( true );
        ab.setTitle(R.string.contacts_list);
        ab.setIcon( R.drawable.ic_actbar_logo );
    }

    private void initView() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        FollowerListFragment fragment = new FollowerListFragment();
        
        ft.replace( R.id.container, fragment );
        // Allowing state loss lets the commit go through even after state was saved. Because
        // replace runs on every onCreate, a recreated screen swaps any restored fragment for a
        // fresh one.
        ft.commitAllowingStateLoss();
    }
}
