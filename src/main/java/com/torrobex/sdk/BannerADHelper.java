/*
 * Produces one banner per requestAD call for a placement. It first checks a connectivity flag
 * captured at construction and whether the placement is disabled. It then creates a BannerAD with
 * a fresh ad key and asks AdRequestManager for one ad. The still-empty banner is returned at once.
 * When the profile arrives, it is applied on the UI thread and the banner is remembered so destory
 * can release it.
 */
package com.torrobex.sdk;

import android.app.Activity;
import android.content.Context;

import com.torrobex.sdk.core.AdDisplayConfig;
import com.torrobex.sdk.core.AdManager;
import com.torrobex.sdk.core.AdRequestManager;
import com.torrobex.sdk.util.ConnectivityCheck;
import com.torrobex.sdk.model.ADProfile;

public class BannerADHelper {
    private Activity activity = null;
    private String placement = null;
    private AdRequestManager adRequestManager = null;
    private AdDisplayConfig displayConfig = null;
    /**
     * Captured once in the constructor; later connectivity changes do not affect it.
     */
    private boolean enabled = true;
    private BannerAD bannerAd = null;
    /**
     * Advanced after each key is made, so the first banner's key uses index 0, the next uses 1,
     * and so on.
     */
    private int requestIndex = 0;

    public BannerADHelper(Activity activity, String placement) {
        this.activity = activity;
        this.placement = placement;
        this.adRequestManager = AdManager.getInstance((Context) this.activity).getRequestManager();
        this.displayConfig = new AdDisplayConfig(activity);
        enabled = !ConnectivityCheck.isDisabled();
        this.requestIndex = 0;
    }

    /**
     * Clearing activity first makes any pending onReady skip updating its banner.
     */
    public void destory() {
        activity = null;
        if (bannerAd != null) {
            bannerAd.destroy();
            bannerAd = null;
        }
    }

    /**
     * Returns the banner before its ad has loaded, or null when disabled or when an exception
     * occurs; the caller learns of the ad through the banner's onADReady.
     */
    public BannerAD requestAD() {
        BannerAD adBanner = null;

        try {
            if (enabled && !AdManager.getInstance((Context) activity).isPlacementDisabled(placement)) {
                String adKey = AdManager.getInstance((Context) this.activity).createAdKey(placement, requestIndex++);
                final BannerAD banner = new BannerAD(activity, adKey, displayConfig);
                // Asks for one ad; onFailed does nothing, so a failed request leaves the returned
                // banner empty.
                adRequestManager.requestAd(placement, 1, new AdRequestManager.AdRequestListener() {
                    @Override
                    public void onReady(final ADProfile profile) {
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // activity is checked again because destory may run between
                                    // posting this runnable and running it.
                                    if (banner != null && activity != null) {
                                        banner.updateView(profile, placement);
                                        // bannerAd holds the most recent banner whose ad loaded,
                                        // and that banner is the one destory releases.
                                        bannerAd = banner;
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailed() {}
                }, null, 5000);
                adBanner = banner;
            }
        }
        catch (Exception err) {

        }
        return adBanner;
    }
}
