package com.talderex.ui.abs;

import android.graphics.drawable.Drawable;

import com.actionbarsherlock.view.MenuItem;

/**
 * An extra entry of an AdvancedShareActionProvider's menu that is not an installed activity: its
 * title, icon and what a click on it does.
 */
public class ShareTarget {

    public final CharSequence title;
    public final Drawable icon;
    public final MenuItem.OnMenuItemClickListener listener;

    public ShareTarget(CharSequence title, Drawable icon,
            MenuItem.OnMenuItemClickListener listener) {
        this.title = title;
        this.icon = icon;
        this.listener = listener;
    }
}
