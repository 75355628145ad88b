/*
 * Queues ad statistics events (impression, click, close, auto close) as a JSON list of AdStat in
 * FileCache under one key. AdManagerHelper.reportStat reads the list with getAdStat and clears it
 * with cleanStat after a successful upload.
 */
package com.talderex.ad.core;

import android.content.Context;
import android.text.TextUtils;

import com.talderex.ad.io.FileCache;
import com.talderex.ad.model.AdStat;
import com.talderex.ad.scope.api.JsonUtils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import static com.talderex.ad.core.Constants.ADSTAT_ACTION_AUTO_CLOSED;
import static com.talderex.ad.core.Constants.ADSTAT_ACTION_CLICKED;
import static com.talderex.ad.core.Constants.ADSTAT_ACTION_CLOSED;
import static com.talderex.ad.core.Constants.ADSTAT_ACTION_IMPRESSION;

public class AdStatManager {
    public static final String TAG = AdStatManager.class.getName();

    /**
     * Set only by init. Every FileCache call here passes it, so init has to run before any stat
     * method, cleanStat or getAdStat.
     */
    private Context mContext;

    private static final String ADSTAT_FILE_KEY = "ad_stat_file_key";


    private static AdStatManager mInstance;

    private AdStatManager() {
    }

    public static synchronized AdStatManager getInstance() {
        if (mInstance == null) {
            mInstance = new AdStatManager();
        }
        return mInstance;
    }

    public void init(Context context) {
        mContext = context;
    }

    /**
     * 统计印象
     */
    public void statImpress(int adId) {
        statAction(adId, ADSTAT_ACTION_IMPRESSION);
    }


    /**
     * 统计点击
     */
    public void statClicked(int adId) {
        statAction(adId, ADSTAT_ACTION_CLICKED);
    }

    /**
     * 关闭统计
     */
    public void statClosed(int adId){
        statAction(adId,ADSTAT_ACTION_CLOSED);
    }

    /**
     * 自动关闭统计
     */
    public void statAutoClose(int adId){
        statAction(adId,ADSTAT_ACTION_AUTO_CLOSED);
    }

    /**
     * 存储统计数据
     */
    private void statAction(int adId, String actionType) {
        // The ad id and the current time in milliseconds are both stored as strings.
        AdStat stat = new AdStat(String.valueOf(adId), String.valueOf(System.currentTimeMillis()), actionType);
        String adStatStr = getAdStat();
        Type type = new TypeToken<List<AdStat>>() {
        }.getType();
        List<AdStat> statList = null;
        // Each event reads the whole stored list, appends one entry, deletes the key and writes
        // the full list back, so the cost grows with the number of unreported events.
        if (TextUtils.isEmpty(adStatStr)) {
            statList = new ArrayList<AdStat>();
        } else {
            statList = JsonUtils.getGson().fromJson(adStatStr, type);
        }
        statList.add(stat);
        cleanStat();
        FileCache.set(mContext, ADSTAT_FILE_KEY, JsonUtils.getGson().toJson(statList, type));
    }


    /**
     * 清空本地统计数据
     */
    public void cleanStat() {
        FileCache.delete(mContext, ADSTAT_FILE_KEY);
    }


    public String getAdStat() {
        return FileCache.getString(mContext, ADSTAT_FILE_KEY);
    }

}
