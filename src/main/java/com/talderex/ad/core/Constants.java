/*
 * Shared values for the ad code. They include the network-state codes that AdDataFilter compares,
 * the statistics action names, and the ad type and connection type strings matched against ad
 * fields. They also hold the storage keys and the success code for statistics uploads.
 */
package com.talderex.ad.core;

public class Constants {

    public static final String AD_LIB_VERSION = "1.0.3";



    // 一天毫秒数
    public static final long ONE_DAY_TIME_MILS = 24 * 3600 * 1000L;

    /**
     * STAT_NET_UNKNOWN (4) satisfies only the all_condition connection type in AdDataFilter. Note
     * that 3G is 2 and 2G is 3.
     */
    public static final int STAT_NET_UNKNOWN = 4;
    public static final int STAT_NET_WIFI = 1;
    public static final int STAT_NET_2G = 3;
    public static final int STAT_NET_3G = 2;

    public static final String ADSTAT_ACTION_IMPRESSION = "impression";
    public static final String ADSTAT_ACTION_CLICKED = "clicked";
    public static final String ADSTAT_ACTION_CLOSED = "closed";
    public static final String ADSTAT_ACTION_AUTO_CLOSED = "auto_closed";
    public static final String AD_TYPE_PROMOTION = "promote";
    public static final String AD_TYPE_COMMERCIAL = "commercial";
    public static final String AD_TYPE_OPEN_SCREEN = "open_screen";
    public static final int API_VERSION = 2;

    // API
    public static final String AD_SHOW_PLACE = "splash_screen";

    // 发送获取广告
    public static final int ERROR_CODE_NO_ADS = 1;
    public static final int ERROR_CODE_EXCEPTION = 2;


    public static final int DEFAULT_CHECK_HOUR = 24;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 is computed in int arithmetic before widening to long. It
     * stays within int range only while DEFAULT_CHECK_HOUR is at most 596.
     */
    public static final long DEFAULT_REQUEST_TIME_ZONE = DEFAULT_CHECK_HOUR * 60 * 60 * 1000;
    public static final String SP_KEY_LAST_REQUEST_TIME = "sp_key_ad_last_request_time";

    public static final String DEBUG_FAKE_DATA = "debug_fake_data";


    // 网络类型
    public static final String AD_CONN_TYPE_ALL = "all_condition";
    /**
     * checkNetWorkCondition recognises only these three values and all_condition. Any other
     * connType makes the ad invalid.
     */
    public static final String AD_CONN_TYPE_WIFI_CONN = "wifi_connected";
    public static final String AD_CONN_TYPE_CONN = "connected";
    public static final String AD_CONN_TYPE_FAST_CONN = "fast_connected";

    public static final String FILE_KEY_DOUBAN_ADS  = "file_key_douban_ads";

    /**
     * 返回的状态
     */
    public static final int ADSTAT_RESPONSE_OK = 0;
}
