/*
 * Hosts one banner ad inside a RelativeLayout. updateView sizes the layout to banner dimensions,
 * builds a creative AdView through the factory for the profile's format, attaches it and tells the
 * listener the ad is ready. The creative's start and click callbacks report impression and click
 * events through AdManager, tagged with the placement, the ad key and the request time stamped in
 * updateView. The lifecycle forwarders reach the AdView only once a profile and a view exist.
 * destroy stops and releases the view and drops the activity.
 */
package com.torrobex.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;

import com.torrobex.sdk.core.AdDisplayConfig;
import com.torrobex.sdk.core.AdManager;
import com.torrobex.sdk.display.AdSizeHelper;
import com.torrobex.sdk.event.AdEventType;
import com.torrobex.sdk.view.ad.creative.AdEventSource;
import com.torrobex.sdk.view.ad.creative.AdView;
import com.torrobex.sdk.view.ad.creative.AdViewFactory;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.AdType;

public class BannerAD extends RelativeLayout {
    /**
     * Taken from the constructor cast; destroy sets it to null, which turns off reportClick and
     * the four lifecycle forwarders.
     */
    private Activity activity = null;
    private ADProfile adProfile = null;
    private String placement = null;
    /**
     * Millisecond timestamp as a string, restamped by each updateView and sent with every event
     * tracked for that profile.
     */
    private String requestTime = null;
    private String adKey = null;
    private AdView adView = null;
    private BannerAdListener adListener = null;
    private AdSizeHelper displayHelper = null;
    private AdDisplayConfig displayConfig = null;

    /**
     * The context is cast to Activity, so any other kind of Context throws ClassCastException
     * here.
     */
    public BannerAD(Context context, String adKey, AdDisplayConfig displayConfig) {
        super(context);
        this.activity = (Activity)context;
        this.displayConfig = displayConfig;
        this.adKey = adKey;

        initView();
    }

    private void initView() {
        this.displayHelper = AdSizeHelper.getInstance(activity);
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * If updateView has already delivered a profile, the new listener is told at once, so a
     * listener set late still receives onADReady.
     */
    public void setAdListener(BannerAdListener listener) {
        this.adListener = listener;
        if (this.adProfile != null) {
            this.adListener.onADReady();
        }
    }

    /**
     * Each call replaces the previous child views and restamps requestTime, so events from the new
     * creative carry the new time.
     */
    public void updateView(ADProfile adProfile, String placement) {
        this.adProfile = adProfile;
        this.placement = placement;
        this.requestTime = String.valueOf(System.currentTimeMillis());
        // The size comes from AdSizeHelper's banner width and height and overrides any layout
        // params the host set earlier.
        setLayoutParams(new RelativeLayout.LayoutParams(
                displayHelper.getSize(AdSizeHelper.AdSize.BANNER_WIDTH),
                displayHelper.getSize(AdSizeHelper.AdSize.BANNER_HEIGHT)));
        removeAllViews();
        // The factory is picked by the profile's format; of the creative's callbacks, only start
        // and click are acted on.
        this.adView = AdViewFactory.getFactory(adProfile.getFormat()).createAdView(activity, AdType.BANNER,
                this.adProfile, new AdEventSource.AdEventListener() {
            @Override
            public void onStart() {
                reportImpression();
            }

            @Override
            public void onStop() {
                onStopEvent();
            }

            @Override
            public void onClick() {
                reportClick();
            }

            @Override
            public void onShow() {}

            @Override
            public void onHide() {}

            @Override
            public void onMute() {}

            @Override
            public void onUnmute() {}

            @Override
            public void onReplay() {}

            @Override
            public void onDismiss() {}
        });
        // If the factory yields no view, nothing is attached, but the listener is still told the
        // ad is ready.
        if(this.adView != null){
            adView.setDisplayConfig(displayConfig);
            adView.setPlacement(placement);
            adView.setAdKey(adKey);
            adView.attachTo(this);
        }

        invalidate();

        if (this.adListener != null) {
            this.adListener.onADReady();
        }
    }

    private void reportImpression() {
        AdEventType eventType = AdEventType.IMPRESSION;
        // The 1 and "*" arguments are fixed values, and the tracking data is looked up with the
        // same "*" key and event type.
        AdManager.getInstance((Context) activity).trackEvent(adProfile.getAdId(), 1, placement, requestTime, "*",
                adKey, eventType, adProfile.getTrackingData("*", eventType));
    }

    private void onStopEvent() {}

    private void reportClick() {
        // Tracking is skipped after destroy has cleared the activity, or before any profile is
        // set.
        if(this.activity != null && this.adProfile != null){
            AdEventType eventType = AdEventType.CLICK;
            AdManager.getInstance((Context) activity).trackEvent(adProfile.getAdId(), 1, placement, requestTime,
                    "*", adKey, eventType, adProfile.getTrackingData("*", eventType));
        }
    }

    public void onStart(){
        // Each forwarder needs an activity, a profile and a view, so it does nothing before
        // updateView or after destroy.
        if(this.activity != null && this.adProfile != null && this.adView != null){
            adView.start();
        }
    }

    public void onStop(){
        if(this.activity != null && this.adProfile != null && this.adView != null){
            adView.stop();
        }
    }

    public void onShow(){
        if(this.activity != null && this.adProfile != null && this.adView != null){
            adView.show();
        }
    }

    public void onHide(){
        if(this.activity != null && this.adProfile != null && this.adView != null){
            adView.hide();
        }
    }

    /**
     * The view is stopped before it is released; a failure in removeAllViews is ignored so the
     * activity is still cleared.
     */
    public void destroy(){
        if(adView != null){
            adView.stop();
            adView.release();
        }
        if(this.activity != null){
            try{
                removeAllViews();
            }catch(Exception e){
                ;
            }
            this.activity = null;
        }
    }

    /**
     * Called from updateView, and from setAdListener when a profile already exists.
     */
    public interface BannerAdListener {
        public void onADReady();
    }
}
