/*
 * Drives one group's topic list plus its header. getInitData starts empty; getRefreshData fetches
 * a page of the group's topics, records the total and page count, and wraps each topic.
 * getHelperViews inflates the header and binds its views into the shared holder, and refreshHeader
 * fills them from the current group, so setGroup followed by refreshHeader updates the header. The
 * helper itself listens for header taps and forwards join and more taps to the OnHeaderOperation
 * set by the caller.
 */
package com.talderex.group.adapter.helper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talderex.api.ApiError;
import com.talderex.group.GroupApplication;
import com.talderex.group.R;
import com.talderex.group.app.TopicCommentActivity;
import com.talderex.group.model.WrappedTopic;
import com.talderex.group.utils.StatUtils;
import com.talderex.group.utils.TextSizeHelper;
import com.talderex.group.utils.UIUtils;
import com.talderex.group.utils.Utils;
import com.talderex.model.group.Group;
import com.talderex.model.group.Topics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GroupTopicsListViewHelper extends AbstractRefreshListViewHelper<WrappedTopic>
    implements View.OnClickListener {
  private Group group;

  /**
   * A single holder shared by the header builder, refreshHeader and onClick. Those two read its
   * views, so getHelperViews must run first.
   */
  ViewHolder holder = new ViewHolder();

  /**
   * Total topic count from the latest page load; totalPage is recomputed from it on each load.
   */
  private int total;

  private int totalPage;

  private Activity mActivity;

  private View headerView;

  private ListView listView;

  private DisplayImageOptions options;

  /**
   * Null means join and more taps do nothing beyond the login check.
   */
  private OnHeaderOperation mOnHeaderOperation;

  public void setOnHeaderOperation(OnHeaderOperation operation) {
    mOnHeaderOperation = operation;
  }

  private static class ViewHolder {
    Button groupJoin;

    /**
     * The label from the layout, kept so refreshHeader can restore it when joinType is not "R".
     */
    CharSequence defaultJoinText;

    ImageView groupIcon;

    TextView groupName;

    TextView groupOwner;

    TextView groupMember;

    TextView groupDesc;

    ImageView groupMore;

    ImageView arrow;

    View groupOwnerContainer;

    View groupMemberContainer;

    View groupDescContainer;

    View groupStatus;

    View groupIntro;
  }

  private int getTotalPage() {
    // 20 topics per page, rounded up: 45 gives 2 + 1 = 3 pages, 40 gives 2, and 0 gives 0.
    return total % 20 == 0 ? total / 20 : total / 20 + 1;
  }

  public GroupTopicsListViewHelper(Activity ac, Group group) {
    super(ac);
    mActivity = ac;
    this.group = group;

    options = new DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
        .showImageForEmptyUri(R.drawable.group_avatar)
        .showStubImage(R.drawable.group_avatar)
        .delayBeforeLoading(0)
        .resetViewBeforeLoading(true)
        .build();
  }

  public void setGroup(Group group) {
    this.group = group;
  }

  @Override
  public List<WrappedTopic> getInitData(int first)
      throws IOException {

    return new ArrayList<WrappedTopic>();
  }

  @Override
  public List<WrappedTopic> getRefreshData(int start, int count)
      throws ApiError, IOException {

    // Uses group.id, so a group must be set before any paged load.
    Topics topics = gApi.getGroupTopics(group.id, start, count);
    total = topics.total;
    totalPage = getTotalPage();
    List<WrappedTopic> l = new ArrayList<WrappedTopic>();
    for (int i = 0; i < topics.topics.size(); i++) {
      l.add(new WrappedTopic(topics.topics.get(i)));
    }
    return l;
  }

  @Override
  public void onItemClickHandler(AdapterView<?> listView, View view,
      int position, long id, WrappedTopic object) {
    // The tapped topic's raw topic, not the wrapper, goes in the extra.
    Intent intent = new Intent(activity, TopicCommentActivity.class);
    intent.putExtra("topic_item", object.topic);
    Utils.startActivityAnmiFromLeft(activity, intent);
  }

  public void setListView(ListView listView) {
    this.listView = listView;
  }

  @Override
  public HelperViews getHelperViews() {
    HelperViews views = new HelperViews();
    views.listHeaderView = getListHeaderView();
    views.listEmptyView = getListEmptyView();
    // The empty view starts hidden and is left for the list screen to show.
    views.listEmptyView.setVisibility(View.GONE);
    views.bottomBar = null;

    return views;
  }

  private View getListHeaderView() {
    View header = LayoutInflater.from(activity).inflate(R.layout.group_header,
      null);

    // Each call inflates a new header and repoints the holder, so later refreshHeader calls update
    // only the latest header.
    headerView = header;
    holder.groupJoin = (Button) header.findViewById(R.id.btn_join_group);
    // Read before refreshHeader may replace the text.
    holder.defaultJoinText = holder.groupJoin.getText();
    holder.groupIcon = (ImageView) header.findViewById(R.id.group_icon);
    holder.groupName = (TextView) header.findViewById(R.id.group_name);
    holder.groupOwner = (TextView) header.findViewById(R.id.tv_group_owner);
    holder.groupMember = (TextView) header.findViewById(R.id.tv_group_member);
    holder.groupDesc = (TextView) header.findViewById(R.id.tv_group_desc);
    holder.groupMore = (ImageView) header.findViewById(R.id.iv_group_more);
    holder.groupOwnerContainer = header.findViewById(R.id.rl_group_owner);
    holder.groupMemberContainer = header.findViewById(R.id.rl_group_member);
    holder.groupDescContainer = header.findViewById(R.id.rl_group_desc);
    holder.groupIntro = header.findViewById(R.id.ll_group_intro);
    holder.groupStatus = header.findViewById(R.id.rl_group_status);
    holder.arrow = (ImageView) header.findViewById(R.id.iv_arrow);
    setTextSize(holder);

    refreshHeader();
    return header;
  }

  @Override
  public void onClick(View v) {
    // With no group set, every header tap is ignored.
    if (group != null) {
      switch (v.getId()) {
      case R.id.rl_group_owner:
        UIUtils.showProfile(activity, group.owner);
        break;
      case R.id.btn_join_group:
        // Joining needs a signed-in account; otherwise a toast asks the user to log in and the
        // callback is skipped.
        if (!GroupApplication.getGroupApplication().
            getAccountController().isLogin()) {
          Utils.showToast(activity, R.string.plz_login_first);
        } else {
          if (mOnHeaderOperation != null) {
            mOnHeaderOperation.onJoined();
          }
        }
        break;

      case R.id.iv_arrow:
        // Members also get a statistics event; the intro toggle below runs for everyone.
        if (Utils.isGroupMember(group)) {
          StatUtils.openDashbroadOnJoinedGroup(mActivity);
        }

        // Toggles the intro, with the arrow pointing up while it is shown and down while it is
        // hidden.
        if (holder.groupIntro.getVisibility() == View.GONE) {
          holder.groupIntro.setVisibility(View.VISIBLE);
          holder.arrow.setImageResource(R.drawable.im_arrow_up);
        } else {
          holder.groupIntro.setVisibility(View.GONE);
          holder.arrow.setImageResource(R.drawable.im_arrow_down);
        }
        break;
      case R.id.iv_group_more:
        if (mOnHeaderOperation != null) {
          mOnHeaderOperation.onClickMore();
        }
        break;
      case R.id.rl_group_member:
        UIUtils.startGroupMemberActivity(activity, group);
        break;
      case R.id.rl_group_desc:
        UIUtils.startGroupDescActivity(activity, group);
        break;
      default:
        break;
      }
    }
  }

  public void refreshHeader() {
    // Admins and members see the status row with the intro collapsed (arrow down). Others see the
    // join button with the intro expanded (arrow up). This matches the states the arrow toggle
    // flips between.
    if (Utils.isGroupAdmin(group) || Utils.isGroupMember(group)) {
      holder.groupJoin.setVisibility(View.GONE);
      holder.groupIntro.setVisibility(View.GONE);
      holder.groupStatus.setVisibility(View.VISIBLE);
      holder.arrow.setImageResource(R.drawable.im_arrow_down);
    } else {
      holder.groupJoin.setVisibility(View.VISIBLE);
      holder.groupIntro.setVisibility(View.VISIBLE);
      holder.groupStatus.setVisibility(View.GONE);
      holder.arrow.setImageResource(R.drawable.im_arrow_up);
    }
    // A joinType of "R" swaps the button label for join_review; any other value restores the
    // layout's label.
    if ("R".equals(group.joinType)) {
      holder.groupJoin.setText(R.string.join_review);
    } else {
      holder.groupJoin.setText(holder.defaultJoinText);
    }
    holder.groupName.setText(group.name);
    // group.owner must be non-null here.
    holder.groupOwner.setText(group.owner.name);
    holder.groupMember.setText(String.valueOf(group.memberCount));
    // An empty or null description shows no_desc.
    if (TextUtils.isEmpty(group.desc)) {
      holder.groupDesc.setText(R.string.no_desc);
    } else {
      holder.groupDesc.setText(group.desc);
    }

    // Same data-saving rule as the group grid: stored value 0 and no Wi-Fi show the default avatar
    // without fetching.
    if (Utils.getInt(GroupApplication.getGroupApplication(), "refresh_less_flow", 1) == 0
        && !Utils.isWifiAvailable(GroupApplication.getGroupApplication())) {
      holder.groupIcon.setImageResource(R.drawable.group_avatar);
    } else {
      ImageLoader.getInstance().displayImage(group.largeAvatar == null ?
          group.avatar : group.largeAvatar, holder.groupIcon, options);
    }

    // Listeners are reattached on every refresh. Each one is this helper, so repeating is
    // harmless.
    holder.groupDescContainer.setOnClickListener(this);
    holder.groupOwnerContainer.setOnClickListener(this);
    holder.groupMemberContainer.setOnClickListener(this);
    holder.groupJoin.setOnClickListener(this);
    holder.groupMore.setOnClickListener(this);
    holder.arrow.setOnClickListener(this);
  }

  /**
   * Only the group name takes the configured big title size.
   */
  private void setTextSize(ViewHolder holder) {
    float bigTitleSize = TextSizeHelper.getBigTitleSize(activity);
    holder.groupName.setTextSize(bigTitleSize);
  }

  /**
   * Callbacks for header taps that the helper does not handle itself.
   */
  public interface OnHeaderOperation {
    public void onJoined();

    public void onClickMore();
  }
}
