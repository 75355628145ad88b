package com.talderex.group.fragment;

import android.support.v4.app.FragmentActivity;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.talderex.group.GroupApplication;
import com.talderex.group.utils.Utils;

/**
 * Base of the app's fragments: shortcuts to the application, the host activity's action bar,
 * menu and progress indicator, and toasts. The activity helpers do nothing while the fragment is
 * not attached.
 */
public class BaseFragment extends SherlockFragment {

    protected static final boolean DEBUG = GroupApplication.isDebug();

    protected final String TAG = getClass().getSimpleName();

    public GroupApplication getApp() {
        return GroupApplication.getGroupApplication();
    }

    /**
     * The host activity's action bar, or null while detached.
     */
    protected ActionBar getActionBar() {
        SherlockFragmentActivity activity = getSherlockActivity();
        return activity == null ? null : activity.getSupportActionBar();
    }

    protected void setActionBarTitle(int resId) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Rebuilds the host's options menu, so onPrepareOptionsMenu runs again.
     */
    protected void invalidateMenu() {
        SherlockFragmentActivity activity = getSherlockActivity();
        if (activity != null) {
            activity.supportInvalidateOptionsMenu();
        }
    }

    protected void showProgressIndicator() {
        setProgressIndicatorVisible(true);
    }

    protected void hideProgressIndicator() {
        setProgressIndicatorVisible(false);
    }

    private void setProgressIndicatorVisible(boolean visible) {
        SherlockFragmentActivity activity = getSherlockActivity();
        if (activity != null) {
            activity.setSupportProgressBarIndeterminateVisibility(visible);
        }
    }

    protected void finishActivity() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    protected void showToast(int resId) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            Utils.showToast(activity, resId);
        }
    }

    protected void showToast(String text) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            Utils.showToast(activity, text);
        }
    }
}
