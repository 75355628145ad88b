/*
 * Binds the fragment's two view fields from its inflated layout through ButterKnife, failing if
 * either view id is absent.
 */
package com.talderex.group.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.talderex.group.R;

public class ProfileFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final ProfileFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.content, "field 'mContentView'");
    target.mContentView = (ViewGroup) view;
    view = finder.findRequiredView(source, R.id.list, "field 'mListView'");
    target.mListView = (ListView) view;
  }

  /**
   * Clears both bindings so the fragment holds no views after its view is torn down.
   */
  public static void reset(ProfileFragment target) {
    target.mContentView = null;
    target.mListView = null;
  }
}
