/*
 * Binds SearchActivity's mPullListView to the view with id pull_to_refresh_listview, and reset
 * clears that field again.
 */
package com.talderex.group.app;

import android.view.View;

import butterknife.ButterKnife;

import com.talderex.group.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class SearchActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.talderex.group.app.SearchActivity target, Object source) {
    View view;
    // findRequiredView fails when the id is missing, naming the field in its message.
    view = finder.findRequiredView(source, R.id.pull_to_refresh_listview, "field 'mPullListView'");
    target.mPullListView = (com.handmark.pulltorefresh.library.PullToRefreshListView) view;
  }

  public static void reset(com.talderex.group.app.SearchActivity target) {
    target.mPullListView = null;
  }
}
