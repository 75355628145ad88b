/*
 * Static helpers around the ad list and its statistics. downloadImage requests every ad image.
 * saveData resets the per-ad show records and stores a fetched ad list as Gson JSON in FileCache,
 * and getLocalData reads that list back. reportStat uploads the stored statistics and clears them
 * only after a successful response.
 */
package com.talderex.ad.core;

import android.content.Context;
import android.text.TextUtils;

import com.talderex.ad.image.ImageLoader;
import com.talderex.ad.io.FileCache;
import com.talderex.ad.model.AdStatResponse;
import com.talderex.ad.model.DoubanAds;
import com.talderex.ad.scope.api.DoubanAdApi;
import com.talderex.ad.scope.api.JsonUtils;
import com.talderex.ad.utils.Logger;

import java.io.StringReader;

import static com.talderex.ad.core.Constants.ADSTAT_RESPONSE_OK;
import static com.talderex.ad.core.Constants.FILE_KEY_DOUBAN_ADS;

/**
 * AdManager的操作帮助类
 */
public class AdManagerHelper {

    private static final String TAG = AdManagerHelper.class.getSimpleName();

    protected static void downloadImage(DoubanAds ads) {
        if (ads != null && ads.doubanAdList != null) {
            for (DoubanAds.DoubanAd ad : ads.doubanAdList) {
                // Uses the same ImageLoader singleton that AdDataFilter.checkResDownload queries
                // for a local file by contentUrl.
                ImageLoader.getInstance().doLoadImage(ad.contentUrl);
            }
        }
    }


    protected static void saveData(Context context, DoubanAds ads) {
        if (ads != null) {
            Logger.d(TAG, " saveData ");
            // Rebuilding first replaces every ad's show record with a fresh one, so daily counts
            // restart whenever a new list is saved.
            AdOpRecordManager.getInstance(context).rebuildOpRecord(ads);
            FileCache.delete(context, FILE_KEY_DOUBAN_ADS);
            FileCache.set(context, FILE_KEY_DOUBAN_ADS, JsonUtils.getGson().toJson(ads));
        }
    }



    protected static DoubanAds getLocalData(Context context) {
        DoubanAds doubanAds = null;
        // Returns null when nothing is stored or the stored string is empty.
        String adStr = FileCache.getString(context, FILE_KEY_DOUBAN_ADS);
        if (!TextUtils.isEmpty(adStr)) {
            doubanAds = JsonUtils.getGson().fromJson(new StringReader(adStr), DoubanAds.class);
        }
        return doubanAds;
    }


    /**
     * 上报数据统计，上报成功之后会删除本地数据
     */
    protected static boolean reportStat(DoubanAdApi api) {
        boolean isOk = false;
        if (api != null) {
            String adStatStr = AdStatManager.getInstance().getAdStat();
            Logger.d(TAG, " adStatStr: " + adStatStr);
            if (!TextUtils.isEmpty(adStatStr)) {
                try {
                    AdStatResponse response = api.reportAdStat(adStatStr);
                    // Only a response code equal to ADSTAT_RESPONSE_OK (0) clears the local
                    // statistics. A null response, any other code or an exception keeps them for a
                    // later report and returns false.
                    if (response != null && response.response == ADSTAT_RESPONSE_OK) {
                        Logger.d(TAG, " upload response ok delete local data");
                        AdStatManager.getInstance().cleanStat();
                        isOk = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return isOk;
    }

}
