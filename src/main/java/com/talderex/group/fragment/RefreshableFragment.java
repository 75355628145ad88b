/*
 * Base fragment that tracks whether a refresh is running and routes the menu_refresh action item
 * to onRefresh, which subclasses override along with onLoadMore. Calling setRefreshing invalidates
 * the menu, so a subclass that calls checkRefreshing while building the menu can swap that item
 * for a progress spinner.
 */
package com.talderex.group.fragment;

import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.talderex.group.R;
import com.talderex.group.utils.LogUtils;

public abstract class RefreshableFragment extends BaseFragment implements Refreshable {

    private boolean mRefreshing;

    public void onRefresh() {
        if (DEBUG)
            LogUtils.v(TAG, "onRefresh() fragment=" + this);
    }

    public void onLoadMore() {
        if (DEBUG)
            LogUtils.v(TAG, "onLoadMore() fragment=" + this);
    }

    public RefreshableFragment getRefreshableFragment() {
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, the options-menu callbacks below, including the refresh routing, are
        // never invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean handled;
        if (item.getItemId() == R.id.menu_refresh) {
            onRefresh();
            handled = true;
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    protected boolean isRefreshing() {
        return mRefreshing;
    }

    protected void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
        invalidateMenu();
    }

    /**
     * The menu must already hold the menu_refresh item, because findItem's result is used without
     * a null check. When no refresh is running, the item is left as it is.
     */
    protected void checkRefreshing(Menu menu) {
        MenuItem refresh = menu.findItem(R.id.menu_refresh);
        if (isRefreshing()) {
            refresh.setActionView(R.layout.action_bar_indeterminate_progress);
        }
    }

}
