/*
 * Shows a list of recommended groups passed in by the caller. The Group list from the intent's
 * EXTRA_DATA is forwarded under the same key as arguments of a MoreRecommendGroupFragment, which
 * is added to the container.
 */
package com.talderex.group.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.talderex.group.BaseActivity;
import com.talderex.group.R;
import com.talderex.group.fragment.MoreRecommendGroupFragment;
import com.talderex.model.group.Group;

import java.util.ArrayList;

public class RecommendGroupListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.joined_group_list);
        initActionBar();
        // Read on every creation but used only on the first, since a restored fragment keeps its
        // own arguments; a missing extra yields null, which is forwarded as it is.
        ArrayList<Group> groups = getIntent().getParcelableArrayListExtra("com.talderex.group.EXTRA_DATA");
        if (savedInstanceState == null) {
            Fragment recommendGroupFragment = initFragment(groups);
            showFragment(recommendGroupFragment);
        }
    }

    private void initActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_actbar_logo);
        getSupportActionBar().setTitle(R.string.recommend_group);
    }

    private Fragment initFragment(ArrayList<Group> groups) {
        Bundle bundle = new Bundle();
        String fName = MoreRecommendGroupFragment.class.getName();
        bundle.putParcelableArrayList("com.talderex.group.EXTRA_DATA", groups);
        // instantiate builds the fragment by class name and attaches the bundle as its arguments.
        return  Fragment.instantiate(this, fName , bundle);
    }

    private void showFragment(Fragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Added rather than replaced; only called on first creation, since the fragment manager
        // restores the instance after recreation.
        ft.add(R.id.container, fragment);
        ft.commit();
    }
}
