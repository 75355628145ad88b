package com.talderex.group;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.talderex.api.Api;
import com.talderex.api.scope.group.GroupApi;
import com.talderex.api.scope.group.MailThreadApi;
import com.talderex.api.scope.lifestream.LifeStreamApi;
import com.talderex.group.controller.AccountController;
import com.talderex.group.controller.ArteryController;
import com.talderex.group.controller.ChannelController;
import com.talderex.group.controller.DataController;
import com.talderex.group.controller.NotificationController;
import com.talderex.group.controller.TaskController;
import com.talderex.group.controller.TopicController;
import com.talderex.group.model.GroupDB;
import com.talderex.group.utils.Consts;
import com.talderex.group.utils.ImageUtils;
import com.talderex.group.utils.StatUtils;
import com.talderex.model.Session;
import com.umeng.analytics.MobclickAgent;

import natalya.util.Utils;

/**
 * The application: builds the API client and its scopes, the database and the controllers once
 * per process, and hands them out through the static getters.
 */
public class GroupApplication extends Application {

    /**
     * System property that points every API URL (and every other host the app names) at another
     * server, e.g. http://127.0.0.1:8080 for local runs.
     */
    public static final String PROPERTY_BASE_URL = "talderex.base_url";
    public static final String DEFAULT_BASE_URL = "https://api.talderex.com";

    private static GroupApplication sInstance;
    private static boolean sDebug;
    private static int sVersionCode;
    private static String sVersionName;
    private static String sChannel;
    private static volatile boolean sNeedUpdateContacts;

    private static Api sApi;
    private static GroupApi sGroupApi;
    private static LifeStreamApi sLifeStreamApi;
    private static MailThreadApi sMailThreadApi;

    private GroupDB mDB;
    private DataController mDataController;
    private NotificationController mNotificationController;
    private AccountController mAccountController;
    private ArteryController mArteryController;
    private TopicController mTopicController;
    private ChannelController mChannelController;

    /**
     * Scheme, host and port of the API server, without a trailing slash.
     */
    public static String getBaseUrl() {
        return System.getProperty(PROPERTY_BASE_URL, DEFAULT_BASE_URL);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        sDebug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        initPackageInfo();

        mDB = new GroupDB(this);
        TaskController.getInstance().initialize(this);

        // A single session stored by old versions moves into the multi-account store first.
        Session.upgradeFromOld(this);
        sApi = new Api.Builder(this)
                .setBaseUrl(getBaseUrl())
                .setApiKey(Consts.API_KEY)
                .setSecret(Consts.PRIVATE_KEY)
                .setRedirectUri(Consts.REDIRECT_URI)
                .setUdid(Utils.generateUUID(this))
                .setUserAgent(buildUserAgent())
                .setSession(Session.get(this))
                .setDebug(sDebug)
                .setConnectTimeout(Consts.DEFAULT_CONNECT_TIMEOUT)
                .setReadTimeout(Consts.DEFAULT_READ_TIMEOUT)
                .build();
        sGroupApi = new GroupApi(sApi);
        sLifeStreamApi = new LifeStreamApi(sApi);
        sMailThreadApi = new MailThreadApi(sApi);

        ImageLoader.getInstance().init(ImageUtils.getDefaultImageLoaderConfiguration(this, sDebug));

        mDataController = new DataController(this);
        mNotificationController = new NotificationController(this);
        mAccountController = new AccountController(this);
        mArteryController = new ArteryController(this);
        mTopicController = new TopicController(this);
        mChannelController = new ChannelController(this);

        MobclickAgent.setDebugMode(sDebug);
        StatUtils.init(this);
    }

    private void initPackageInfo() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            sVersionCode = info.versionCode;
            sVersionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            sVersionCode = 0;
            sVersionName = null;
        }
        try {
            Bundle metaData = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            sChannel = metaData == null ? null : metaData.getString("UMENG_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            sChannel = null;
        }
    }

    /**
     * api-client/2.0 pkg/version(code) Android/sdk device maker model
     */
    private String buildUserAgent() {
        return "api-client/2.0 " + getPackageName() + "/" + sVersionName + "(" + sVersionCode + ")"
                + " Android/" + Build.VERSION.SDK_INT + " " + Build.DEVICE + " "
                + Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static GroupApplication getGroupApplication() {
        return sInstance;
    }

    public static Api getApi() {
        return sApi;
    }

    public static GroupApi getGroupApi() {
        return sGroupApi;
    }

    public static LifeStreamApi getLifeStreamApi() {
        return sLifeStreamApi;
    }

    public static MailThreadApi getMailThreadApi() {
        return sMailThreadApi;
    }

    /**
     * The Api's own Gson (fields without @Expose are skipped); also used for caches and the DB.
     */
    public static Gson getGson() {
        return sApi.getGson();
    }

    /**
     * True for a debuggable build. False until the application has been created.
     */
    public static boolean isDebug() {
        return sDebug;
    }

    public static int getVersionCode() {
        return sVersionCode;
    }

    public static String getVersionName() {
        return sVersionName;
    }

    /**
     * The market channel from the manifest's UMENG_CHANNEL meta-data, or null when none is set.
     */
    public static String getDoubanChannel() {
        return sChannel;
    }

    /**
     * Set when the contact list should be fetched again on the next open of the contacts screen.
     */
    public static void setNeedUpdateContacts(boolean need) {
        sNeedUpdateContacts = need;
    }

    public static boolean getNeedUpdateContacts() {
        return sNeedUpdateContacts;
    }

    /**
     * An indeterminate progress dialog with the given message; the caller shows and dismisses it.
     */
    public static Dialog makeGoingDialog(Context context, int messageId) {
        return com.talderex.group.utils.Utils.makeGoingDialog(context, messageId);
    }

    public GroupDB getDB() {
        return mDB;
    }

    public DataController getDataController() {
        return mDataController;
    }

    public NotificationController getNotificationController() {
        return mNotificationController;
    }

    public AccountController getAccountController() {
        return mAccountController;
    }

    public ArteryController getArteryController() {
        return mArteryController;
    }

    public TopicController getTopicController() {
        return mTopicController;
    }

    public ChannelController getChannelController() {
        return mChannelController;
    }
}
