/*
 * Converter for a tag name that may cover several placements. It reads the tag's placement names
 * and its min and max serving range from I2WAPI, and reads the serving frequency with a null
 * placement. It is ready only when the context, tag, placements and range are all non-null. Until
 * then getRequestInfo returns null. Once ready, I2WAPI builds the request for the tag and
 * position.
 */
package com.torrobex.sdk;

import android.content.Context;

import java.util.Arrays;

public class FixPositionStreamConverter implements StreamHelper.IStreamPlacementConverter {

    private Context context = null;
    private String tagName = null;
    private String[] placements = null;
    private boolean ready = false;
    private int servingFrequency = 7;
    /**
     * These defaults stay when I2WAPI returns no range for the tag, in which case ready is false.
     */
    private int minServingPosition = 99999;
    private int maxServingPosition = 1000000;

    public FixPositionStreamConverter(Context context, String tagName) {
        this.context = context;
        this.tagName = tagName;
        this.placements = I2WAPI.getAllPlacementNamesByTagName(this.context, tagName);
        int[] range = I2WAPI.getTagServingPositionRange(this.context, tagName);
        if (range != null) {
            // range[0] is taken as the minimum position and range[1] as the maximum.
            this.minServingPosition = range[0];
            this.maxServingPosition = range[1];
        }
        // The frequency is read with a null placement rather than per tag.
        this.servingFrequency = I2WAPI.getServingFreq(this.context, (String)null);
        this.ready = (this.context != null
                && this.tagName != null
                && this.placements != null
                && range != null);
    }

    @Override
    public RequestInfo getRequestInfo(int originalPosition) {
        // A null result means no request info exists for this tag.
        return ready ? I2WAPI.getRequestInfoByTagName(this.context, this.tagName, originalPosition) : null;
    }

    @Override
    public String createHelperKey() {
        return this.tagName + "_" + String.valueOf(System.currentTimeMillis());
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
        strBuf.append("tag[").append(tagName).append("]");
        strBuf.append("min[").append(minServingPosition).append("]");
        strBuf.append("max[").append(maxServingPosition).append("]");
        strBuf.append("freq[").append(servingFrequency).append("]");
        if (placements != null) {
            // Placements are appended only when the lookup returned an array.
            strBuf.append("placements").append(Arrays.toString(placements));
        }
        return strBuf.toString();
    }
}
