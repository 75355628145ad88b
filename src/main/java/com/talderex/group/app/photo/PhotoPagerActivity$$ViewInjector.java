/*
 * Binds the view with id R.id.viewpager from the given source to the target activity's mViewPager
 * field as a ViewPagerExtend, and reset sets that field back to null.
 */
package com.talderex.group.app.photo;

import android.view.View;

import butterknife.ButterKnife;

import com.talderex.group.R;
import com.talderex.group.view.ViewPagerExtend;

public class PhotoPagerActivity$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final com.talderex.group.app.photo.PhotoPagerActivity target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.viewpager, "field 'mViewPager'");
        target.mViewPager = (ViewPagerExtend) view;
    }

    public static void reset(com.talderex.group.app.photo.PhotoPagerActivity target) {
        target.mViewPager = null;
    }
}
