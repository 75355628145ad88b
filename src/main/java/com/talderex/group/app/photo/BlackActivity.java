/*
 * Base for the photo screens that use the night theme. It applies the theme before the activity is
 * created, and it maps the action bar home item to back navigation. It also gives shortcuts for
 * the progress spinner, the action bar title and subtitle, and the application object. Subclasses
 * must request window features before calling super.onCreate.
 */
package com.talderex.group.app.photo;

import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.talderex.group.GroupApplication;
import com.talderex.group.R;

abstract class BlackActivity extends SherlockFragmentActivity {

    private static final String TAG = BlackActivity.class.getSimpleName();
    
    public static final boolean DEBUG = GroupApplication.isDebug();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme has to run before super.onCreate, which builds the window from the current
        // theme.
        setTheme(R.style.AppTheme_Night);
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean handled;
        // Up acts like the back button by default; subclasses can override onHomeClick to change
        // this.
        if (android.R.id.home == item.getItemId()) {
            onHomeClick();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    protected void onHomeClick() {
        onBackPressed();
    }

    public void showProgressIndicator() {
        // Relies on the subclass having requested FEATURE_INDETERMINATE_PROGRESS before onCreate.
        setSupportProgressBarIndeterminateVisibility(true);
    }
    
    public void hideProgressIndicator() {
        setSupportProgressBarIndeterminateVisibility(false);
    }
    
    public void setActionBarTitle(CharSequence title) {
        final ActionBar bar = getSupportActionBar();
        bar.setTitle(title);
    }
    
    public void setActionBarTitle(int titleId) {
        final ActionBar bar = getSupportActionBar();
        bar.setTitle(titleId);
    }
    
    public void setActionBarSubtitle(CharSequence subTitle) {
        final ActionBar bar = getSupportActionBar();
        bar.setSubtitle(subTitle);
    }
    
    public void setActionBarSubtitle(int subTitleId) {
        final ActionBar bar = getSupportActionBar();
        bar.setSubtitle(subTitleId);
    }
    
    public GroupApplication getApp() {
        // The cast holds only if the manifest declares GroupApplication as the application class;
        // otherwise it throws ClassCastException.
        return (GroupApplication) getApplication();
    }
}
