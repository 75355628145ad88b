/*
 * Base list adapter that hands ad placement in a scrolling list to a StreamHelper. Subclasses
 * choose which helper to build in getStreamHelper and supply the getAD overloads. Scroll events
 * and lifecycle calls are forwarded to the helper. Most delegating methods go through
 * getStreamHelper, so the helper is created lazily on first use. onRecreate and clearAddedAd read
 * the field directly and act only when a helper already exists.
 */
package com.torrobex.sdk;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class CrystalExpressStreamAdapter extends BaseAdapter
        implements AbsListView.OnScrollListener, StreamHelper.ADListener {

    protected Context context = null;
    protected String placement = null;
    /**
     * Null until a subclass's getStreamHelper builds it, and null again after release.
     */
    protected StreamHelper streamHelper = null;

    public CrystalExpressStreamAdapter(Context context, String placement) {
        this.context = context;
        this.placement = placement;
    }

    public void preroll() {
        ;
    }

    public void setActive() {
        getStreamHelper().setActive();
    }

    public void onPause() {
        getStreamHelper().onPause();
    }

    public void onResume() {
        getStreamHelper().onResume();
    }

    /**
     * Uses the field directly, so it does nothing when no helper exists yet. Any later
     * getStreamHelper() call will build a new one.
     */
    public void release() {
        if (streamHelper != null) {
            streamHelper.release();
        }
        streamHelper = null;
    }

    public void reset() {
        getStreamHelper().reset();
    }

    public boolean isAd(int position) {
        return getStreamHelper().isAd(position);
    }

    public boolean isAd(View adView) {
        return getStreamHelper().isAd(adView);
    }

    public List<Integer> getAddedPosition() {
        return getStreamHelper().getAddedPosition();
    }

    public void onRecreate() {
        if (streamHelper != null) {
            streamHelper.onRecreate();
        }
    }

    public void clearAddedAd() {
        if (streamHelper != null) {
            streamHelper.clearAddedAd();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Ad rows take their view type from the helper; other rows fall back to BaseAdapter's
        // value.
        return isAd(position) ? getStreamHelper().getItemViewType(position) : super
                .getItemViewType(position);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // The list must have this adapter set as its scroll listener for the helper to receive
        // scroll positions.
        getStreamHelper().onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        getStreamHelper().onScrollStateChanged(view, scrollState);
    }

    public abstract StreamHelper getStreamHelper();

    /**
     * The six overloads pair originalPosition with an optional delta, preload flag or
     * timeToFindAD; both subclasses pass each one straight to the StreamHelper overload of the
     * same shape.
     */
    public abstract View getAD(int originalPosition);

    public abstract View getAD(int originalPosition, long timeToFindAD);

    public abstract View getAD(int originalPosition, int delta);

    public abstract View getAD(int originalPosition, int delta, long timeToFindAD);

    public abstract View getAD(int originalPosition, boolean preload);

    public abstract View getAD(int originalPosition, boolean preload, long timeToFindAD);
}
