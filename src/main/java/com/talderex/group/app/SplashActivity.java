/*
 * Shows a launch screen that warms caches in the background and may show an ad before it opens the
 * logged-in or logged-out home activity. onCreate sets up the logo and starts background tasks.
 * These tasks migrate stored sessions once, prefetch group or topic lists, and fetch the channel
 * list. onCreate then asks the ad manager for a fragment and posts mShowAdRunnable two seconds
 * later. That runnable either goes home at once or shows the ad and posts mShowHomeRunnable for
 * the ad's duration. Ad taps cancel that post and go home early. Each route to home goes through
 * startAppActivity, whose hasStartApp flag lets it start home only once per instance.
 */
package com.talderex.group.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.talderex.ad.core.DoubanAdManager;
import com.talderex.ad.model.DoubanAds;
import com.talderex.ad.view.AdBaseFragment;
import com.talderex.ad.view.CommercialFragment;
import com.talderex.amonsul.MobileStat;
import com.talderex.group.GroupApplication;
import com.talderex.group.R;
import com.talderex.group.adapter.helper.GroupListViewHelper;
import com.talderex.group.adapter.helper.TopicsListViewHelper;
import com.talderex.group.service.CoreService;
import com.talderex.group.support.SafeAsyncTask.SafeAsyncTask;
import com.talderex.group.utils.ApiUtils;
import com.talderex.group.utils.CacheUtils;
import com.talderex.group.utils.StatUtils;
import com.talderex.group.utils.UIUtils;
import com.talderex.group.utils.Utils;
import com.talderex.model.Session;
import com.talderex.model.group.User;
import com.talderex.push.PushClient;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import natalya.io.FileCache;

public class SplashActivity extends SherlockFragmentActivity {

	private static final String TAG = "SplashActivity";
	/**
	 * Read once when the class loads; turns on the ad manager's test settings and the debug log
	 * lines.
	 */
	public static final boolean DEBUG = GroupApplication.isDebug();

	/**
	 * The task fields are kept so a later run can cancel the previous task before starting a new
	 * one.
	 */
	private InitGroupDataTask initGroupDataTask;
	private InitTopicDataTask initTopicDataTask;
	private InitChannelDataTask mInitChannelDataTask;

    /**
     * This flag is static, so it lasts across instances in one process: only the first onCreate in
     * a process logs the splash event.
     */
    private static boolean needSplash = true;
    /**
     * Set in initData and read again in UpgradeSessionTask.onSuccess to choose which prefetch task
     * runs after the migration.
     */
    private boolean login = false;
    /**
     * START_THEME and END_THEME bound the window in which isNeed360 returns true; both are parsed
     * with the pattern used there.
     */
    private final String START_THEME = "2014-08-01 00:00:00";
    private final String END_THEME = "2014-08-10 23:59:59";

    private ImageView splashImageMarket;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On later creations in the same process, home starts at once and the rest of onCreate
		// still runs; the hasStartApp guard keeps later calls from opening home a second time.
		if(!needSplash){
			startAppActivity();
		}
		else {
		    StatUtils.analysisShowSplashEvent(this);
		    needSplash = false;
		}

		// The layout must be set before initLogo, because initLogo looks up its view by id.
		setContentView(R.layout.act_splash);

        initLogo();
		initData();
		initAd();

		PushClient.getInstance(this).start();
	}

	@Override
	public void onDestroy() {

        // This guards the case where initAd never created the handler. Removing both runnables
        // keeps a destroyed activity from adding the ad fragment or launching home later.
        if (handler != null) {
            handler.removeCallbacks(mShowHomeRunnable);
            handler.removeCallbacks(mShowAdRunnable);
        }

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		DoubanAdManager.getInstance(this).onFinish();
		super.onPause();
		MobclickAgent.onPause(this);
	}

    /**
     * These fields are filled by the ad manager's callback. mShowAdRunnable reads them when it
     * fires, so an ad that arrives after that point is never shown.
     */
    private AdBaseFragment mAdFragment;
    private DoubanAds.DoubanAd mAd;
    private Handler handler;

    private void initAd() {
        DoubanAdManager doubanAdManager = DoubanAdManager.getInstance(this);
        if (DEBUG) {
            doubanAdManager.setDebug(true, "YOUR_AD_API_KEY", "api.talderex.com/",
                "api-client/2.0 com.talderex.DOUAdTest/1.0.8(8) Android/21 shamu motorola Nexus 6");
        }
        // The API host is set before the fragment request that uses it.
        doubanAdManager.setApiHost(GroupApplication.getBaseUrl());
        doubanAdManager.doCreateAdFragment(new DoubanAdManager.FragmentCreateListener() {
            @Override
            public void onSuccess(AdBaseFragment fragment, DoubanAds.DoubanAd ad) {
                mAdFragment = fragment;
                mAd = ad;
                if (fragment instanceof CommercialFragment) {
                    ((CommercialFragment) mAdFragment).setCornerMark(Color.WHITE);
                }
            }

            @Override
            public void onFailed(int errorCode) {
                StatUtils.analysisAddFailureErrorCode(SplashActivity.this, errorCode);
            }
        });

        // The handler is created on the main thread, so both runnables run on the UI thread. The
        // fixed 2000 ms delay is all the time the ad request gets.
        handler = new Handler();
        handler.postDelayed(mShowAdRunnable, 2000);
    }

    private Runnable mShowAdRunnable = new Runnable() {
        @Override
        public void run() {
            // No ad fragment arrived in time, or the request failed, so home opens with nothing
            // shown.
            if (mAdFragment == null) {
                startAppActivity();
            } else {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.container, mAdFragment, "ad");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                // commitAllowingStateLoss does not throw if state was already saved.
                // executePendingTransactions applies the replace right away, before the listener
                // is attached.
                ft.commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();

                mAdFragment.setFragmentListener(new AdBaseFragment.FragmentListener() {
                    @Override
                    public void onClose(DoubanAds.DoubanAd adInfo) {
                        try {
                            // This drops only the pending timed switch to home; startAppActivity's
                            // flag would also block a second start.
                            SplashActivity.this.handler.removeCallbacks(mShowHomeRunnable);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        startAppActivity();
                    }

                    @Override
                    public void onRedirectImg(DoubanAds.DoubanAd adInfo) {
                        // A tap counts only with a non-empty redirectUrl. Otherwise it is ignored
                        // and the display timer keeps running.
                        if (adInfo != null && !TextUtils.isEmpty(adInfo.redirectUrl)) {
                            try {
                                SplashActivity.this.handler.removeCallbacks(mShowHomeRunnable);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Home starts first and the URL then opens in a new task on top of it;
                            // any exception from parsing or launching is printed and ignored.
                            startAppActivity();
                            try{
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adInfo.redirectUrl));
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onRedirectBtn(DoubanAds.DoubanAd adInfo) {
                        // A button tap goes home first, then the button's target is handled.
                        if (adInfo != null) {
                            try {
                                SplashActivity.this.handler.removeCallbacks(mShowHomeRunnable);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            startAppActivity();
                            handleRedirectBtn(adInfo);
                        }
                    }
                });

                // The display time is in milliseconds: the ad's own duration when positive, else
                // 2000. For example, 5000 keeps the ad up five seconds, and 0 falls back to 2000.
                int duration = 2000;
                if (mAd != null && mAd.duration > 0) {
                    duration = mAd.duration;
                }

                if (DEBUG) {
                    Log.d(TAG, "duration:" + duration);
                }

                handler.postDelayed(mShowHomeRunnable, duration);
            }
        }
    };

    /**
     * Set on the first call to startAppActivity; later calls from the timer, ad taps or onCreate
     * see it and do nothing.
     */
    private boolean hasStartApp = false;
    private Runnable mShowHomeRunnable = new Runnable() {
        @Override
        public void run() {
            startAppActivity();
        }
    };

    /**
     * Only "open_screen" ads look at the app info. If the package is missing, the button URL is
     * handled as an external link. If it is installed, its redirect URL opens, or else the
     * package's launcher activity does. Any other ad type uses appRedirectUrl. A missing field
     * along any branch means nothing happens.
     */
    private void handleRedirectBtn(DoubanAds.DoubanAd ad) {
        if (TextUtils.equals(ad.type, "open_screen")) {
            if (ad.appInfo != null && !TextUtils.isEmpty(ad.appInfo.pkgName)) {
                if (!appIsInstall(this, ad.appInfo.pkgName)) {  // app not installed
                    if (ad.openScreenInfo != null && !TextUtils.isEmpty(ad.openScreenInfo.buttonUrl)) {
                        handleExternalUrl(ad.openScreenInfo.buttonUrl);
                    }
                } else { // installed
                    if (!TextUtils.isEmpty(ad.appInfo.redirectUrl)) {
                        startExternalActivity(ad.appInfo.redirectUrl);
                    } else { // no redirect url, launch the package
                        startPackageActivity(ad.appInfo.pkgName);
                    }
                }
            }
        } else if (!TextUtils.isEmpty(ad.appRedirectUrl)) {
            handleExternalUrl(ad.appRedirectUrl);
        }
    }

    /**
     * Opens the URL with ACTION_VIEW in a new task; failures are printed and the splash carries
     * on.
     */
    private void startExternalActivity(String url) {
        try {
            if (DEBUG) {
                Log.d(TAG, "startExternalActivity, url:" + url);
            }

            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns each "&amp;" back into "&", so "?a=1&amp;b=2" becomes "?a=1&b=2". Links matching the
     * pattern or under the base URL go to the APK download service and all others to the in-app
     * web view. Either way the splash then finishes.
     */
    private void handleExternalUrl(String url) {
        try {
            if (url != null) {
                url = url.replace("&amp;", "&");
            } else {
                finish();
            }

            if (DEBUG) {
                Log.d(TAG, "handleExternalUrl, url:" + url);
            }

            // Matches http or https on the pattern's domain or any subdomain, with an optional
            // port and any path.
            final String PATTERN_URL_DOUBANAPP = "https?://([\\w-]+\\.)*douban\\.com(:\\d+)?/.*";
            // The service's own links (under the base URL, where its hosts resolve) are APK downloads too.
            if (url.matches(PATTERN_URL_DOUBANAPP) || url.startsWith(GroupApplication.getBaseUrl() + "/")) {
                CoreService.startDownloadApk(SplashActivity.this, url);
            } else {
                UIUtils.openWebView(SplashActivity.this, url, null);
            }
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * exception is how absence is detected; the flag is set only if the call returns.
     */
    private boolean appIsInstall(Context context, String pkg) {
        PackageManager packageManager = context.getPackageManager();
        boolean app_installed = false;
        try {
            packageManager.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return app_installed;
    }

    private void startPackageActivity(String pkgName) {
        // getLaunchIntentForPackage returns null when the package has no launcher activity;
        // nothing is started then.
        Intent intent = getPackageManager().getLaunchIntentForPackage(pkgName);
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * The market logo is visible only when the channel meta-data equals the checked string,
     * ignoring case, and isNeed360 reports that now is inside the theme window; otherwise the logo
     * is GONE.
     */
    private void initLogo() {
        splashImageMarket = (ImageView) findViewById(R.id.logo_market);
        boolean is360 = false;
        try {
            // equalsIgnoreCase is called on the literal, so a missing meta-data value just gives
            // false.
            is360 = "360_market".equalsIgnoreCase(getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData
                    .getString("UMENG_CHANNEL"));
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
        if (is360 && isNeed360()) {
            splashImageMarket.setVisibility(View.VISIBLE);
            splashImageMarket.setImageResource(R.drawable.logo_360);
        } else {
            splashImageMarket.setVisibility(View.GONE);
        }

    }

    /**
     * The stored flag marks that the one-time session migration has run. If it has, prefetching
     * starts now; if not, UpgradeSessionTask migrates first and starts the same prefetch from its
     * onSuccess. The channel list is fetched in both cases.
     */
    private void initData() {

        // A user counts as logged in when a stored session exists with a non-zero user id.
        login = Session.get(this) != null && Session.get(this).userId != 0;
        if (Utils.getBoolean(SplashActivity.this, "version_update_150", false)) {
            if (login) {
                MobileStat.onBind(this, Session.get(this).userId);
                if(initTopicDataTask!=null){
                    initTopicDataTask.cancel(true);
                }
                initTopicDataTask = new InitTopicDataTask();
                initTopicDataTask.execute();

            } else {
                if(initGroupDataTask !=null){
                    initGroupDataTask.cancel(true);
                }
                initGroupDataTask = new InitGroupDataTask();
                initGroupDataTask.execute();
            }

        } else {

            new UpgradeSessionTask().execute();

        }
		startInitChannelTask();

    }

    /**
     * Returns 1 when cached guessed groups already exist, and 0 on any exception. Returns -1 when
     * the cache was empty and getRefreshData(0, 30) was called on the helper.
     */
    public class InitGroupDataTask extends SafeAsyncTask<Integer> {

        @Override
        public Integer call() throws Exception {

            int success = 0;
            try {
                GroupListViewHelper listViewHelper = new GroupListViewHelper(SplashActivity.this, 22, "\u8c46\u74e3\u731c");
                String recommendGroupsJson = FileCache.getString(SplashActivity.this.getApplicationContext(),
                        "fc_guess_groups_unlogin");
                if (recommendGroupsJson == null){
                    listViewHelper.getRefreshData(0, 30);
                    success = -1;
                } else{
                    success = 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
                success = 0;
            }
            return success;
        }

    }

    /**
     * Same result codes as InitGroupDataTask, but for the home topic timeline, calling
     * getRefreshData(0, 20) when nothing is cached.
     */
    public class InitTopicDataTask extends SafeAsyncTask<Integer> {

        @Override
        public Integer call() throws Exception {

            int success = 0;
            try {
                TopicsListViewHelper topicsListViewHelper = new TopicsListViewHelper(SplashActivity.this, 0);
                // The cache key is Utils.getCurrentUserKey applied to the base key
                // "fc_home_topics".
                String timelineJson = FileCache.getString(GroupApplication.getGroupApplication(),
                        Utils.getCurrentUserKey(GroupApplication.getGroupApplication(), "fc_home_topics"));
                if (timelineJson == null) {
                    topicsListViewHelper.getRefreshData(0, 20);
                    success = -1;
                } else {
                    success = 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
                success = 0;
            }

            return success;
        }

    }

	private void startAppActivity() {
        if(!hasStartApp){
            hasStartApp = true;
            Intent startActivityIntent;

            // The account controller's login state, not the session read in initData, decides
            // which home activity opens.
            if(GroupApplication.getGroupApplication().getAccountController().isLogin()){
                startActivityIntent = new Intent(this, HomeActivity.class);
            } else {
                startActivityIntent = new Intent(this, UnLoginHomeActivity.class);
            }

            // The launch intent's data URI is forwarded. When there is one, NEW_TASK and CLEAR_TOP
            // are added, so an existing home instance in the task comes forward with the
            // activities above it cleared.
            Intent intent =  getIntent();
            if(intent != null){
                startActivityIntent.setData(intent.getData());
                if(intent.getData() != null){
                    startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
            }
            startActivity(startActivityIntent);
            finish();
        }
	}

	/**
	 * The task object is created on first use and kept in mInitChannelDataTask.
	 */
	private void startInitChannelTask(){
		if (mInitChannelDataTask == null){
			mInitChannelDataTask = new InitChannelDataTask();
		}
		mInitChannelDataTask.execute();
	}

    /**
     * True only when the current time lies strictly between START_THEME and END_THEME, parsed in
     * the device's default locale and time zone; a parse failure gives false.
     */
    private boolean isNeed360() {
        Date currentTime = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            Date begin = sdf.parse(START_THEME);
            Date end = sdf.parse(END_THEME);
            if (currentTime.getTime() > begin.getTime() && currentTime.getTime() < end.getTime()) {
                return true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Rewrites stored sessions through Session.save. The current session is saved first, with the
     * JSON stored under "screen_user" saved as that user's database record. Then one session is
     * saved for each user in the database, with its tokens read from the old preferences file.
     */
    public class UpgradeSessionTask extends SafeAsyncTask<Void>{
        private String getCurrentKey(long uid, String key) {
            // Builds the old per-user preference key: uid 42 and "access_token" give
            // "42_access_token".
            String format = "%d_%s";
            return String.format(format, uid, key);
        }


        @Override
        public Void call() throws Exception {
            Context context = GroupApplication.getGroupApplication();
            SharedPreferences pref  = context.getSharedPreferences("douban_session", Context.MODE_PRIVATE);
            ArrayList<User> users =   GroupApplication.getGroupApplication().getDB().getUsers();
            // One Session object is reused for every save; each field is overwritten before each
            // save.
            Session session = new Session();

            String json = Utils.getString(SplashActivity.this, "screen_user");
            // The current session is copied only when both a stored session and non-empty user
            // JSON exist.
            if(Session.get(SplashActivity.this)!=null && json!=null&&!json.equals("")){
                Session oldSession =  Session.get(SplashActivity.this);
                session.userId = oldSession.userId;
                session.accessToken = oldSession.accessToken;
                session.refreshToken = oldSession.refreshToken;
                session.expiresIn = oldSession.expiresIn;
                session.create = oldSession.create;
                session.save(context, false);
                GroupApplication.getGroupApplication().getDB().saveUser(String.valueOf(oldSession.userId),json);
            }

            for(User user:users) {
                session.userId = Long.parseLong(user.id);
                // Missing old keys default to an empty token and to 0 for the expiry and creation
                // times.
                session.accessToken =  pref.getString(getCurrentKey(Long.parseLong(user.id), "access_token"), "");
                session.refreshToken = pref.getString(getCurrentKey(Long.parseLong(user.id), "refresh_token"), "");
                session.expiresIn = pref.getLong(getCurrentKey(Long.parseLong(user.id), "expires_in"), 0l);
                session.create = pref.getLong(getCurrentKey(Long.parseLong(user.id), "create"), 0l);
                session.save(context, false);

            }

            return null;
        }

        @Override
        protected void onSuccess(Void aVoid) throws Exception {
            super.onSuccess(aVoid);
            Utils.setBoolean(SplashActivity.this, "version_update_150", true);

            if (login) {
                MobileStat.onBind(SplashActivity.this, Session.get(SplashActivity.this).userId);
                if(initTopicDataTask!=null){
                    initTopicDataTask.cancel(true);
                }
                initTopicDataTask = new InitTopicDataTask();
                initTopicDataTask.execute();

            } else {
                if(initGroupDataTask !=null){
                    initGroupDataTask.cancel(true);
                }
                initGroupDataTask = new InitGroupDataTask();
                initGroupDataTask.execute();
            }
        }
    }

	/**
	 * Fetches the channel list on the background thread and stores it under the same key in both
	 * the file cache and the in-memory CacheUtils.
	 */
	private class InitChannelDataTask extends SafeAsyncTask<Void>{
		@Override
		public Void call() throws Exception {
			String channelsData = ApiUtils.getChannels();
			FileCache.set(GroupApplication.getGroupApplication(), "fc_key_channel", channelsData);
            CacheUtils.getInstance().set("fc_key_channel", channelsData);
			return null;
		}
	}

}
