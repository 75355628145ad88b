/*
 * Shows the album list for one user. onCreate reads the user id from the launching intent and
 * finishes at once when it is empty. Otherwise it lays out the screen and places an
 * AlbumListFragment in the container. The fragment reference is kept so the refresh menu item can
 * forward to its onRefresh.
 */
package com.talderex.group.app.photo;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.talderex.group.BaseActivity;
import com.talderex.group.R;
import com.talderex.group.fragment.RefreshableFragment;
import com.talderex.group.fragment.photo.AlbumListFragment;
import com.talderex.group.utils.LogUtils;
import com.talderex.group.utils.StringUtils;

public class AlbumListActivity extends BaseActivity {

    public static final String TAG = AlbumListActivity.class.getSimpleName();
    
    private RefreshableFragment mCurrentFragment;
    
    private String userId;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and before any content view is
        // set, or the platform throws. This one enables the spinner that hideProgressIndicator
        // then turns off.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        userId = intent.getStringExtra("com.talderex.group.EXTRA_ID");
        if (DEBUG) {
            LogUtils.v(TAG, "onCreate() userId=" + userId);
        }

        // A null or empty id leaves nothing to list, so the activity closes without inflating a
        // layout. mCurrentFragment then stays null, which startRefresh checks for.
        if (StringUtils.isEmpty(userId)) {
            finish();
        } else {
            setContentView(R.layout.act_album_list);
            hideProgressIndicator();
            setActionBar();
            
            mCurrentFragment = AlbumListFragment.newInstance(1021, userId);
            // replace swaps out whatever sits in the container rather than stacking fragments.
            // commitAllowingStateLoss lets the commit go through even after state was saved, at
            // the risk of the change not being restored.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, mCurrentFragment)
                    .commitAllowingStateLoss();
        }

    }
    
    private void setActionBar() {
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(getString(R.string.page_title_album_list));
        ab.setIcon(R.drawable.logo);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean handled;
        switch (item.getItemId()) {
            // Only refresh is handled here; every other id, including home, goes to the
            // superclass.
            case R.id.menu_refresh:
                startRefresh();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;

    }

    protected void startRefresh() {
        // Null when onCreate finished early for a missing user id.
        if (mCurrentFragment != null) {
            mCurrentFragment.onRefresh();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
