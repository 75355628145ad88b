/*
 * Holds the positional state StreamHelper uses to decide when and where to insert ads. This covers
 * the visible range, the last added position and first-request flag of each placement, a serving
 * range, and a counter of placed ads that starts at 1. resetPosition restores everything except
 * the serving range to its defaults. getTargetIndex combines this state to choose the row for the
 * next ad.
 */
package com.torrobex.sdk;

import java.util.HashMap;
import java.util.Map;

public class StreamPositionManager implements StreamHelper.IStreamPositionManager {

    public static final int NEVER_ADDED_POSITION = -1;
    public static final int DEFAULT_POSITION = -1;
    public static final int DEFAULT_PLACE = 1;
    public static final int NON_VALID_TARGET_INDEX = -1;

    /**
     * Placements missing from this map count as first requests.
     */
    private Map<String, Boolean> firstRequests = new HashMap<String, Boolean>();
    private int adPlace = DEFAULT_PLACE;

    /**
     * With a minimum of 999 and a maximum of -1 the range is empty until StreamHelper sets real
     * bounds.
     */
    private int minServingPosition = 999;
    private int maxServingPosition = DEFAULT_POSITION;

    private Map<String, Integer> lastAddedPositions = new HashMap<String, Integer>();
    private int lastVisiblePosition = DEFAULT_POSITION;
    private int firstVisiblePosition = DEFAULT_POSITION;

    /**
     * A blocking request uses its own request position. Otherwise the ad goes just after the last
     * visible row, pushed further when needed to keep the serving frequency after the placement's
     * last ad; for example, last visible 6, last added 4 and frequency 5 give max(7, 10) = 10.
     * Returns -1 when there is no rule, no visible row yet, or the rule rejects the index.
     */
    @Override
    public int getTargetIndex(RequestInfo requestInfo) {
        int targetIndex = NON_VALID_TARGET_INDEX;
        if (requestInfo == null || requestInfo.getAdTagRule() == null) {
            return targetIndex;
        }

        int lastPosition = getLastAddedPosition(requestInfo.getPlacement());

        if (requestInfo.isBlocking()) {
            // a blocking request is placed at its own request position
            targetIndex = requestInfo.getRequestPositionIndex();
        } else if (lastVisiblePosition != NEVER_ADDED_POSITION) {
            targetIndex = lastVisiblePosition + 1;
            int validPosition = lastPosition + requestInfo.getPlacementServingFrequency() + 1;
            if (lastPosition != NEVER_ADDED_POSITION) {
                targetIndex = Math.max(targetIndex, validPosition);
            }
            if (!requestInfo.getAdTagRule().isValidPosition(targetIndex)) {
                targetIndex = NON_VALID_TARGET_INDEX;
            }
        }

        return targetIndex;
    }

    /**
     * Bounds are one-based: with a minimum of 2, position 0 is out and position 1 is in.
     */
    @Override
    public boolean isInStreamServingRange(int position) {
        return position + 1 >= minServingPosition && position + 1 <= maxServingPosition;
    }

    /**
     * When nothing has been added, the last position is -1, so the position must reach
     * frequency-1.
     */
    @Override
    public boolean isOverLastAddPosition(String placement, int position, int servingFrequency) {
        int lastAddedPosition = getLastAddedPosition(placement);
        return position >= lastAddedPosition + servingFrequency;
    }

    @Override
    public void increaseAdPlace() {
        adPlace++;
    }

    @Override
    public int getAdPlace() {
        return adPlace;
    }

    @Override
    public void resetPosition() {
        adPlace = DEFAULT_PLACE;
        firstVisiblePosition = DEFAULT_POSITION;
        lastVisiblePosition = DEFAULT_POSITION;
        lastAddedPositions.clear();
        firstRequests.clear();
    }

    @Override
    public void setStreamMinimumServingPosition(int min) {
        minServingPosition = min;
    }

    @Override
    public void setStreamMaximumServingPosition(int max) {
        maxServingPosition = max;
    }

    @Override
    public void setLastAddedPosition(String placement, int lastAddedPosition) {
        if (placement != null) {
            lastAddedPositions.put(placement, lastAddedPosition);
        }
    }

    @Override
    public void setFirstVisiblePosition(int firstVisiblePosition) {
        this.firstVisiblePosition = firstVisiblePosition;
    }

    @Override
    public void setLastVisiblePosition(int lastVisiblePosition) {
        this.lastVisiblePosition = lastVisiblePosition;
    }

    /**
     * Returns -1 for a null placement or one that has never been added.
     */
    @Override
    public int getLastAddedPosition(String placement) {
        return (placement == null || !lastAddedPositions.containsKey(placement)) ? DEFAULT_POSITION
                : lastAddedPositions.get(placement);
    }

    @Override
    public int getFirstVisiblePosition() {
        return firstVisiblePosition;
    }

    @Override
    public int getLastVisiblePosition() {
        return lastVisiblePosition;
    }

    @Override
    public int getStreamMinimumServingPosition() {
        return minServingPosition;
    }

    @Override
    public int getStreamMaximumServingPosition() {
        return maxServingPosition;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Place[").append(adPlace).append("]");
        sb.append("FirstV[").append(firstVisiblePosition).append("]");
        sb.append("LastV[").append(lastVisiblePosition).append("]");
        return sb.toString();
    }

    /**
     * Unknown placements, null included, count as a first request.
     */
    @Override
    public boolean isFirstRequest(String placement) {
        return firstRequests.containsKey(placement) ? firstRequests.get(placement).booleanValue()
                : true;
    }

    @Override
    public void setFirstRequest(String placement, boolean isFirstRequest) {
        firstRequests.put(placement, isFirstRequest);
    }
}
