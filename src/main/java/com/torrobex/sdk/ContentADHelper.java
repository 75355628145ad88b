/*
 * Supplies content ad views for ViewPager pages and caches each view in a SparseArray keyed by
 * page position, so repeat requests for a page return the same view. A new view is built only when
 * the request manager already has a profile ready; otherwise nothing is cached and a later call
 * tries again. As the page change listener, it records the selected page, starts playback there
 * and stops the previously selected page. stop also asks the request manager to preload ads for
 * the stream. Every method that touches holders is synchronized.
 */
package com.torrobex.sdk;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;

import com.torrobex.sdk.core.AdManager;
import com.torrobex.sdk.core.AdRequestManager;
import com.torrobex.sdk.view.ad.ContentAdView;
import com.torrobex.sdk.model.ADProfile;

public class ContentADHelper implements ViewPager.OnPageChangeListener {
    private Activity activity = null;
    /**
     * Keyed by page position; used both to keep requestAD to one view per position and to find the
     * view to start or stop.
     */
    private SparseArray<ADHolder> holders = null;
    private String placement = null;
    private String helperKey = null;
    /**
     * Set to 1 in the constructor and never changed, so every profile lookup and preload uses
     * position 1.
     */
    private int streamPosition = 0;
    /**
     * -1 means no page has been selected yet; onPageSelected skips the stop step in that case, and
     * start and stop find no holder there.
     */
    private int selectedPosition = -1;
    private AdRequestManager requestManager = null;

    public ContentADHelper(Activity activity, String placement) {
        this.activity = activity;
        this.placement = placement;
        this.holders = new SparseArray<ADHolder>();
        this.streamPosition = 1;
        this.requestManager = AdManager.getInstance((Context) activity).getRequestManager();
        // Placement plus construction time in milliseconds, shared by every view this helper
        // creates.
        this.helperKey = this.placement + "_" + String.valueOf(System.currentTimeMillis());
    }

    /**
     * Destroys each holder's view but keeps the entries, so a later requestAD for those positions
     * returns null instead of building a new view.
     */
    public synchronized void destroy() {
        for(int i=0;i<holders.size();i++) {
            int key = holders.keyAt(i);
            if(holders.get(key) != null){
                holders.get(key).destroy();
            }
        }
    }

    public void setActive() {
        AdManager.getInstance((Context) activity).setPlacementActive(placement);
    }

    private void requestStream() {
        requestManager.preloadAds(placement, streamPosition);
    }

    public synchronized View requestAD(int position) {
        // Defaults to index -1 with prefetch on.
        return requestAD(position, -1, true);
    }

    public synchronized View requestAD(int position, boolean prefetch) {
        return requestAD(position, -1, prefetch);
    }

    /**
     * A cached position always wins; index and prefetch matter only when the view is first built.
     */
    public synchronized View requestAD(int position, int index, boolean prefetch) {
        ContentAdView adView = null;
        ADHolder holder = holders.get(position);
        if(holder != null){
            adView = holder.mView;
        }
        else{
            try {
                if (!AdManager.getInstance((Context) activity).isPlacementDisabled(this.placement)) {
                    // The key index passed is always 1.
                    String adKey = AdManager.getInstance((Context) activity).createAdKey(this.placement,1);
                    // A null profile means nothing is ready; nothing is cached, so the next call
                    // for this position tries again.
                    ADProfile adProfile = requestManager.getAdProfile(placement, placement, streamPosition, null);
                    if(adProfile != null){
                        ContentAdView contentView = new ContentAdView(activity);
                        StreamHelper.TransientProperties transientProps = new StreamHelper.TransientProperties(
                                placement, helperKey, adKey, position, streamPosition);
                        contentView.setup(placement, helperKey, adProfile, transientProps, index, prefetch);
                        holders.put(position, new ADHolder(contentView, transientProps, position));
                        adView = contentView;
                    }
                }
            } catch(Exception err) {

            }
        }
        return adView;
    }

    public void start() {
        startAd(selectedPosition);
    }

    /**
     * Stops the selected ad, then asks the request manager to preload ads for the placement at
     * streamPosition.
     */
    public void stop() {
        stopAd(selectedPosition);
        requestStream();
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {}

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {}

    /**
     * Example: moving from page 3 to page 5 pauses the ad at 3, if any, and starts the ad at 5, if
     * one is cached; pages without ads are no-ops.
     */
    @Override
    public void onPageSelected(int position) {
        if(selectedPosition != -1) {
            stopAd(selectedPosition);
        }
        selectedPosition = position;
        startAd(position);
    }

    private synchronized void startAd(int position) {
        ADHolder holder = holders.get(position);
        if(holder != null && holder.mView != null){
            // mIsStart keeps start and stop from being applied twice to the same view.
            if(!holder.mIsStart){
                holder.mView.resume();
                holder.mView.startPlayback();
                holder.mIsStart = true;
            }
        }
    }

    private synchronized void stopAd(int position) {
        ADHolder holder = holders.get(position);
        if(holder != null && holder.mView != null){
            if(holder.mIsStart){
                holder.mView.pause();
                holder.mView.stopPlayback();
                holder.mIsStart = false;
            }
        }
    }

    class ADHolder {
        public ContentAdView mView;
        public boolean mIsStart;
        public boolean mReady;
        public int mPosition;
        public StreamHelper.TransientProperties mProps = null;

        public ADHolder(ContentAdView view, StreamHelper.TransientProperties props, int position) {
            this.mView = view;
            this.mProps = props;
            this.mPosition = position;
            this.mReady = false;
        }

        public void destroy() {
            if (mView != null) {
                mView.destroy();
                mView = null;
            }
        }
    }
}
