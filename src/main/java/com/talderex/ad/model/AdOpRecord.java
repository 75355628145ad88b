/*
 * Per-ad display counter serialized by Gson. It keeps a lifetime show count plus a count for a
 * rolling 24-hour window that starts at mDayTime. A show or a read that finds the window older
 * than a day restarts it.
 */
package com.talderex.ad.model;

import com.talderex.ad.scope.model.JData;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AdOpRecord extends JData {


    @Expose
    @SerializedName("ad_id")
    private int mAdId;

    @Expose
    @SerializedName("show_times")
    private int mShowTimes;

    @Expose
    @SerializedName("one_day_show_times")
    private int mOneDayShowTimes;

    @Expose
    @SerializedName("day_time")
    private long mDayTime;


    private AdOpRecord() {

    }

    public AdOpRecord(int adId) {
        mAdId = adId;
        mShowTimes = 0;
        mOneDayShowTimes = 0;
        mDayTime = System.currentTimeMillis();
    }

    public int getAdId() {
        return mAdId;
    }

    /**
     * Example: with mDayTime 0, a show at 90,000,000 ms is past 86,400,000, so the window restarts
     * now with a count of 1. Math.abs also treats a clock moved back by a day or more as a new
     * window.
     */
    public void showTimePlus() {
        mShowTimes++;
        long curTime = System.currentTimeMillis();
        // 86400000 ms = one day
        if (Math.abs(curTime - mDayTime) < 86400000L) {
            mOneDayShowTimes++;
        } else {
            resetOneDayTime();
            mOneDayShowTimes = 1;
        }
    }

    /**
     * This getter changes state: once the window has expired it resets the count to 0 and starts a
     * new window now.
     */
    public int getOneDayShowTimes() {
        long curTime = System.currentTimeMillis();
        if (Math.abs(curTime - mDayTime) >= 86400000L) {
            resetOneDayTime();
        }
        return mOneDayShowTimes;
    }

    private void resetOneDayTime() {
        mOneDayShowTimes = 0;
        mDayTime = System.currentTimeMillis();
    }


    @Override
    public String toString() {
        return "AdId:" + mAdId + "\tShowTimes:" + mShowTimes + "\tOneDayShowTimes:" + mOneDayShowTimes + "\tDayTime:" + mDayTime + "\n";
    }

}
