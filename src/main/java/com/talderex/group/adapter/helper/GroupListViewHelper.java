/*
 * Loads groups by tag, for a guess list, or by search, depending on type, with q as the tag or
 * query. getInitData serves only cached JSON, and only for one fixed q value. getRefreshData
 * fetches pages from GroupApi. For the guess lists it caches the first page, so a later first fill
 * can show groups before any network call.
 */
package com.talderex.group.adapter.helper;

import android.app.Activity;

import com.talderex.api.ApiError;
import com.talderex.group.GroupApplication;
import com.talderex.group.utils.Utils;
import com.talderex.model.group.Group;
import com.talderex.model.group.Groups;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import natalya.io.FileCache;

public class GroupListViewHelper extends
    AbstractRefreshListViewHelper<Group> {
  private String q;

  private int type;

  public GroupListViewHelper(Activity ac, int type, String q) {
    super(ac);
    this.q = q;
    this.type = type;
  }

  @Override
  public List getInitData(int first) throws IOException {
    Groups ret = null;
    // Other queries have no cached page and start from an empty list.
    if (q.equals("豆瓣猜")) {
      String jsonString = null;
      // Type 22 reads the logged-out cache key; every other type reads the per-user key. These
      // match the keys getRefreshData writes.
      if (type == 22) {
        jsonString = FileCache.getString(
          GroupApplication.getGroupApplication(), "fc_guess_groups_unlogin");
      } else {
        jsonString = FileCache.getString(
          GroupApplication.getGroupApplication(),
          Utils.getCurrentUserKey(GroupApplication.getGroupApplication(),
            "fc_guess_groups_loginned"));
      }
      if (jsonString != null) {
        JsonReader jsonReader = new JsonReader(new StringReader(jsonString));
        // Lenient mode lets Gson accept cached JSON that is not strictly well-formed.
        jsonReader.setLenient(true);
        ret = GroupApplication.getApi().getGson().fromJson(jsonReader,
          Groups.class);
      }
    }
    // A missing cache entry gives an empty list, never null.
    return ret != null ? ret.groups : new ArrayList<Group>(0);
  }

  @Override
  public List<Group> getRefreshData(int start, int count)
      throws ApiError, IOException {
    Groups ret = null;
    // Types 4 and 12 load by tag. Only the fixed q value's first page (start 0) is cached under
    // the per-user key, with 2 * 60 * 60 = 7200 as the last argument.
    if (type == 4 || type == 12) {
      ret = gApi.getGroupsByTag(q, start, count);
      if (q.equals("豆瓣猜") && start == 0) {
        FileCache.set(
          GroupApplication.getGroupApplication(),
          Utils.getCurrentUserKey(GroupApplication.getGroupApplication(),
            "fc_guess_groups_loginned"), ret.jsonString(), 2 * 60 * 60);
      }
    } else if (type == 22) {
      // Type 22 caches every first page under the shared logged-out key, whatever q is.
      ret = gApi.getGroupsByTag(q, start, count);
      if (start == 0) {
        FileCache.set(GroupApplication.getGroupApplication(),
          "fc_guess_groups_unlogin", ret.jsonString(), 2 * 60 * 60);
      }
    } else if (type == 9) {
      // Search results are never cached.
      ret = gApi.searchGroups(q, start, count);
    }

    // Any type not handled above returns an empty list.
    return ret != null ? ret.groups : new ArrayList<Group>(0);
  }

  @Override
  public HelperViews getHelperViews() {
    HelperViews views = new HelperViews();
    // Supplies only the empty view.
    views.listEmptyView = getListEmptyView();
    return views;
  }
}
