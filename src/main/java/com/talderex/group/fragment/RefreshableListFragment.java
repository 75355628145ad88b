/*
 * Adds to the refreshable base the adapter and list view that subclasses must supply. The
 * empty-view helper is optional and null unless overridden.
 */
package com.talderex.group.fragment;

import android.widget.ListView;

import com.talderex.group.view.EmptyViewHelper;
import com.talderex.ui.adapter.ArrayAdapterCompat;

public abstract class RefreshableListFragment<T> extends RefreshableFragment {

    protected abstract ArrayAdapterCompat<T> getAdapter();

    protected abstract ListView getListView();

    protected EmptyViewHelper getEmptyViewHelper() {
        return null;
    }

}
