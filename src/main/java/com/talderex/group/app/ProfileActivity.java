/*
 * Shows one user's profile by placing a ProfileFragment in the container, given a user id and
 * optionally the full User from the launching intent. The id comes from the parcelled User when
 * there is one, else from the id extra; with no id at all the activity finishes before building
 * its layout.
 */
package com.talderex.group.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.talderex.group.BaseActivity;
import com.talderex.group.GroupApplication;
import com.talderex.group.R;
import com.talderex.group.fragment.ProfileFragment;
import com.talderex.group.utils.StringUtils;
import com.talderex.model.group.User;

public class ProfileActivity extends BaseActivity {

    private User mUser;

    private String mUserId;

    private MenuItem mSendMail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mUser = (User) intent.getParcelableExtra("com.talderex.group.EXTRA_DATA");
        mUserId = intent.getStringExtra("com.talderex.group.EXTRA_ID");
        // A parcelled User wins over the id extra, so the id always matches the object handed to
        // the fragment.
        if (mUser != null) {
            mUserId = mUser.id;
        }

        if (StringUtils.isEmpty(mUserId)) {
            finish();
        } else {
            setContentView(R.layout.act_profile);
            setActionBar();
            initMenu();

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ProfileFragment fragment = ProfileFragment.newInstance(mUserId, mUser);
            ft.replace(R.id.container, fragment);
            // Replace rather than add, so after recreation the restored fragment is swapped for a
            // fresh one; the commit also tolerates already-saved state.
            ft.commitAllowingStateLoss();
        }
    }

    private void setActionBar() {
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(R.string.page_title_profile);
        ab.setIcon(R.drawable.ic_actbar_logo);
    }

    private void initMenu() {
        enableReceiver();
        // The default menu is enabled only for a logged-in account, while enableReceiver runs in
        // both cases.
        if (GroupApplication.getGroupApplication().getAccountController().isLogin()) {
            isShowDefaultMenu(R.id.pivot);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the options menu each time the screen returns to the front.
        invalidateOptionsMenu();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
