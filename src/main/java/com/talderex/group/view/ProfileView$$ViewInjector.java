/*
 * Binds a ProfileView's widget fields to views found by resource id in a given source, and clears
 * them again. inject looks up each id in turn through the supplied ButterKnife.Finder, casts the
 * result to the field's declared widget type and stores it directly on the target, which is why
 * the fields it writes are not private. reset undoes the same twenty assignments. inject must run
 * after the layout holding these ids has been inflated into the source.
 */
package com.talderex.group.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.talderex.group.R;

public class ProfileView$$ViewInjector
{
  /**
   * Every lookup uses findRequiredView, so an id absent from the source fails with an error
   * carrying the quoted field description rather than leaving a field null. Lookups run in order,
   * so a failure partway leaves the earlier fields set and the later ones untouched. Each cast
   * must match the view class in the layout, or a ClassCastException is thrown.
   */
  public static void inject(ButterKnife.Finder finder, ProfileView target, Object source)
  {
    View view = finder.findRequiredView(source, R.id.profile_header, "field 'mHeader'");
    // The one local view is reused for every lookup, and only the cast decides the type. Here it
    // is ViewGroup, so any container class in the layout fits.
    target.mHeader = ((ViewGroup)view);

    view = finder.findRequiredView(source, R.id.profile_header_image, "field 'mHeaderImage'");
    target.mHeaderImage = ((ViewGroup)view);

    view = finder.findRequiredView(source, R.id.profile_header_icon, "field 'mHeaderIcon'");
    target.mHeaderIcon = ((ImageView)view);

    view = finder.findRequiredView(source, R.id.profile_header_title, "field 'mHeaderTitle'");
    target.mHeaderTitle = ((TextView)view);

    view = finder.findRequiredView(source, R.id.profile_header_text, "field 'mHeaderText'");
    target.mHeaderText = ((TextView)view);

    view = finder.findRequiredView(source, R.id.iv_profile_more, "field 'mHeaderMore'");
    target.mHeaderMore = ((ImageView)view);

    view = finder.findRequiredView(source, R.id.profile_photos, "field 'mPhotos'");
    target.mPhotos = ((ViewGroup)view);

    view = finder.findRequiredView(source, R.id.profile_photos_progress, "field 'mPhotosProgressBar'");
    target.mPhotosProgressBar = ((ProgressBar)view);

    view = finder.findRequiredView(source, R.id.profile_photos_bar, "field 'mPhotosBar'");
    target.mPhotosBar = ((ViewGroup)view);

    view = finder.findRequiredView(source, R.id.profile_photos_bar_title, "field 'mPhotosBarTitle'");
    target.mPhotosBarTitle = ((TextView)view);

    view = finder.findRequiredView(source, R.id.profile_photos_bar_text, "field 'mPhotosBarText'");
    target.mPhotosBarText = ((TextView)view);

    view = finder.findRequiredView(source, R.id.profile_photos_bar_action, "field 'mPhotosBarAction'");
    target.mPhotosBarAction = ((ViewGroup)view);

    view = finder.findRequiredView(source, R.id.profile_photos_container, "field 'mPhotosContainer'");
    target.mPhotosContainer = ((ViewGroup)view);

    view = finder.findRequiredView(source, R.id.profile_groups, "field 'mGroups'");
    target.mGroups = ((ViewGroup)view);

    view = finder.findRequiredView(source, R.id.profile_groups_progress, "field 'mGroupsProgressBar'");
    target.mGroupsProgressBar = ((ProgressBar)view);

    view = finder.findRequiredView(source, R.id.profile_groups_bar, "field 'mGroupsBar'");
    target.mGroupsBar = ((ViewGroup)view);

    view = finder.findRequiredView(source, R.id.profile_groups_bar_title, "field 'mGroupsBarTitle'");
    target.mGroupsBarTitle = ((TextView)view);

    view = finder.findRequiredView(source, R.id.profile_groups_bar_text, "field 'mGroupsBarText'");
    target.mGroupsBarText = ((TextView)view);

    view = finder.findRequiredView(source, R.id.profile_groups_bar_action, "field 'mGroupsBarAction'");
    target.mGroupsBarAction = ((ViewGroup)view);

    view = finder.findRequiredView(source, R.id.profile_groups_container, "field 'mGroupsContainer'");
    target.mGroupsContainer = ((ViewGroup)view);
  }

  /**
   * Nulls the same twenty fields that inject sets, so the target no longer holds the views. Until
   * inject runs again, any ProfileView method that touches them would throw a
   * NullPointerException.
   */
  public static void reset(ProfileView target)
  {
    target.mHeader = null;
    target.mHeaderImage = null;
    target.mHeaderIcon = null;
    target.mHeaderTitle = null;
    target.mHeaderText = null;
    target.mHeaderMore = null;
    target.mPhotos = null;
    target.mPhotosProgressBar = null;
    target.mPhotosBar = null;
    target.mPhotosBarTitle = null;
    target.mPhotosBarText = null;
    target.mPhotosBarAction = null;
    target.mPhotosContainer = null;
    target.mGroups = null;
    target.mGroupsProgressBar = null;
    target.mGroupsBar = null;
    target.mGroupsBarTitle = null;
    target.mGroupsBarText = null;
    target.mGroupsBarAction = null;
    target.mGroupsContainer = null;
  }
}
