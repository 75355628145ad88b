/*
 * Base for helpers that feed a refreshable list. Subclasses must supply getInitData for the first
 * fill and getRefreshData for paged loads by start and count. They may override the click hooks,
 * the extra views and the refresh flags. The constructor keeps the activity and the GroupApi from
 * GroupApplication for subclasses to use. By default pull-up is on, pull-down is off, no helper
 * views are given, taps do nothing and long presses are not consumed.
 */
package com.talderex.group.adapter.helper;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import com.talderex.api.ApiError;
import com.talderex.api.scope.group.GroupApi;
import com.talderex.group.GroupApplication;
import com.talderex.group.R;

import java.io.IOException;
import java.util.List;

public abstract class AbstractRefreshListViewHelper<T> {
  protected Activity activity;

  protected GroupApi gApi;

  public AbstractRefreshListViewHelper(Activity ac) {
    activity = ac;
    gApi = GroupApplication.getGroupApi();
  }

  public abstract List<T> getInitData(int first)
      throws ApiError, IOException;

  public abstract List<T> getRefreshData(int start,
      int count) throws ApiError, IOException;

  public void onItemClickHandler(AdapterView<?> listView, View view,
      int position, long id, T object) {

  }

  /**
   * Returning false leaves the long click unconsumed; overriders return true to claim it.
   */
  public boolean onItemLongClickHandler(AdapterView<?> listView,
      View view, int position, long id, T object) {

    return false;
  }

  public HelperViews getHelperViews() {
    return null;
  }

  /**
   * 检查当会回到页面时，是否需要指定的刷新操作，比如发布了话题后，将值改为true，
   * 会回到话题列表后就可以自动刷新话题列表了
   */
  public boolean hasDataSetChangedOnResume() {
    return false;
  }

  public boolean refreshOnCreate() {
    return false;
  }

  public void onReceiveIntent(Intent intent) {
  }

  public boolean supportPullDownRefresh() {
    return false;
  }

  public boolean supportPullUpRefresh() {
    return true;
  }

  /**
   * Inflated without a parent, so each call yields a fresh, unattached view.
   */
  public View getListEmptyView() {
    return LayoutInflater.from(activity).inflate(R.layout.view_refreshable_empty,
      null);
  }
}
