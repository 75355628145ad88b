/*
 * Base adapter with no row layout resource, so rows come from a subclass's getView; addAll calls
 * the framework method from API 11 and falls back to a loop of single adds below it.
 */
package com.talderex.ui.adapter;

import android.content.Context;
import android.os.Build;
import android.widget.ArrayAdapter;

import java.util.Collection;
import java.util.List;

/**
 * ArrayAdapter whose subclasses build their own rows, with addAll also on APIs before 11.
 */
public class ArrayAdapterCompat<T> extends ArrayAdapter<T> {

    public ArrayAdapterCompat(Context context) {
        super(context, 0);
    }

    public ArrayAdapterCompat(Context context, List<T> objects) {
        super(context, 0, objects);
    }

    public ArrayAdapterCompat(Context context, T[] objects) {
        super(context, 0, objects);
    }

    @Override
    public void addAll(Collection<? extends T> collection) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            super.addAll(collection);
        } else {
            // Without this each add would notify observers; the notifyDataSetChanged below sends a
            // single notice for the whole batch.
            setNotifyOnChange(false);
            for (T item : collection) {
                add(item);
            }
            notifyDataSetChanged();
        }
    }
}
