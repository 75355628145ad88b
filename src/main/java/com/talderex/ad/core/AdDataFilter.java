/*
 * Decides which ads from a fetched DoubanAds set may be shown right now. dataFilter passes each ad
 * to isValidAd. isValidAd chains a network-type check, a time-window check and a daily show-limit
 * check, then an optional check that the ad image exists locally, and for promote and open_screen
 * ads a check on whether the app is installed. The ads that pass go into a new DoubanAds that
 * keeps the original show flag and sleepTime, and the input list is left as it was. Daily show
 * counts come from the AdOpRecordManager singleton and image files from the ImageLoader singleton.
 */
package com.talderex.ad.core;

import android.content.Context;
import android.text.TextUtils;

import com.talderex.ad.image.ImageLoader;
import com.talderex.ad.model.AdOpRecord;
import com.talderex.ad.model.AppInfo;
import com.talderex.ad.model.DoubanAds;
import com.talderex.ad.model.TimeSpan;
import com.talderex.ad.utils.Logger;
import com.talderex.ad.utils.Utils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.talderex.ad.core.Constants.AD_CONN_TYPE_ALL;
import static com.talderex.ad.core.Constants.AD_CONN_TYPE_CONN;
import static com.talderex.ad.core.Constants.AD_CONN_TYPE_FAST_CONN;
import static com.talderex.ad.core.Constants.AD_CONN_TYPE_WIFI_CONN;
import static com.talderex.ad.core.Constants.AD_TYPE_OPEN_SCREEN;
import static com.talderex.ad.core.Constants.AD_TYPE_PROMOTION;
import static com.talderex.ad.core.Constants.STAT_NET_2G;
import static com.talderex.ad.core.Constants.STAT_NET_3G;
import static com.talderex.ad.core.Constants.STAT_NET_WIFI;

public class AdDataFilter {

    private static String TAG = AdDataFilter.class.getName();

    private Context mContext;
    /**
     * Set to true by the constructor. When it is false, isValidAd skips checkResDownload, so an ad
     * can pass even if its image file is not yet present.
     */
    private boolean mCheckDownload;
    /**
     * Group 1 captures a 19-character yyyy-MM-dd HH:mm:ss run. The trailing .* lets getFormatTime
     * drop whatever follows it, such as fractional seconds or a zone suffix.
     */
    private static final Pattern FORMAT_PATTERN = Pattern.compile("(\\d{4}\\-\\d{2}\\-\\d{2}\\s\\d{2}:\\d{2}:\\d{2}).*");



    public AdDataFilter(Context context){
        mContext = context;
        mCheckDownload = true;
    }

    public void setCheckDownload(boolean isCheck){
        mCheckDownload = isCheck;
    }

    /**
     * Returns null when ads is null or when Utils.isShowAd rejects its show value. If every ad
     * fails, the result is a non-null DoubanAds with an empty list, so callers must handle both
     * cases.
     */
    public DoubanAds dataFilter(DoubanAds ads){
        DoubanAds newAds;
        if(ads != null && Utils.isShowAd(ads.show)){
            List<DoubanAds.DoubanAd> showList = new ArrayList<DoubanAds.DoubanAd>();
            for(DoubanAds.DoubanAd ad : ads.doubanAdList){
                if(isValidAd(ad)){
                    showList.add(ad);
                }else{
                    Logger.d(TAG," invalid Ad "+ad.toString());
                }
            }
            newAds = new DoubanAds();
            newAds.show = ads.show;
            newAds.sleepTime = ads.sleepTime;
            newAds.doubanAdList = showList;
        }else{
            newAds = null;
        }
        return newAds;
    }


    private boolean isValidAd(DoubanAds.DoubanAd ad){
        // The && chain short-circuits in the order network, time window, daily limit, so a failed
        // earlier check skips the later ones, including the file lookup in checkResDownload.
        boolean isValid = true;

        // 全部都要检测
         isValid = isValid && checkNetWorkCondition(ad.connType)
                && checkTimeSpan(ad.timeSpan)
                && checkLocalAdOp(ad);
        if(mCheckDownload){
         isValid = isValid && checkResDownload(ad);
        }
        // Commercial ads never reach checkAppInfo, so they pass whether or not their app is
        // installed.
        if(AD_TYPE_PROMOTION.equals(ad.type) || AD_TYPE_OPEN_SCREEN.equals(ad.type)){
         isValid = isValid && checkAppInfo(ad.appInfo);
        }
        return isValid;
    }


    /**
     * 已安装的应用不再推广，除非强制推广
     */
    private boolean checkAppInfo(AppInfo appInfo) {
        // Example: with pkgName set, forcePromote 0 and the package installed, the result is
        // false. With forcePromote 1 it is true whether or not the package is installed.
        return appInfo == null || appInfo.forcePromote == 1 || TextUtils.isEmpty(appInfo.pkgName)
                || !Utils.appIsInstall(mContext, appInfo.pkgName);

    }


    /**
     * 检测下载
     */
    private boolean checkResDownload(DoubanAds.DoubanAd ad) {
        if (ad != null) {
            // Only the ad's contentUrl is checked. A null ad and a missing file both count as not
            // downloaded.
            File contentFile = ImageLoader.getInstance().getImageFile(ad.contentUrl);
            if (contentFile != null && contentFile.exists()) {
                return true;
            } else {
                Logger.d(TAG, " doubanAd res not download " + ad.id);
            }
        }
        return false;
    }


    /**
     * 网络类型判断
     */
    private boolean checkNetWorkCondition(String type) {
        boolean isShowNet = true;
        // all_condition passes without reading the network state. Every other value, including
        // null or an unknown string, fails unless it matches one of the branches below.
        if (!AD_CONN_TYPE_ALL.equals(type)) {
            int curNetState = Utils.getAppNetType(mContext);
            // wifi
            if (AD_CONN_TYPE_WIFI_CONN.equals(type)) {
                if (STAT_NET_WIFI != curNetState) {
                    isShowNet = false;
                }

            } else if (AD_CONN_TYPE_CONN.equals(type)) {// 任何网络
                // STAT_NET_UNKNOWN (4) fails here, so connected accepts only wifi, 3G or 2G.
                if (STAT_NET_WIFI != curNetState && STAT_NET_3G != curNetState && STAT_NET_2G != curNetState) {
                    isShowNet = false;
                }
            } else if (AD_CONN_TYPE_FAST_CONN.equals(type)) {
                if (STAT_NET_3G != curNetState && STAT_NET_WIFI != curNetState) {
                    isShowNet = false;
                }
            } else {
                isShowNet = false;
            }
        }
        return isShowNet;
    }

    private boolean checkTimeSpan(TimeSpan timeSpan) {
        boolean isShowByTime = true;
        if (timeSpan != null) {
            // A new SimpleDateFormat is built on every call, and it parses in the device's default
            // time zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                Date date = new Date(System.currentTimeMillis());
                if (timeSpan.startTime != null) {
                    Date startDate = format.parse(getFormatTime(timeSpan.startTime));
                    // The comparisons are strict, so a current time equal to the start or the end
                    // still passes. A null start or end leaves that side of the window open.
                    if (date.before(startDate)) {
                        isShowByTime = false;
                        Logger.d(TAG, "start date not come " + startDate.toString() + " now " + date.toString());
                        return false;
                    }
                }
                if (timeSpan.endTime != null) {
                    Date endDate = format.parse(getFormatTime(timeSpan.endTime));
                    if (date.after(endDate)) {
                        isShowByTime = false;
                        Logger.d(TAG, " end date is over " + endDate.toString() + " now " + date.toString());
                    }
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return isShowByTime;
    }


    /**
     * 检测本地记录
     */
    private boolean checkLocalAdOp(DoubanAds.DoubanAd ad) {
        AdOpRecord adRecord = AdOpRecordManager.getInstance(mContext).getAdOpRecord(ad.id);
        int hasShow = adRecord.getOneDayShowTimes();
        // Example: maxPerDay 3 with 2 shows today passes and with 3 shows fails. A maxPerDay of 0
        // or below means there is no daily limit.
        return (ad.maxPerDay <= 0 || (ad.maxPerDay > hasShow));
    }


    /**
     * 截取开头的 yyyy-MM-dd HH:mm:ss 部分，不匹配时原样返回
     */
    private String getFormatTime(String time) {
        // find() is not anchored, so the first date-time found anywhere in the string is taken,
        // not only a leading one. With no match the string is returned unchanged, and format.parse
        // may then throw.
        Matcher ma = FORMAT_PATTERN.matcher(time);
        if (ma.find()) {
            time = ma.group(1);
            Logger.d(TAG, " match format time " + time);
        }
        return time;
    }

}
