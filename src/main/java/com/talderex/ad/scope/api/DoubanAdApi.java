/*
 * Fetches ads and reports ad statistics through an Api built with default settings, adding the
 * slot size and optional client channel to every call. requestDoubanAds sends a GET to the ads
 * endpoint and reportAdStat a POST to the stats endpoint, each parsing the JSON reply with the
 * Api's Gson. In debug mode either endpoint can be swapped for a test URL. The remaining setters
 * forward to the wrapped Api.
 */
package com.talderex.ad.scope.api;

import android.content.Context;
import android.text.TextUtils;

import com.talderex.ad.model.AdStatResponse;
import com.talderex.ad.model.DoubanAds;
import com.talderex.ad.scope.api.http.RequestParams;
import com.talderex.ad.utils.Logger;

import java.io.IOException;

/**
 * <p>抓取广告与上报</p>
 */
public class DoubanAdApi {
    private static String TAG = "DoubanAdApi";

    // 广告位的高度
    private int mHeight;
    // 广告位的宽度
    private int mWidth;
    // 设备的dpi
    private float mDensityDpi = 0;
    // 测试期间使用
    private String mDebugRequestUrl = null;
    private String mDebugReportUrl = null;
    // Api出口
    private Api mApi;
    // 广告渠道，可选的
    private String mClient;

    public DoubanAdApi(Context context, boolean isDebug) {
        // No session is ever given to this Api, so getSession stays null: requests carry no uid
        // parameter and no Authorization header.
        mApi = new Api.Builder(context)
                .setDebug(isDebug).build();
    }

    public void setClient(String client) {
        mClient = client;
    }

    public String getClient() {
        return mClient;
    }

    private void addClient(RequestParams p) {
        // The client parameter is added only when a channel was set; null leaves it out.
        if (mClient != null) {
            p.put("client", mClient);
        }
    }

    /**
     * 设置接口url中的height、width参数
     */
    public void setHeightWidth(int h, int w) {
        mHeight = h;
        mWidth = w;
        Logger.d(TAG, "setHeight:" + h + ", width:" + w);
    }

    public void setDensityDpi(float dpi) {
        mDensityDpi = dpi;
    }

    /**
     * <p>获取豆瓣的广告数据</p>
     *
     * @return DoubanAds
     * @throws IOException
     * @throws ApiError
     */
    public DoubanAds requestDoubanAds() throws IOException, ApiError {
        final String url;
        if (mApi.isDebug() && !TextUtils.isEmpty(mDebugRequestUrl)) {
            url = mDebugRequestUrl;
        } else {
            url = mApi.url("/v2/app_ads/ads", true);
        }
        RequestParams p = new RequestParams();
        p.put("height", String.valueOf(mHeight));
        p.put("width", String.valueOf(mWidth));
        p.put("apiversion", String.valueOf(2));
        // A dpi of 0, the default, leaves the parameter out.
        if (mDensityDpi != 0) {
            p.put("dpi", String.valueOf(mDensityDpi));
        }
        addClient(p);
        // get adds apikey and udid to these params before sending; the body is then parsed as
        // DoubanAds.
        return mApi.getGson().fromJson(mApi.get(url, p), DoubanAds.class);
    }

    /**
     * 向广告平台上报数据
     *
     * @param adStat 广告统计数据
     * @return 上报结果
     */
    public AdStatResponse reportAdStat(String adStat)
            throws IOException, ApiError {
        final String url;
        if (mApi.isDebug() && !TextUtils.isEmpty(mDebugReportUrl)) {
            url = mDebugReportUrl;
        } else {
            url = mApi.url("/v2/app_ads/ads_stat", true);
        }
        RequestParams p = new RequestParams();
        p.put("height", String.valueOf(mHeight));
        p.put("width", String.valueOf(mWidth));
        p.put("r", adStat);
        addClient(p);
        // addApiKey true puts apikey into the form parameters, while post appends udid to the URL
        // query rather than the form.
        return mApi.getGson().fromJson(mApi.post(url, p, true), AdStatResponse.class);
    }

    // 调试时使用
    public DoubanAdApi setDebugRequestUrl(String url) {
        mDebugRequestUrl = url;
        return this;
    }

    public DoubanAdApi setDebugReportUrl(String url) {
        mDebugReportUrl = url;
        return this;
    }

    // 设置调试模式，可以触发内部的log
    public DoubanAdApi setDebug(boolean isDebug) {
        mApi.setDebug(isDebug);
        return this;
    }

    public DoubanAdApi setApiKey(String key) {
        mApi.setApiKey(key);
        return this;
    }

    public DoubanAdApi setApiHost(String host) {
        mApi.setApiHost(host);
        return this;
    }

    public DoubanAdApi setUserAgent(String ua) {
        mApi.setUserAgent(ua);
        return this;
    }

    public DoubanAdApi setUdid(String udid) {
        mApi.setUdid(udid);
        return this;
    }
}
