/*
 * Supplies only a list header showing the signed-in user: name, location line and avatar. It reads
 * them from the JSON stored under the "screen_user" key. Both data methods return null, and the
 * class extends the base with a raw type.
 */
package com.talderex.group.adapter.helper;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talderex.api.ApiError;
import com.talderex.group.GroupApplication;
import com.talderex.group.R;
import com.talderex.group.utils.Utils;
import com.talderex.model.group.Group;
import com.talderex.model.group.User;

import java.io.IOException;
import java.util.List;

import natalya.net.AsyncImageLoader;

public class AccountListHelper extends
    AbstractRefreshListViewHelper {

  public AccountListHelper(Activity ac) {
    super(ac);
  }

  @Override
  public HelperViews getHelperViews() {
    HelperViews views = new HelperViews();
    // Only a header is supplied; bottomBar is set to null explicitly, and the other views stay
    // null.
    views.listHeaderView = getListHeaderView();
    views.bottomBar = null;
    return views;
  }

  @Override
  public List getInitData(int first) throws ApiError,
      IOException {
    // Returns null rather than an empty list, as getRefreshData does too.
    return null;
  }

  @Override
  public List<Group> getRefreshData(int start, int count)
      throws ApiError, IOException {
    return null;
  }

  private View getListHeaderView() {
    View header = LayoutInflater.from(activity).inflate(R.layout.account_list_header,
      null);

    ImageView imgIcon = (ImageView) header.findViewById(R.id.userIcon);
    TextView tvUserName = (TextView) header.findViewById(R.id.userName);
    TextView tvUserAdd = (TextView) header.findViewById(R.id.userAdd);
    try {
      // Parses the stored user JSON. If parsing or any later step throws, the catch logs it and
      // the header is returned with whatever was set before the failure.
      User sessionUser = GroupApplication.getApi().getGson().fromJson(
        Utils.getString(activity, "screen_user"), User.class);

      // The user_add format string receives the location name as its argument.
      tvUserAdd.setText(activity.getString(R.string.user_add, sessionUser.locName));
      tvUserName.setText(sessionUser.name);

      String userId = sessionUser.alt;
      String name = sessionUser.name;

      // Loads the avatar asynchronously, with user_avatar as the placeholder resource.
      AsyncImageLoader.loadImage(activity, sessionUser.avatar, imgIcon,
        R.drawable.user_avatar, false);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return header;
  }
}
