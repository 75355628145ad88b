/*
 * Single-placement converter. At construction it reads the serving frequency and the minimum and
 * maximum stream positions from I2WAPI. It wraps those positions in an AdTagRuleData with an empty
 * served-position set and one min-to-max pair. getRequestInfo builds a fresh RequestInfo carrying
 * the placement, that rule, the frequency and the requested position. With a null placement none
 * of this runs: the defaults stay, and placements and the rule stay null.
 */
package com.torrobex.sdk;

import android.content.Context;

import com.torrobex.sdk.model.AdTagRule;

import java.util.HashSet;
import java.util.Set;

public class DeferStreamConverter implements StreamHelper.IStreamPlacementConverter {
    private Context context = null;
    private String placement = null;
    private String[] placements = null;
    /**
     * Defaults 7, 2 and 1000000 apply only when placement is null; otherwise I2WAPI values replace
     * them.
     */
    private int servingFrequency = 7;
    private int minServingPosition = 2;
    private int maxServingPosition = 1000000;
    private AdTagRule.AdTagRuleData adTagRule = null;

    public DeferStreamConverter(Context context, String placement) {
        this.context = context;
        this.placement = placement;
        if (placement != null) {
            this.placements = new String[] {
                placement
            };
            this.servingFrequency = I2WAPI.getServingFreq(context, placement);
            this.minServingPosition = I2WAPI.getMinStreamPos(context, placement);
            this.maxServingPosition = I2WAPI.getMaxStreamPos(context, placement);
            Set<Integer> servedPosition = new HashSet<Integer>();
            Set<Integer[]> excludedRangeSet = new HashSet<Integer[]>();
            // Holds one pair, the minimum and maximum serving positions, as given to
            // AdTagRuleData.
            excludedRangeSet.add(new Integer[] {
                    this.minServingPosition, this.maxServingPosition
            });
            this.adTagRule = new AdTagRule.AdTagRuleData(placement, servedPosition, excludedRangeSet,
                    this.minServingPosition, this.maxServingPosition);
        }
    }

    @Override
    public RequestInfo getRequestInfo(int originalPosition) {
        RequestInfo requestInfo = new RequestInfo();
        requestInfo.setPlacement(placement);
        requestInfo.setAdTagRule(adTagRule);
        requestInfo.setPlacementServingFrequency(servingFrequency);
        requestInfo.setRequestPositionIndex(originalPosition);
        return requestInfo;
    }

    @Override
    public String createHelperKey() {
        // Placement plus current milliseconds, so two keys made in the same millisecond are equal.
        return placement + "_" + String.valueOf(System.currentTimeMillis());
    }

    @Override
    public int getServingFrequency() {
        return servingFrequency;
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
    public String[] getAllPlacements() {
        return placements;
    }

    @Override
    public String toString() {
        StringBuilder strBuf = new StringBuilder();
        strBuf.append("placement[").append(placement).append("]");
        strBuf.append("min[").append(minServingPosition).append("]");
        strBuf.append("max[").append(maxServingPosition).append("]");
        strBuf.append("freq[").append(servingFrequency).append("]");
        return strBuf.toString();
    }
}
