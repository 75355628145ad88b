/*
 * Binds GroupTopicsActivity's send-topic image, pull-to-refresh list and loading bar from their
 * layout ids through ButterKnife's finder, and clears those fields in reset. Each view is looked
 * up with findRequiredView, so a missing id fails the injection.
 */
package com.talderex.group.app;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.talderex.group.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class GroupTopicsActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.talderex.group.app.GroupTopicsActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.iv_send_new_topic, "field 'mSendNewTopic'");
    target.mSendNewTopic = (ImageView) view;
    view = finder.findRequiredView(source, R.id.pull_to_refresh_listview, "field 'pullToRefreshListView'");
    target.pullToRefreshListView = (PullToRefreshListView) view;
    view = finder.findRequiredView(source, R.id.loading_bar, "field 'loadingView'");
    target.loadingView = view;
  }

  /**
   * Nulls all three fields so the activity stops holding the views after unbinding.
   */
  public static void reset(com.talderex.group.app.GroupTopicsActivity target) {
    target.mSendNewTopic = null;
    target.pullToRefreshListView = null;
    target.loadingView = null;
  }
}
