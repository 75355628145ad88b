/*
 * Keeps per-ad operation records, chiefly show counts, in a map keyed by ad id. The map is
 * mirrored as a Gson JSON list in FileCache under key_ad_op_record. The singleton loads the file
 * once when it is created. adOpRecord bumps a show count and rewrites the whole file, and
 * rebuildOpRecord replaces every record when a new ad list arrives. AdDataFilter reads the counts
 * through getAdOpRecord to enforce maxPerDay.
 */
package com.talderex.ad.core;

import android.content.Context;

import com.talderex.ad.io.FileCache;
import com.talderex.ad.model.AdOpRecord;
import com.talderex.ad.model.DoubanAds;
import com.talderex.ad.scope.api.JsonUtils;
import com.talderex.ad.utils.Logger;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * AdOpRecord是广告操作记录 （主要记录show次数）
 */
public class AdOpRecordManager {

    public static final String TAG = AdOpRecordManager.class.getName();

    public static final String KEY_AD_OP_RECORD = "key_ad_op_record";
    public static final String AD_OP_ACTION_SHOW = "ad_op_action_show";

    /**
     * Each loadRecord call replaces this map as a whole rather than merging into it.
     */
    private HashMap<Integer, AdOpRecord> mAdOpRecordMap;

    /**
     * The Context is static and set to the application context of the first getInstance call;
     * later callers' contexts are ignored.
     */
    private static Context mContext;

    private static AdOpRecordManager mInstance;

    private AdOpRecordManager(Context context) {
        mContext = context.getApplicationContext();
        mAdOpRecordMap = new HashMap<Integer, AdOpRecord>();
        loadRecord();
    }

    /**
     * The first caller's application Context is kept for the life of the process.
     */
    public static synchronized AdOpRecordManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new AdOpRecordManager(context);
        }
        return mInstance;
    }

    /**
     * 操作记录
     */
    public void adOpRecord(int adId, String action) {
        AdOpRecord record = mAdOpRecordMap.get(adId);
        // An unknown id gets a new record even for actions other than show. Only the show branch
        // calls updateRecord, so such a record reaches the file only when a later show is
        // recorded.
        if (record == null) {
            record = new AdOpRecord(adId);
            mAdOpRecordMap.put(adId, record);
        }

        if (AD_OP_ACTION_SHOW.equals(action)) {
            record.showTimePlus();
            updateRecord();
        }
    }


    /**
     * 获取广告的操作记录【只用于show】
     */
    public AdOpRecord getAdOpRecord(int adId) {
        // Returns null for an id with no record, for example an ad that was not in the last
        // rebuildOpRecord list.
        return mAdOpRecordMap.get(adId);
    }


    /**
     * 根据广告列表重置操作记录
     */
    public void rebuildOpRecord(DoubanAds ads) {
        if (ads != null) {
            List<DoubanAds.DoubanAd> adList = ads.doubanAdList;
            List<AdOpRecord> tmp = new ArrayList<AdOpRecord>();
            // Every record is built fresh from the ad id. Earlier show counts are dropped, and ids
            // no longer in the list lose their records.
            for (DoubanAds.DoubanAd ad : adList) {
                AdOpRecord record = new AdOpRecord(ad.id);
                tmp.add(record);
            }
            if (tmp != null) {
                // The old file is deleted and the new list written, then loadRecord rereads it so
                // the map matches what was stored. If ad ids repeat, the last record for an id
                // wins in the map.
                clean();
                Type type = new TypeToken<List<AdOpRecord>>() {
                }.getType();
                FileCache.set(mContext, KEY_AD_OP_RECORD, JsonUtils.getGson().toJson(tmp, type));
                loadRecord();
            }
        }

    }


    /**
     * 删除本地保存的记录
     */
    public void clean() {
        FileCache.delete(mContext, KEY_AD_OP_RECORD);
    }

    /**
     * 加载记录
     */
    private void loadRecord() {
        String recordStr = FileCache.getString(mContext, KEY_AD_OP_RECORD);
        Logger.d(TAG, "loadRecordInfo:" + recordStr);
        Type type = new TypeToken<List<AdOpRecord>>() {
        }.getType();
        // Gson returns null for a null or empty stored string, which leaves the map empty instead
        // of failing.
        List<AdOpRecord> records = JsonUtils.getGson().fromJson(recordStr, type);
        HashMap<Integer, AdOpRecord> tmp = new HashMap<Integer, AdOpRecord>();
        if (records != null) {
            for (AdOpRecord record : records) {
                tmp.put(record.getAdId(), record);
            }
        }
        mAdOpRecordMap = tmp;
    }


    /**
     * 更新记录
     */
    private void updateRecord() {
        List<AdOpRecord> records = new ArrayList<AdOpRecord>();
        // Every record in the map is written, including ones created by non-show actions.
        for (AdOpRecord record : mAdOpRecordMap.values()) {
            records.add(record);
        }
        Type type = new TypeToken<List<AdOpRecord>>() {
        }.getType();
        FileCache.set(mContext, KEY_AD_OP_RECORD, JsonUtils.getGson().toJson(records, type));

    }


}
