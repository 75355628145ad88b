/*
 * Same contract as the refresh-list helper base, for topic comment lists. Subclasses supply
 * getInitData as a plain list, but getRefreshData returns a Comments object for each paged load by
 * start and count. The constructor keeps the activity and the GroupApi from GroupApplication. The
 * defaults match: pull-up on, pull-down off, no helper views, empty click hooks, long presses not
 * consumed.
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
import com.talderex.group.model.Comments;

import java.io.IOException;
import java.util.List;

public abstract class AbstractTopicCommentsHelper<T> {
  protected Activity activity;

  protected GroupApi gApi;

  public AbstractTopicCommentsHelper(Activity ac) {
    activity = ac;
    gApi = GroupApplication.getGroupApi();
  }

  public abstract List<T> getInitData(int first)
      throws ApiError, IOException;

  /**
   * Unlike the initial load, paged loads yield a Comments object rather than a bare list.
   */
  public abstract Comments getRefreshData(int start,
      int count) throws ApiError, IOException;

  public void onItemClickHandler(AdapterView<?> listView, View view,
      int position, long id, T object) {

  }

  public boolean onItemLongClickHandler(AdapterView<?> listView,
      View view, int position, long id, T object) {

    // False means the long click is not consumed.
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
   * Each call inflates a new view with no parent.
   */
  public View getListEmptyView() {
    return LayoutInflater.from(activity).inflate(R.layout.view_refreshable_empty,
      null);
  }
}
