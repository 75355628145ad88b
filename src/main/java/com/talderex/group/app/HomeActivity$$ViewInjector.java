/*
 * Binds HomeActivity's three injected fields to the views with matching ids found in source.
 * findRequiredView fails when an id is absent, and the quoted field name appears in its message.
 */
package com.talderex.group.app;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;

import com.astuetz.PagerSlidingTabStrip;
import com.talderex.group.R;

public class HomeActivity$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, HomeActivity target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.pivot, "field 'mPivot'");
        target.mPivot = view;
        view = finder.findRequiredView(source, R.id.viewpager, "field 'mViewPager'");
        target.mViewPager = (ViewPager) view;
        view = finder.findRequiredView(source, R.id.viewpager_indicator, "field 'mTabIndicator'");
        target.mTabIndicator = (PagerSlidingTabStrip) view;
    }

    /**
     * Clears the same three fields so the activity stops referencing its views.
     */
    public static void reset(HomeActivity target) {
        target.mPivot = null;
        target.mViewPager = null;
        target.mTabIndicator = null;
    }
}
