/*
 * Binds the five injected fields of ImageChooserActivity (grid, footer, camera icon, preview and
 * send text) to the views with matching ids in source, casting each to its field's type.
 */
package com.talderex.group.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.talderex.group.R;

public class ImageChooserActivity$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, ImageChooserActivity target, Object source) {
        View view;
        // findRequiredView fails when an id is missing, and the quoted field name goes into its
        // message.
        view = finder.findRequiredView(source, R.id.gridview, "field 'mGridView'");
        target.mGridView = (GridView) view;
        view = finder.findRequiredView(source, R.id.footer, "field 'mFooter'");
        target.mFooter = (ViewGroup) view;
        view = finder.findRequiredView(source, R.id.camera, "field 'mCameraIcon'");
        target.mCameraIcon = (ImageView) view;
        view = finder.findRequiredView(source, R.id.preview, "field 'mPreview'");
        target.mPreview = (ImageView) view;
        view = finder.findRequiredView(source, R.id.text, "field 'mSendText'");
        target.mSendText = (TextView) view;
    }

    /**
     * Nulls all five fields so the activity no longer references its views.
     */
    public static void reset(ImageChooserActivity target) {
        target.mGridView = null;
        target.mFooter = null;
        target.mCameraIcon = null;
        target.mPreview = null;
        target.mSendText = null;
    }
}
