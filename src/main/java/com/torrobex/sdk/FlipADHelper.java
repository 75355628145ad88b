/*
 * Links the pages of a ViewPager to an ad loader that holds at most one profile at a time.
 * requestAD builds a FlipADView for each page position and records which ad index each new
 * position took. Background loads store their result in pendingProfile. When the pager settles on
 * a different page, onPageScrollStateChanged restarts a view that is already bound, or consumes
 * the pending profile and binds it, so at most one view is active. onStart and onStop show or hide
 * that view and restart or cancel the refresh loop, and destroy clears the activity and handler
 * that the callbacks rely on.
 */
package com.torrobex.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.torrobex.sdk.core.ADLoader;
import com.torrobex.sdk.core.CoreManager;
import com.torrobex.sdk.core.util.ADProfileChecker;
import com.torrobex.sdk.ui.flip.FlipADView;
import com.torrobex.sdk.model.ADProfile;

public class FlipADHelper implements ViewPager.OnPageChangeListener {

    private Activity activity = null;
    private FlipADView activeView = null;

    private SparseArray<ADHolder> holders = null;
    private String adSpace = null;
    /**
     * Next ad index passed to getADKey. The constructor sets it to 1, and it grows by one for each
     * position that gets a key.
     */
    private int adIndex = 0;

    /**
     * Both positions start at -1, so they stay equal and nothing activates until onPageSelected
     * records a page.
     */
    private int currentPosition = -1;
    private int selectedPosition = -1;

    private ADLoader adLoader = null;

    private ADProfile pendingProfile = null;

    private Handler handler = null;
    /**
     * Positions that already got an ad key: revisiting such a position builds a view with empty
     * data and uses no new index.
     */
    private SparseBooleanArray requestedFlags = new SparseBooleanArray();
    /**
     * Ad index handed to each position, read back when a profile is bound to that page.
     */
    private SparseIntArray requestedIndexes = new SparseIntArray();

    /**
     * Posted through the handler to start another load after a failure, a consume, or onStart.
     */
    private Runnable refreshTask = new Runnable() {
        public void run() {
            loadAD();
        }
    };

    public FlipADHelper(final Activity activity, final String adSpace) {

        this.activity = activity;
        handler = new Handler();

        this.adSpace = adSpace;
        activeView = null;
        holders = new SparseArray<ADHolder>();
        adIndex = 1;
        adLoader = CoreManager.getInstance((Context) this.activity).getADLoader();
        pendingProfile = null;
    }

    public void destroy() {
        activity = null;
        if (handler != null) {
            handler.removeCallbacks(refreshTask);
        }
        handler = null;
    }

    public void setActive() {
        CoreManager.getInstance((Context) activity).setActivePlacement(adSpace);
        loadAD();
    }

    private void loadAD() {

        // A successful load only stores the profile; nothing shows it until consume runs when a
        // page settles. A failed load retries after 250 ms while the handler exists.
        adLoader.load(adSpace, adIndex, new ADLoader.Callback() {

            public void onReady(final ADProfile profile) {
                synchronized (FlipADHelper.this) {
                    pendingProfile = profile;
                }
            }

            public void onFailed() {
                // retry shortly unless the helper was destroyed
                if (handler != null) {
                    handler.postDelayed(refreshTask, 250);
                }
            }

        }, null, 5000);
    }

    private void prefetch() {
        adLoader.prefetch(adSpace, adIndex);
    }

    /**
     * Example: with adIndex 1, requestAD(3) takes the key for index 1, leaves adIndex at 2 and
     * records 3 -> 1. A second requestAD(3) builds a view with empty data. A skipped placement
     * returns null and marks nothing.
     */
    public synchronized FlipADView requestAD(final int position) {

        FlipADView view = null;

        try {
            String adData = "";

            if (adSpace != null && !requestedFlags.get(position, false)) {

                if (CoreManager.getInstance((Context) activity).shouldSkipPlacement(adSpace)) {
                    return view;
                }

                adData = CoreManager.getInstance((Context) activity).getADKey(adSpace, adIndex++);
                requestedFlags.put(position, true);
                requestedIndexes.put(position, adIndex - 1);
            }

            view = new FlipADView(activity, adData);

            holders.put(position, new ADHolder(view, position));
        } catch (Exception e) {

        }

        return view;
    }

    /**
     * Hands out the pending profile if it is still valid and schedules loading the next one.
     */
    public synchronized ADProfile consume() {

        ADProfile profile = null;

        if (pendingProfile != null) {

            // Whether the profile is valid or not, the slot is cleared and a reload is queued for
            // 500 ms later. An invalid profile yields null.
            if (!ADProfileChecker.isValid(pendingProfile, CoreManager.getInstance((Context) activity).getConfig())) {
                pendingProfile = null;
                handler.postDelayed(refreshTask, 500);
            } else {
                profile = pendingProfile;
                pendingProfile = null;
                handler.postDelayed(refreshTask, 500);
            }
        }
        return profile;
    }

    public void onStart() {
        if (activeView != null) {
            activeView.show();
            activeView.start();
        }
        // Reload only when nothing is waiting. Removing the task first keeps repeated starts from
        // queuing it twice.
        if (pendingProfile == null) {
            handler.removeCallbacks(refreshTask);
            handler.postDelayed(refreshTask, 250);
        }
    }

    public void onStop() {
        if (activeView != null) {
            activeView.hide();
            activeView.stop();
        }
        // Cancels pending reloads and asks the loader to prefetch the current index instead.
        handler.removeCallbacks(refreshTask);
        prefetch();
    }

    public void onPageScrollStateChanged(int state) {

        // Acts only once the pager is at rest, so pages passed mid-swipe never swap the active
        // view.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            synchronized (this) {
                if (selectedPosition != currentPosition) {
                    if (activeView != null) {
                        activeView.hide();
                        activeView.stop();
                        activeView = null;
                    }

                    ADHolder holder = holders.get(selectedPosition);
                    if (holder != null) {
                        if (holder.mReady) {
                            holder.mView.show();
                            holder.mView.start();
                            activeView = holder.mView;
                        } else if (!holder.mView.hasProfile()) {
                            ADProfile profile = consume();
                            if (profile != null) {
                                // requestAD recorded the index handed out for this position.
                                holder.mView.bind(profile, requestedIndexes.get(selectedPosition, adIndex - 1), adSpace);
                                holder.mView.show();
                                holder.mView.start();
                                activeView = holder.mView;
                                holder.mReady = true;
                            } else {
                                // With no profile to give, mReady stays false. The page is tried
                                // again only after the pager leaves it and comes back.
                                holder.mView.bind(null, 0, null);
                            }
                        }
                    }

                    currentPosition = selectedPosition;
                }
            }
        }
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    public void onPageSelected(int position) {
        // Only records the page; the view switch waits for the idle scroll state.
        selectedPosition = position;
    }

    /**
     * Per-position view record. mReady becomes true only after a consumed profile is bound, and
     * then later visits simply restart the view.
     */
    class ADHolder {

        public FlipADView mView;
        public int mPosition;
        public boolean mReady;

        public ADHolder(FlipADView view, int position) {
            mView = view;
            mPosition = position;
            mReady = false;
        }
    }
}
