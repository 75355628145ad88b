/*
 * Lists the groups user uid belongs to. getInitData parses the current user's cached first page
 * from JSON. getRefreshData fetches pages from GroupApi and caches the first page when uid is the
 * signed-in user. Together these let a later first fill show the user's own groups before any
 * network call.
 */
package com.talderex.group.adapter.helper;

import android.app.Activity;
import android.view.View;

import com.talderex.api.ApiError;
import com.talderex.group.GroupApplication;
import com.talderex.group.app.MemberGroupActivity;
import com.talderex.group.utils.Utils;
import com.talderex.model.Session;
import com.talderex.model.group.Group;
import com.talderex.model.group.Groups;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import natalya.io.FileCache;

public class MemberGroupListViewHelper extends
    AbstractRefreshListViewHelper<Group> {
  private String uid;

  public MemberGroupListViewHelper(Activity ac, String uid) {
    super(ac);
    this.uid = uid;
  }

  @Override
  public List getInitData(int first) throws ApiError,
      IOException {

    // Reads the JSON that getRefreshData stores under the current user's key.
    String cacheData = FileCache.getString(GroupApplication.getGroupApplication(),
      Utils.getCurrentUserKey(GroupApplication.getGroupApplication(), "fc_my_in_groups"));

    JsonReader reader = new JsonReader(new StringReader(cacheData));
    // Lenient mode lets Gson accept cached JSON that is not strictly well-formed.
    reader.setLenient(true);
    Groups ret = GroupApplication.getApi().getGson().fromJson(
      reader, Groups.class);

    return ret.groups;
  }

  @Override
  public List<Group> getRefreshData(int start, int count)
      throws ApiError, IOException {

    Groups ret = gApi.getUserAllGroups(uid, start, count);

    // only the current user's own first page is cached
    if (start == 0) {
      // uid is compared as a string with the session's userId, so viewing another user's groups
      // never overwrites this cache.
      if (uid != null
          && Session.get(activity) != null
          && uid.equals(String.valueOf(Session.get(activity).userId))) {
        // This set call passes no duration argument, unlike the guess-list caches.
        FileCache.set(GroupApplication.getGroupApplication(),
          Utils.getCurrentUserKey(GroupApplication.getGroupApplication(), "fc_my_in_groups"),
          ret.jsonString());
      }
    }

    return ret.groups;
  }

  @Override
  public HelperViews getHelperViews() {
    HelperViews views = new HelperViews();
    views.listHeaderView = null;
    
    // Inside MemberGroupActivity no empty view is supplied; elsewhere a fresh one starts hidden.
    if (activity instanceof MemberGroupActivity) {
      views.listEmptyView = null;
    } else {
      views.listEmptyView = getListEmptyView();
      views.listEmptyView.setVisibility(View.GONE);
    }
    return views;
  }
}
