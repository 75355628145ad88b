/*
 * Binds ChannelFragment's two view fields by looking up their ids in the given source.
 * findRequiredView fails with the field description when an id is missing, and reset clears both
 * fields again.
 */
package com.talderex.group.fragment;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;

import com.talderex.group.R;
import com.viewpagerindicator.TabPageIndicator;

public class ChannelFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.talderex.group.fragment.ChannelFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.channel_pager, "field 'mChannelViewPager'");
    target.mChannelViewPager = (ViewPager) view;
    view = finder.findRequiredView(source, R.id.channel_title_indicator, "field 'mChannelTitleIndicator'");
    target.mChannelTitleIndicator = (TabPageIndicator) view;
  }

  /**
   * Both fields are set back to null, so the fragment no longer holds its view references.
   */
  public static void reset(com.talderex.group.fragment.ChannelFragment target) {
    target.mChannelViewPager = null;
    target.mChannelTitleIndicator = null;
  }
}
