/*
 * Binds the thirteen view fields of a ProfilePopupView to views looked up by id in a source, and
 * attaches click listeners to eight of them that forward each tap to a handler method on the view.
 * inject must run before the target reads any of those fields. reset drops all thirteen references
 * from the target.
 */
package com.talderex.group.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.talderex.group.R;

public class ProfilePopupView$$ViewInjector {
  /**
   * Each lookup goes through finder.findRequiredView, which fails with the quoted description when
   * the id is absent from source. A layout missing one of these ids therefore stops injection at
   * that id, and fields assigned before it stay set. The target's fields and handlers are
   * package-private and reachable here because this class shares the target's package.
   */
  public static void inject(ButterKnife.Finder finder, final com.talderex.group.view.ProfilePopupView target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.iv_user_avatar, "field 'mAvatar' and method 'profile'");
    target.mAvatar = (ImageView) view;
    // The listener captures the final target and calls profile on every tap; whether anything then
    // happens is decided inside that method.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(View p0) {
          target.profile();
        }
      });
    // Views with no click handler are cast and assigned in one step, without going through the
    // shared view variable.
    target.mUserName = (TextView) finder.findRequiredView(source, R.id.tv_user_name, "field 'mUserName'");
    view = finder.findRequiredView(source, R.id.tv_user_location, "field 'mUserLocation'");
    target.mUserLocation = (TextView) view;
    // mPost is declared as a plain View, so no cast is needed here; the same holds for mReply and
    // mLike.
    view = finder.findRequiredView(source, R.id.layout_post, "field 'mPost' and method 'startMyPostTopic'");
    target.mPost = view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(View p0) {
          target.startMyPostTopic();
        }
      });
    target.mPostCount = (TextView) finder.findRequiredView(source, R.id.tv_post_count, "field 'mPostCount'");
    view = finder.findRequiredView(source, R.id.layout_reply, "field 'mReply' and method 'startMyReplyTopic'");
    target.mReply = view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(View p0) {
          target.startMyReplyTopic();
        }
      });
    target.mReplyCount = (TextView) finder.findRequiredView(source, R.id.tv_reply_count, "field 'mReplyCount'");
    view = finder.findRequiredView(source, R.id.layout_like, "field 'mLike' and method 'startMyLikeTopic'");
    target.mLike = view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(View p0) {
          target.startMyLikeTopic();
        }
      });
    target.mLikeCount = (TextView) finder.findRequiredView(source, R.id.tv_like_count, "field 'mLikeCount'");
    view = finder.findRequiredView(source, R.id.tv_recent_open, "field 'mRecent' and method 'startOpenRecent'");
    target.mRecent = (TextView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(View p0) {
          target.startOpenRecent();
        }
      });
    view = finder.findRequiredView(source, R.id.tv_search, "field 'mSearch' and method 'search'");
    target.mSearch = (TextView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(View p0) {
          target.search();
        }
      });
    view = finder.findRequiredView(source, R.id.tv_setting, "field 'mSetting' and method 'setting'");
    target.mSetting = (TextView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(View p0) {
          target.setting();
        }
      });
    view = finder.findRequiredView(source, R.id.tv_app_recommend, "field 'mRecommend' and method 'recommend'");
    target.mRecommend = (TextView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(View p0) {
          target.recommend();
        }
      });
  }

  /**
   * Nulls every field set by inject. Listeners attached in inject stay on the views themselves;
   * only the target's references are dropped.
   */
  public static void reset(com.talderex.group.view.ProfilePopupView target) {
    target.mAvatar = null;
    target.mUserName = null;
    target.mUserLocation = null;
    target.mPost = null;
    target.mPostCount = null;
    target.mReply = null;
    target.mReplyCount = null;
    target.mLike = null;
    target.mLikeCount = null;
    target.mRecent = null;
    target.mSearch = null;
    target.mSetting = null;
    target.mRecommend = null;
  }
}
