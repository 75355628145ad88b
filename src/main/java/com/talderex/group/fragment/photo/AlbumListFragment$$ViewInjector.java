/*
 * Binds the fragment's list field to the view with id list, found through the given finder as a
 * required view, and sets that field back to null in reset.
 */
package com.talderex.group.fragment.photo;

import android.view.View;

import butterknife.ButterKnife;

import com.talderex.group.R;
import com.talderex.ui.view.endless.EndlessListView;

public class AlbumListFragment$$ViewInjector {

  public static void inject(ButterKnife.Finder finder, AlbumListFragment target, Object source) {

    View view;
    view = finder.findRequiredView(source, R.id.list, "field 'mListView'");
    target.mListView = (EndlessListView) view;
  }

  public static void reset(AlbumListFragment target) {

    target.mListView = null;
  }
}
