/*
 * Binds the two @InjectView fields of ImageViewerActivity. inject looks up container and root in
 * source through the finder, which requires both views to exist, and casts each to ViewGroup.
 * reset sets both fields back to null.
 */
package com.talderex.group.app.photo;

import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.talderex.group.R;

/** Generated class from Butter Knife. Do not modify! */
public class ImageViewerActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, ImageViewerActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.container, "field 'mContainer'");
    target.mContainer = (ViewGroup) view;
    view = finder.findRequiredView(source, R.id.root, "field 'mRoot'");
    target.mRoot = (ViewGroup) view;
  }

  public static void reset(ImageViewerActivity target) {
    target.mContainer = null;
    target.mRoot = null;
  }
}
