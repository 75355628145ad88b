/*
 * Constants for building and recognising links and intents: URL schemes and domains, action names,
 * and format strings for in-app URIs. Each format string takes a single argument in position 1.
 */
package com.talderex.group.utils;

public class IntentUtils {

    public static final String TAG = IntentUtils.class.getSimpleName();

    public static final String SCHEME_HTTP = "http";

    public static final String SCHEME_HTTPS = "https";

    public static final String SCHEME_DOUBAN = "natalya";

    public static final String DOMAIN_DOUBAN = "talderex.com";

    public static final String DOMAIN_FM = "douban.fm";

    public static final String INTENT_HOST = "shuo";

    public static final String INTENT_PHOTO_FORMAT = SCHEME_DOUBAN + "://" + INTENT_HOST + "/photo/%1$s";

    public static final String INTENT_ALBUM_FORMAT = SCHEME_DOUBAN + "://" + INTENT_HOST + "/album/%1$s";

    public static final String INTENT_TOPIC_FORMAT = SCHEME_DOUBAN + "://" + INTENT_HOST + "/topic/%1$s";

    public static final String INTENT_NOTE_FORMAT = SCHEME_DOUBAN + "://" + INTENT_HOST + "/note/%1$s";

    public static final String INTENT_USER_FORMAT = SCHEME_DOUBAN + "://" + INTENT_HOST + "/people/%1$s";

    public static final String INTENT_STATUS_FORMAT = SCHEME_DOUBAN + "://" + INTENT_HOST + "/status/%1$s";

    public static final String DOUBAN_SITE = "site.talderex.com";

    public static final String ACTION_DOUBAN_SHUO = "com.talderex.shuo";

    public static final String ACTION_DOUBAN_GROUP = "com.talderex.group";

    public static final String ACTION_DOUBAN_FM =  "com.talderex.radio";

    public static final String ACTION_DOUBAN_EVENT = "com.talderex.event";

    public static final String ACTION_DOUBAN_MOVIE = "com.talderex.movie";
    
    public static final String ACTION_DOUBAN_ONLINE = "com.talderex.online";
    
    public static final String ACTION_DOUBAN_READ = "com.talderex.book.reader";
    
}
