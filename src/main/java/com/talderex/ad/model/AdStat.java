/*
 * Gson model of one stat event: an ad id, a time and an action, all strings, serialized under the
 * JSON keys "id", "t" and "action".
 */
package com.talderex.ad.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AdStat {

    @Expose
    @SerializedName("id")
    private String mAdId;

    @Expose
    @SerializedName("t")
    private String mStatTime;

    @Expose
    @SerializedName("action")
    private String mStatAction;


    public AdStat(String adId, String statTime, String action) {
        mAdId = adId;
        mStatTime = statTime;
        mStatAction = action;
    }

    public String toString() {
        return "{id:" + mAdId + "statTime" + mStatTime + "action" + mStatAction + "}";
    }


}
