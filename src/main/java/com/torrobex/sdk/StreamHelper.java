/*
 * Inserts ad views into a scrolling list. A StreamHelper receives the list's scroll callbacks and
 * records the visible range in a position manager. When the adapter asks for a row through getAD,
 * it either returns an ad already placed there or decides whether to request a new one. A
 * placement converter, chosen by whether a placement or a zone name is given, supplies the
 * placements, the request info for each position and the serving range. Requests go through I2WAPI
 * either blocking, which places the ad at once, or deferred, which arrives later in onADLoaded and
 * is placed on the handler's thread; the requesting flag allows only one request at a time.
 */
package com.torrobex.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

import com.torrobex.sdk.config.SdkConfig;
import com.torrobex.sdk.callback.AdLoadListener;
import com.torrobex.sdk.ui.view.AdNativeView;
import com.torrobex.sdk.ui.view.AdPlayerView;
import com.torrobex.sdk.log.Logger2;
import com.torrobex.sdk.model.ADProfile;

import java.util.ArrayList;
import java.util.List;

public class StreamHelper implements OnScrollListener, AdLoadListener {

    /**
     * Pairs an ad profile with the per-slot properties created when it is placed; instances are
     * stored in addedAds, keyed by final list position.
     */
    class ADHolder {

        public ADProfile mProfile = null;
        public TransientProperties mProps = null;

        public ADHolder(ADProfile profile, TransientProperties props) {
            mProfile = profile;
            mProps = props;
        }

    }

    /**
     * Called with a target index when an ad is ready; the implementer inserts the ad row and
     * returns the position it ended at, or -1 to decline, in which case placeAd records nothing.
     */
    public interface ADListener {
        public abstract int onADLoaded(int targetPosition);
    }

    /**
     * Says which placements the stream uses and how a list position maps to a request; its minimum
     * and maximum serving positions are copied into the position manager on every reset.
     */
    public interface IStreamPlacementConverter {
        public abstract String[] getAllPlacements();

        public abstract RequestInfo getRequestInfo(int index);

        public abstract int getServingFrequency();

        public abstract String createHelperKey();

        public abstract int getStreamMinimumServingPosition();

        public abstract int getStreamMaximumServingPosition();

    }

    /**
     * Holds the visible range, the last added position per placement, the running ad place counter
     * and the first-request flags; StreamHelper reads and writes it from the scroll callbacks and
     * from ad placement.
     */
    public interface IStreamPositionManager {
        public abstract int getLastVisiblePosition();

        public abstract int getFirstVisiblePosition();

        public abstract int getLastAddedPosition(String placement);

        public abstract int getAdPlace();

        public abstract int getTargetIndex(RequestInfo requestInfo);

        public abstract void setLastVisiblePosition(int lastVisiblePosition);

        public abstract void setFirstVisiblePosition(int firstVisiblePosition);

        public abstract void setLastAddedPosition(String placement, int lastAddedPosition);

        public abstract boolean isInStreamServingRange(int position);

        public abstract boolean isOverLastAddPosition(String placement, int position,
                int frequency);

        public abstract void increaseAdPlace();

        public abstract void resetPosition();

        public abstract void setStreamMinimumServingPosition(int min);

        public abstract void setStreamMaximumServingPosition(int max);

        public abstract int getStreamMinimumServingPosition();

        public abstract int getStreamMaximumServingPosition();

        public abstract void setFirstRequest(String placement, boolean isFirstRequest);

        public abstract boolean isFirstRequest(String placement);
    }

    private Context context = null;
    private Handler handler = null;

    /**
     * True while an ad request is outstanding, so fetchAD starts no other; it is cleared when a
     * blocking request returns, in onADLoaded or onFailed, and by resetState.
     */
    private boolean requesting;
    /**
     * Last state reported to onScrollStateChanged; ads are started, stopped or autoplayed only
     * while this is idle.
     */
    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;

    private String helperKey = null;
    private ADListener listener = null;
    /**
     * Placed ads keyed by their final list position; isAd(int), getAddedPosition and loadAD read
     * from it.
     */
    private SparseArray<ADHolder> addedAds = new SparseArray<ADHolder>();

    private boolean debugEnabled = false;

    /**
     * Set once the place-1 ad has gone through loadAD, so the autoplay decision is taken only once
     * per reset.
     */
    private boolean hasPlayedInstream = false;
    private boolean paused = false;
    /**
     * Snapshot of I2WAPI.isAdServing taken in resetState; while false, isNotReady blocks every ad
     * operation.
     */
    private boolean serving = false;

    private String[] allPlacements = null;

    private IStreamPlacementConverter placementConverter = null;
    private IStreamPositionManager positionManager = null;

    private StreamHelper(Context context, String placement, String zoneName) {
        init(context, placement, zoneName);
    }

    public StreamHelper(Context context, String placement) {
        init(context, placement, null);
    }

    /**
     * Builds a helper whose placement converter is a DeferStreamConverter for the given placement.
     */
    public static StreamHelper getDeferStreamHelper(Context context, String placement) {
        StreamHelper helper = new StreamHelper(context, placement, null);
        return helper;
    }

    /**
     * Passes a null placement, so init takes the zone branch and uses a
     * FixPositionStreamConverter.
     */
    public static StreamHelper getFixPositionStreamHelper(Context context, String zoneName) {
        StreamHelper helper = new StreamHelper(context, null, zoneName);
        return helper;
    }

    /**
     * A placement takes precedence over a zone name. When both are null, init returns early and
     * leaves context, handler and the position manager null, so isNotReady reports the helper as
     * not ready.
     */
    private void init(Context context, String placement, String zoneName) {
        if (placement != null) {
            placementConverter = new DeferStreamConverter(context, placement);
        } else if (zoneName != null) {
            placementConverter = new FixPositionStreamConverter(context, zoneName);
        } else {
            return;
        }
        debugEnabled = SdkConfig.debugEnabled;
        this.context = context;
        // The Handler binds to the thread that builds the helper; deferred ads are posted back to
        // it in onADLoaded.
        handler = new Handler();
        positionManager = new StreamPositionManager();
        resetState();
    }

    /**
     * Clears placed ads, re-reads the key, placements and serving range from the converter, resets
     * the position manager and registers with I2WAPI again; init and clearAddedAd both call it.
     */
    private void resetState() {
        hasPlayedInstream = false;
        if (addedAds != null) {
            addedAds.clear();
        }

        // Fallback range, used only when there is no converter; it still reaches the position
        // manager.
        int min = 2;
        int max = 1000000;

        if (placementConverter != null) {
            helperKey = placementConverter.createHelperKey();
            allPlacements = placementConverter.getAllPlacements();

            min = placementConverter.getStreamMinimumServingPosition();
            max = placementConverter.getStreamMaximumServingPosition();
        }
        if (positionManager != null) {
            positionManager.setStreamMinimumServingPosition(min);
            positionManager.setStreamMaximumServingPosition(max);
            positionManager.resetPosition();
        }

        // serving is read only here, so a change in ad serving is picked up only at the next
        // reset.
        serving = I2WAPI.isAdServing(context);
        I2WAPI.registerStreamHelper(context, this);
        requesting = false;
    }

    public void release() {
        context = null;
        listener = null;
        I2WAPI.releaseStreamHelper(context, this);
    }

    public String getKey() {
        return helperKey;
    }

    /**
     * Builds a fresh list of the positions that hold ads, in ascending order because SparseArray
     * keeps its keys sorted.
     */
    public List<Integer> getAddedPosition() {
        List<Integer> position = new ArrayList<Integer>();
        for (int i = 0; i < addedAds.size(); i++) {
            position.add(addedAds.keyAt(i));
        }
        return position;
    }

    /**
     * Pausing stops autoplay in loadAD and updateVisibleAds, and asks I2WAPI to stop this helper's
     * views when it is the active helper.
     */
    public void onPause() {
        if (context == null) {
            return;
        }
        paused = true;
        if (I2WAPI.isStreamHelperActive(context, this)) {
            I2WAPI.stopStreamHelper(context, helperKey);
        }
    }

    /**
     * Clears the pause and, for the active helper, reruns the visible-ad update so playback can go
     * on.
     */
    public void onResume() {
        if (context == null) {
            return;
        }
        paused = false;
        if (I2WAPI.isStreamHelperActive(context, this)) {
            checkIdle();
        }
    }

    /**
     * True only for positions recorded in addedAds by placeAd.
     */
    public boolean isAd(int position) {
        ADHolder holder = addedAds.get(position);
        return holder != null;
    }

    public boolean isAd(View v) {
        return v != null && (v instanceof AdPlayerView || v instanceof AdNativeView);
    }

    /**
     * Each getAD overload delegates to fetchAD; where not given, index is -1, the companion is
     * shown and the width is 5000.
     */
    public View getAD(int position, boolean showCompanion) {
        return fetchAD(position, -1, showCompanion, 5000);
    }

    public View getAD(int position, boolean showCompanion, long width) {
        return fetchAD(position, -1, showCompanion, width);
    }

    public View getAD(int position) {
        return fetchAD(position, -1, true, 5000);
    }

    public View getAD(int position, long width) {
        return fetchAD(position, -1, true, width);
    }

    public View getAD(int position, int index) {
        return fetchAD(position, index, true, 5000);
    }

    public View getAD(int position, int index, long width) {
        return fetchAD(position, index, true, width);
    }

    /**
     * Return the ad for player or null if no ad serve at this position.
     */
    private AdPlayerView fetchAD(int position, int index, boolean showCompanion, long width) {
        if (isNotReady())
            return null;

        // The serving range is checked one-based; see
        // StreamPositionManager.isInStreamServingRange.
        if (!positionManager.isInStreamServingRange(position)) {
            if (debugEnabled)
                Logger2.debug(this + " not in serving range position[" + position + "]");
            return null;
        }

        // An ad already placed at this position is returned without a new request.
        AdPlayerView ad = loadAD(position, index, showCompanion);
        if (ad != null) {
            return ad;
        }

        RequestInfo requestInfo = placementConverter.getRequestInfo(position);
        if (requestInfo == null) {
            if (debugEnabled)
                Logger2.debug(this + " return by null requestInfo[" + position + "]");
            return null;
        }

        String placement = requestInfo.getPlacement();
        if (placement == null) {
            if (debugEnabled)
                Logger2.debug(this + " return by null placement[" + position + "]");
            return null;
        }

        // A row the adapter asks for further down also raises the tracked last visible position.
        if (positionManager.getLastVisiblePosition() < position) {
            positionManager.setLastVisiblePosition(position);
        }

        // Only one request runs at a time; rows asked for in the meantime get no ad.
        if (requesting) {
            if (debugEnabled)
                Logger2.debug(this + " return by IsProcess position[" + position + "]");
            return null;
        }

        // The first request of each placement is forced to block, so the first ad can come back in
        // the same getAD call.
        if (positionManager.isFirstRequest(placement)) {
            requestInfo.setBlocking(true);
        }

        boolean blockRequest = requestInfo.isBlocking();

        // A request is made when it blocks, or when the position is at least the serving frequency
        // past this placement's last ad; for example, a last ad at 4 with frequency 5 allows a
        // request from position 9.
        if (blockRequest || positionManager.isOverLastAddPosition(placement, position,
                requestInfo.getPlacementServingFrequency())) {
            // The first-request flag is dropped even if the guard time then stops the request, so
            // later requests are not forced to block by it.
            positionManager.setFirstRequest(placement, false);
            if (I2WAPI.isRequestInGuardTime(context, placement)) {
                if (debugEnabled)
                    Logger2.debug(this + " return by isRequestInGuardTime[" + placement + "]["
                            + position + "]");
                return null;
            }

            // The tracking token is kept in the request info and copied into TransientProperties
            // when the ad is placed.
            String token = I2WAPI.trackAdRequest(context, placement, positionManager.getAdPlace());
            requestInfo.setToken(token);

            requesting = true;
            // The profile comes back directly; placeAd returns the final position or -1, and the
            // ad is then looked up at the asked position, so it is returned only when the final
            // position equals that position.
            if (blockRequest) {
                // request ad block
                ADProfile profile = I2WAPI.requestADProfile(context, helperKey, placement,
                        positionManager.getAdPlace());
                if (debugEnabled)
                    Logger2.debug(this + requestInfo.toString() + " request block ad, is get it["
                            + (profile != null) + "]");
                int oldTarget = -1;
                if (profile != null) {
                    oldTarget = placeAd(requestInfo, profile);
                }
                requesting = false;
                if (oldTarget != -1) {
                    return loadAD(position, index, showCompanion);
                }
            } else {
                // remote request ad defer
                if (debugEnabled)
                    Logger2.debug(this + requestInfo.toString() + " request defer ad position["
                            + position + "]");
                // Passes this helper as the callback; requesting stays true until onADLoaded or
                // onFailed clears it.
                I2WAPI.requestADProfile(context, helperKey, placement, positionManager.getAdPlace(),
                        this, allPlacements, requestInfo);
                return null;
            }
        }

        return null;
    }

    /**
     * Gets the view for the ad held at position from I2WAPI, or returns null when none is held
     * there.
     */
    private AdPlayerView loadAD(int position, int index, boolean showCompanion) {
        Activity activity = (Activity) context;

        ADHolder holder = addedAds.get(position);

        AdPlayerView ad = null;
        if (holder == null) {
            return null;
        }

        ad = I2WAPI.getInstreamAD(activity, holder.mProps.place,
                holder.mProps.placement, helperKey, holder.mProfile, holder.mProps, position,
                index, showCompanion);

        if (I2WAPI.isStreamHelperActive(context, this)) {
            // only the ad in the first place may start on its own
            if (!hasPlayedInstream && holder.mProps.getPlace() == 1) {
                // Autoplay also needs the helper to be unpaused, the list idle, and the position
                // not beyond the last visible row, or no visible row known yet. hasPlayedInstream
                // is set even when these checks fail, so this path never autostarts the place-1 ad
                // later.
                if (!paused && scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                    if (positionManager.getLastVisiblePosition() == -1
                            || position <= positionManager.getLastVisiblePosition()) {
                        ad.start();
                    }
                }
                hasPlayedInstream = true;
            }
        }

        return ad;
    }

    /**
     * Asks the position manager for a target index, lets the listener insert the ad there and
     * records the result. Returns the final position, or -1 when context or listener is missing,
     * the target is invalid, or the listener declines.
     */
    private int placeAd(RequestInfo requestInfo, ADProfile profile) {
        if (context == null || listener == null) {
            if (debugEnabled)
                Logger2.debug(this + " null context or listener, ID[" + profile.getId() + "]");
            return -1;
        }

        int targetIndex = positionManager.getTargetIndex(requestInfo);
        if (targetIndex == -1) {
            if (debugEnabled)
                Logger2.debug(this + " targetPosition non valid, ID[" + profile.getId() + "]"
                        + requestInfo.toString());
            return -1;
        }

        // notice ListView to add the ad at it's position
        int finalPosition = listener.onADLoaded(targetIndex);

        if (finalPosition != -1) {
            String placement = requestInfo.getPlacement();
            positionManager.setLastAddedPosition(placement, finalPosition);
            // The current ad place is stored with the slot and then advanced, so ads are numbered
            // 1, 2, 3 in placement order after each reset.
            ADHolder holder = new ADHolder(profile, new TransientProperties(placement, helperKey,
                    requestInfo.getToken(), finalPosition, positionManager.getAdPlace()));
            addedAds.put(finalPosition, holder);
            positionManager.increaseAdPlace();
            // Reruns the visible-ad update so a new ad that is already on screen can start.
            updateVisibleAds();
        }

        if (debugEnabled) {
            Logger2.debug(this + " target[" + targetIndex + "]final[" + finalPosition + "] ID["
                    + profile.getId() + "] request:" + requestInfo.toString());
        }
        return finalPosition;
    }

    /**
     * Acts only for the active helper on an idle list. It stops ads outside the visible range;
     * then, unless paused, it starts the first visible video, stops any later videos and starts
     * every non-video ad. For example, views video, image, video get start, start, stop.
     */
    private void updateVisibleAds() {
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
                && I2WAPI.isStreamHelperActive(context, this)) {
            int firstVisible = positionManager.getFirstVisiblePosition();
            int lastVisible = positionManager.getLastVisiblePosition();
            I2WAPI.stopInvisibleStreamViews(context, helperKey, firstVisible, lastVisible);
            List<AdPlayerView> views = I2WAPI.getVisibleStreamView(context, helperKey, firstVisible,
                    lastVisible);
            if (views != null && !paused) {
                AdPlayerView firstShownAD = null;
                for (AdPlayerView ad : views) {
                    if (ad.isVideo()) {
                        if (firstShownAD == null) {
                            firstShownAD = ad;
                            ad.start();
                        } else {
                            ad.stop();
                        }
                    } else {
                        ad.start();
                    }
                    ad.updateVisibility();
                }
            }
        }
    }

    /**
     * Callback for a deferred request; an answer for another helper key, or one that arrives
     * without a handler or key, only releases the request lock.
     */
    @Override
    public void onADLoaded(final String helperKey, final ADProfile profile,
            final RequestInfo requestInfo) {
        if (handler == null || this.helperKey == null || helperKey == null) {
            requesting = false;
            return;
        }

        if (!this.helperKey.equals(helperKey)) {
            requesting = false;
            if (debugEnabled)
                Logger2.debug(this + " mHelperKey[" + this.helperKey + "] not equals[" + helperKey
                        + "]");
            return;
        }

        // Placement runs on the handler's thread because placeAd calls the listener and updates
        // views; the lock is released only after placing.
        handler.post(new Runnable() {
            @Override
            public void run() {
                placeAd(requestInfo, profile);
                requesting = false;
            }
        });
    }

    @Override
    public void onFailed(ADProfile profile, int errorCode) {
        requesting = false;
        if (debugEnabled)
            Logger2.debug(this + " onFailed");
    }

    /**
     * Returns -1 when ads are not served or the context is gone; otherwise returns the view type
     * I2WAPI gives this position for this helper key.
     */
    public int getItemViewType(int position) {
        return serving && context != null ? I2WAPI.getItemViewType(context, helperKey, position)
                : -1;
    }

    /**
     * Needs a context and placements; it marks this helper's placements and this helper itself as
     * active in I2WAPI.
     */
    public void setActive() {
        if (context != null && allPlacements != null) {
            I2WAPI.setActivePlacement(context, allPlacements);
            I2WAPI.setActiveStreamHelper(context, this);
        }
    }

    public void setListener(ADListener listener) {
        this.listener = listener;
    }

    /**
     * Stream related methods
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItemIndex, int visibleItemCount,
            int totalItemCount) {
        if (isNotReady()) {
            return;
        }

        // With visible rows, the range is first to first+count-1; for example, first 3 and count 4
        // give 3..6. With none, the first position is set one below the last.
        if (visibleItemCount > 0) {
            positionManager.setFirstVisiblePosition(firstVisibleItemIndex);
            positionManager.setLastVisiblePosition(firstVisibleItemIndex + visibleItemCount - 1);
        } else {
            positionManager.setFirstVisiblePosition(positionManager.getLastVisiblePosition() - 1);
        }

        // While scrolling, visible ads only refresh their visibility; start and stop decisions
        // wait until the list is idle.
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            updateVisibleAds();
        } else if (!paused) {
            List<AdPlayerView> templeList = I2WAPI.getVisibleStreamView(context, helperKey,
                    positionManager.getFirstVisiblePosition(),
                    positionManager.getLastVisiblePosition());
            if (templeList != null) {
                for (AdPlayerView adPlayer : templeList) {
                    if (adPlayer != null) {
                        adPlayer.updateVisibility();
                    }
                }
            }
        }
    }

    /**
     * Every state change reruns the visible-ad update through checkIdle, and that update acts only
     * once the state is idle.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;
        checkIdle();
    }

    public void checkIdle() {
        if (isNotReady()) {
            return;
        }
        updateVisibleAds();
    }

    /**
     * Asks I2WAPI to reset this helper's stream ads; addedAds and the position manager are left as
     * they are.
     */
    public void onRecreate() {
        if (debugEnabled) {
            Logger2.info(this + " onRecreate", new Object[0]);
        }
        I2WAPI.resetStreamAd(context, helperKey);
    }

    /**
     * Unregisters and clears this key's ads in I2WAPI; resetState then registers the helper again
     * and starts placement from scratch.
     */
    public void clearAddedAd() {
        if (debugEnabled) {
            Logger2.debug(this + " clearAddedAd");
        }
        if (context != null) {
            I2WAPI.releaseStreamHelper(context, this);
            I2WAPI.clearAddedAd(context, helperKey);
            resetState();
        }
    }

    /**
     * Forgets only the local ad positions; the position manager and I2WAPI keep their state, while
     * isAd and loadAD no longer find the old ads.
     */
    public void reset() {
        if (addedAds != null) {
            addedAds.clear();
        }
    }

    /**
     * Ready means serving, a context, placements and a position manager are all present; in debug
     * mode each failed check is logged separately.
     */
    private boolean isNotReady() {
        if (!serving || context == null) {
            if (debugEnabled)
                Logger2.debug(this + " !mServing || mContext == null");
            return true;
        } else if (allPlacements == null) {
            if (debugEnabled)
                Logger2.debug(this + " allPlacements == null");
            return true;
        } else if (positionManager == null) {
            if (debugEnabled)
                Logger2.debug(this + " positionManager == null");
            return true;
        }
        return false;
    }

    /**
     * Used as the prefix of every debug log line, showing the key, the lock and the state of both
     * helpers.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(helperKey).append("]");
        sb.append("lock[").append(requesting).append("]");
        if (positionManager != null) {
            sb.append(positionManager.toString());
        }
        if (placementConverter != null) {
            sb.append(placementConverter.toString());
        }
        return sb.toString();
    }

    /**
     * Data for one slot, fixed when an ad is placed; only engaged can change afterwards. key joins
     * the helper key and the position, so key abc at position 7 gives abc_7.
     */
    public static class TransientProperties {
        public static final int INVALID_POSITION = -1;
        public static final int INVALID_PLACE = -1;

        private String key = null;
        private String token = null;
        private String placement = null;
        private int position = INVALID_POSITION;
        private int place = INVALID_PLACE;
        private boolean engaged = false;

        public TransientProperties(String placement, String helperKey, String token, int position,
                int place) {
            key = helperKey + "_" + position;
            this.position = position;
            this.place = place;
            this.token = token;
            this.engaged = false;
            this.placement = placement;
        }

        public String getPlacement() {
            return placement;
        }

        public String getToken() {
            return token;
        }

        public String getKey() {
            return key;
        }

        public int getPosition() {
            return position;
        }

        public int getPlace() {
            return place;
        }

        public boolean isEngaged() {
            return engaged;
        }

        public void setEngaged(boolean b) {
            this.engaged = b;
        }
    }

}
