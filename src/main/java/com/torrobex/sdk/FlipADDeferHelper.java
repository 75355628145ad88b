/*
 * Inserts deferred ads into a ViewPager flip stream. getAD runs per page and can start one
 * deferred request at a page that is at or past minPosition, lies on the adInterval grid, is at
 * least adInterval past the last ad, and has no request in flight. The loaded profile returns
 * through onADLoaded and is posted to the handler, or held until an AppADListener is set.
 * insertLoadedAd then asks the app where to insert it, builds a FlipAdView and caches it by the
 * returned position. When scrolling settles, the ad on the selected page becomes currentView and
 * plays unless paused.
 */
package com.torrobex.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;

import com.torrobex.sdk.core.AdManager;
import com.torrobex.sdk.core.AdRequestManager;
import com.torrobex.sdk.listener.AdLoadListener;
import com.torrobex.sdk.view.ad.FlipAdView;
import com.torrobex.sdk.model.ADProfile;

public class FlipADDeferHelper implements ViewPager.OnPageChangeListener, AdLoadListener {
    private int adInterval = 3;
    private int minPosition = 1;

    private Activity activity = null;
    private FlipAdView currentView = null;
    private SparseArray<ADHolder> holders = null;
    private String placement = null;
    private String requestId = null;
    private int requestCount = 0;
    private AdRequestManager requestManager = null;
    private int currentPosition = -1;
    private ADProfile pendingProfile = null;
    private int selectedPosition = -1;
    private int lastLoadedPosition = -1;
    private int offScreenPageLimit = 2;
    private Handler handler = null;
    /**
     * Set when a request starts; blocks new requests until the result is inserted or the request
     * fails.
     */
    private boolean loading = false;
    private boolean paused = false;
    private AppADListener appAdListener = null;
    private String helperKey = null;

    class ADHolder {
        public FlipAdView mView;
        public boolean mReady;
        public int mPosition;

        public ADHolder(FlipAdView view, int position) {
            this.mView = view;
            this.mPosition = position;
        }
    }

    public FlipADDeferHelper(Activity activity, String placement) {
        this.activity = activity;
        this.handler = new Handler();
        this.placement = placement;
        this.currentView = null;
        this.holders = new SparseArray<ADHolder>();
        this.requestCount = 1;
        this.requestManager = AdManager.getInstance((Context) activity).getRequestManager();
        this.helperKey = this.placement + "_" + String.valueOf(System.currentTimeMillis());
        this.pendingProfile = null;
        // Starts at 1 - 3 - 1 = -3, so pages from 0 up pass the interval check in getAD before any
        // ad has loaded.
        this.lastLoadedPosition = minPosition - adInterval - 1;
    }

    /**
     * A null handler makes later load results be dropped, and a null activity stops getAD from
     * requesting or returning views.
     */
    public void destroy() {
        this.activity = null;
        this.handler = null;
        this.appAdListener = null;
    }

    /**
     * Feeds insertLoadedAd's position; a larger limit places new ads further past the selected
     * page.
     */
    public void setOffScreenPageLimit(int limit) {
        this.offScreenPageLimit = limit;
    }

    public void setAppADListener(AppADListener listener) {
        this.appAdListener = listener;
        // A profile that arrived before any listener existed is inserted now.
        if (this.pendingProfile != null) {
            insertLoadedAd(this.pendingProfile);
            this.pendingProfile = null;
        }
    }

    private synchronized void insertLoadedAd(final ADProfile profile) {
        // place the ad past the off-screen pages and at least one interval after the last ad
        if (appAdListener == null || activity == null) {
            loading = false;
            return;
        }
        // Example: selected page 4, limit 2, last ad at 1 gives max(7, 4) + 1 = 8; at start,
        // selected -1 and last -3 give max(2, 0) + 1 = 3.
        int shouldInsertPosition = Math.max(selectedPosition + offScreenPageLimit + 1,
                lastLoadedPosition + adInterval) + 1;
        // The app returns the position it actually used, or -1 to decline; requestCount advances
        // in both cases.
        final int insertedPosition = appAdListener.onADLoaded(shouldInsertPosition);
        if (insertedPosition != -1) {
            this.lastLoadedPosition = insertedPosition;
            final FlipAdView flipAd = new FlipAdView(activity, requestId);
            flipAd.setup(profile, requestCount, placement);
            holders.put(lastLoadedPosition, new ADHolder(flipAd, lastLoadedPosition));
            // Playback starts at once only if the user is already on the inserted page and the
            // helper is not paused.
            if (currentPosition == insertedPosition && paused == false) {
                flipAd.resume();
                flipAd.startPlayback();
            }
        }
        loading = false;
        requestCount++;
    }

    public void setActive() {
        AdManager.getInstance((Context) activity).setPlacementActive(placement);
    }

    private void requestAd() {
        // The result comes back through this object's onADLoaded or onFailed; requestCount numbers
        // the request.
        requestManager.requestDeferredAd(helperKey, placement, requestCount, this, null, 5000, null);
    }

    public void onStart() {
        paused = false;
        // Resumes only when the current page holds an ad.
        if (isFlipAd(currentPosition) && this.currentView != null) {
            this.currentView.resume();
            this.currentView.startPlayback();
        }
    }

    public void onStop() {
        paused = true;
        if(this.currentView != null){
            this.currentView.pause();
            this.currentView.stopPlayback();
        }
    }

    public boolean isFlipAd(int position) {
        return (holders.get(position) != null);
    }

    /**
     * Returns the cached view for the page, or null when no ad exists yet; the ad for a request
     * started here arrives later through insertLoadedAd.
     */
    public synchronized FlipAdView getAD(int position) {
        FlipAdView flipAd = null;
        if (position >= minPosition && activity != null) {
            ADHolder holder = holders.get(position);
            if (holder == null) {
                // Example with minPosition 1, interval 3 and last ad at -3: page 4 gives (4 - 1) %
                // 3 = 0 and requests, while page 5 gives 1 and returns null.
                if (loading == false && position >= lastLoadedPosition + adInterval) {
                    if (((position - minPosition) % adInterval) != 0) {
                        return null;
                    }
                    if (!AdManager.getInstance((Context) activity).isPlacementDisabled(this.placement)) {
                        // requestId is kept for the FlipAdView built when this request's profile
                        // is inserted.
                        this.requestId = AdManager.getInstance((Context) activity).createAdKey(this.placement,
                                requestCount);
                        loading = true;
                        requestAd();
                    }
                }
            } else {
                flipAd = holder.mView;
                // Making the view currentView here lets onStop pause the page the user is already
                // on.
                if (currentPosition == position) {
                    currentView = flipAd;
                }
                if (currentPosition == position && paused == false) {
                    flipAd.resume();
                    flipAd.startPlayback();
                }
            }
        }
        return flipAd;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Playback switches only when the pager goes idle; onPageSelected only records the target
        // page.
        if (state == android.support.v4.view.ViewPager.SCROLL_STATE_IDLE) {
            synchronized (this) {
                if (selectedPosition != currentPosition) {
                    if (currentView != null) {
                        currentView.pause();
                        currentView.stopPlayback();
                        currentView = null;
                    }
                    ADHolder holder = holders.get(selectedPosition);
                    if (holder != null) {
                        currentView = holder.mView;
                        if (paused == false) {
                            holder.mView.resume();
                            holder.mView.startPlayback();
                        }
                    }
                    // currentPosition moves even when the new page has no ad, in which case
                    // currentView stays null.
                    currentPosition = selectedPosition;
                }
            }
        }
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {}

    @Override
    public void onPageSelected(int position) {
        this.selectedPosition = position;
    }

    @Override
    public void onADLoaded(String placement, final ADProfile adProfile,
            RequestInfo requestInfo) {
        // handler is null after destroy, so the result is discarded; otherwise posting runs
        // insertLoadedAd on the looper of the thread that built this helper.
        if (handler == null) {
            loading = false;
        } else {
            if (appAdListener == null) {
                // The profile is held until setAppADListener inserts it; a second result arriving
                // before then overwrites it.
                pendingProfile = adProfile;
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        insertLoadedAd(adProfile);
                    }
                });
            }
        }
    }

    @Override
    public void onFailed(ADProfile adProfile, int errCode) {
        loading = false;
    }

    /**
     * Given the suggested position, the app returns the position it used, or -1 to skip the ad.
     */
    public interface AppADListener {
        public int onADLoaded(int shouldInsertPosition);
    }
}
