/*
 * Runs a launch-screen ad as one shared instance for the whole process. It reads the cached ad
 * data, filters it, picks one ad at random and either shows it through a LaunchController or hands
 * a ready fragment to a caller. It also fetches fresh ads from the network when the last fetch
 * that returned ads is older than the ad set's sleep time. Disk and network work runs on a fixed
 * pool of five threads. Showing and timed closing go through AdHandler messages on the looper of
 * the thread that first called getInstance. Each scheduling step clears the handler's queue first,
 * so only one show or close is ever pending.
 */
package com.talderex.ad.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.talderex.ad.image.ImageLoader;
import com.talderex.ad.model.AdLaunchRes;
import com.talderex.ad.model.DoubanAds;
import com.talderex.ad.model.DoubanAds.DoubanAd;
import com.talderex.ad.scope.api.DoubanAdApi;
import com.talderex.ad.scope.api.JsonUtils;
import com.talderex.ad.utils.AdFragmentCreator;
import com.talderex.ad.utils.Logger;
import com.talderex.ad.utils.NetUtils;
import com.talderex.ad.utils.SharedPrefenrencesUtils;
import com.talderex.ad.utils.Utils;
import com.talderex.ad.view.AdBaseFragment;
import com.talderex.ad.view.DefaultFragment;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class DoubanAdManager {

	private static final String TAG = DoubanAdManager.class.getName();
	/**
	 * Created lazily under the class lock in getInstance and never cleared.
	 */
	private static DoubanAdManager mInstance;

	private static final int HANDLE_MSG_AUTO_CLOSE = 1;
	private static final int HANDLE_MSG_SHOW_AD = 2;

	/**
	 * Milliseconds the default screen stays up before the flow moves on, if no ad show has been
	 * scheduled by then.
	 */
	private static final int DEFAULT_AD_DELAY = 3 * 1000;

	private AdDataFilter mAdDataFilter;

	private LaunchController mLaunchController;
	private DoubanAdApi mDoubanAdApi;
	/**
	 * Carries both the show and the auto-close timers; every sender empties its queue first, so a
	 * new timer always replaces the old one.
	 */
	private AdHandler mHandler;

	/**
	 * One object shared by every LaunchController and fragment this manager creates, so the
	 * setters below change what later screens use.
	 */
	private AdLaunchRes mAdLaunchRes;
	private Context mContext;
	private ThreadPoolExecutor mThreadPool;

	public static interface FragmentCreateListener {
		public void onSuccess(AdBaseFragment fragment, DoubanAd adInfo);
		public void onFailed(int code);
	}

	public static interface CallBack {
		public void onCallBack(int state, String response);
	}

	/**
	 * Keeps only the application context, so the singleton does not hold on to the calling
	 * activity. The no-argument Handler passed to ImageLoader and AdHandler both bind to the
	 * calling thread's looper.
	 */
	private DoubanAdManager(Context context) {
		mContext = context.getApplicationContext();
		mThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(5);
		mAdDataFilter = new AdDataFilter(mContext);		
		mHandler = new AdHandler();
		mAdLaunchRes = new AdLaunchRes();
		ImageLoader.getInstance().init(mContext, new Handler());
		AdStatManager.getInstance().init(mContext);
		initDoubanAdApi(false);
	}

	private void initDoubanAdApi(boolean debug) {
		mDoubanAdApi = new DoubanAdApi(mContext, debug);
		// The status bar height is taken off the display height, so the API is told the area an ad
		// can actually fill.
		int height = Utils.getAppDisplayHeight(mContext) - Utils.getStatusBarHeight(mContext);
		mDoubanAdApi.setHeightWidth(height, Utils.getAppDisplayWidth(mContext));
		mDoubanAdApi.setDensityDpi(Utils.getDisplayDensity(mContext));
	}

	/**
	 * The first caller's application context is kept for the life of the process; later calls
	 * ignore their argument.
	 */
	public static synchronized DoubanAdManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new DoubanAdManager(context);
		}
		return mInstance;
	}
	
	public DoubanAdManager setDebug(boolean isDebug) {
		mDoubanAdApi.setDebug(isDebug);
		return this;
	}

	public DoubanAdManager setLogoImage(int resId) {
		mAdLaunchRes.setLogo(resId);
		return this;
	}

	public DoubanAdManager setBottomImage(int resId) {
		mAdLaunchRes.setBottom(resId);
		return this;
	}

	public DoubanAdManager setCornerMarker(int resId) {
		mAdLaunchRes.setCornerMark(resId);
		return this;
	}

	public DoubanAdManager setBackground(int resId) {
		mAdLaunchRes.setBackground(resId);
		return this;
	}

	public DoubanAdManager setBottomText(String text) {
		mAdLaunchRes.setBottomText(text);
		return this;
	}

	public DoubanAdManager setUdid(String udid) {
		mDoubanAdApi.setUdid(udid);
		return this;
	}

	/**
	 * Host or full base URL (scheme://host[:port]) of the ad API.
	 */
	public DoubanAdManager setApiHost(String host) {
		mDoubanAdApi.setApiHost(host);
		return this;
	}

	/**
	 * Unlike setDebug(boolean), both overloads also switch the global Logger.
	 */
	public void setDebug(boolean isDebug, String apikey, String host,
			String userAgent) {
		Logger.setDebug(isDebug);
		mDoubanAdApi.setDebug(isDebug).setApiKey(apikey).setApiHost(host).setUserAgent(userAgent);
	}

	public void setDebug(boolean isDebug, String url, String statUrl) {
		Logger.setDebug(isDebug);
		mDoubanAdApi.setDebug(isDebug).setDebugRequestUrl(url).setDebugReportUrl(statUrl);
	}

	public void setLaunchRes(int logoId, int bottomId, int background) {
		// In the overloads below, -1 marks an absent resource id and "" an absent bottom text.
		setLaunchRes(logoId, bottomId, "", background, -1);
	}

	public void setLaunchRes(int logoId, String bottomText, int backGround) {
		setLaunchRes(logoId, -1, bottomText, backGround, -1);
	}

	public void setLaunchRes(int logoId, int bottomId, int backGround, int cornerMarkId) {
		setLaunchRes(logoId, bottomId, "", backGround, cornerMarkId);
	}

	public void setLaunchRes(int logoId, String bottomText, int backGround, int cornerMarkId) {
		setLaunchRes(logoId, -1, bottomText, backGround, cornerMarkId);
	}

	@Deprecated
	public void setLaunchRes(int logoId, int bottomId, String bottomText, int backGround, int cornerMarkId) {
		setLogoImage(logoId).setBottomImage(bottomId).setBottomText(bottomText).setBackground(backGround).setCornerMarker(cornerMarkId);
	}

	@Deprecated
	public void setDefaultLaunchRes(int logoId, int bottomId, int backGround) {
		setLaunchRes(logoId, bottomId, backGround, -1);
	}

	@Deprecated
	public void setDefaultLaunchRes(int logoId, String bottomText, int backGround) {
		setLaunchRes(logoId, -1, bottomText, backGround, -1);
	}
	/**
	 * The Handler is made on the calling thread, so that thread needs a Looper, and both callbacks
	 * are delivered on it. Failure codes: 1 means nothing was left after filtering, 2 means an
	 * exception was thrown, and 0 means ads existed but no usable fragment could be built.
	 */
	public void doCreateAdFragment(final FragmentCreateListener fragmentCreateListener) {
		final Handler handler = new Handler();
		mThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				DoubanAds doubanAds = null;
				int errorCode = 0;
				try {
					doubanAds = mAdDataFilter.dataFilter(AdManagerHelper.getLocalData(mContext));
					if (doubanAds != null) {
						Logger.d(TAG, "doCreateAdFragment after filter "+doubanAds.toString());
					}
					if (doubanAds != null && doubanAds.doubanAdList != null && doubanAds.doubanAdList.size() > 0) {
						final DoubanAd ad = Utils.getRandomAd(doubanAds);
						ImageLoader.getInstance().doLoadImage(ad.contentUrl, null);
						final AdBaseFragment fragment = AdFragmentCreator.createAdFragment(ad, mAdLaunchRes);
						// A DefaultFragment counts as a failure here, because the caller asked for
						// an ad.
						if (fragment != null && !(fragment instanceof DefaultFragment)) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (fragmentCreateListener != null) {
										fragmentCreateListener.onSuccess(fragment, ad);
									}
								}
							});
							// Leaves run() before onFailed is posted, but the finally block below
							// still runs first.
							return;
						} 
					}else{
						errorCode = 1;
					}
				} catch (Exception e) {
					errorCode = 2;
					e.printStackTrace();
				}
				finally{
					// Runs on every path, including the success return, so a possible refresh is
					// checked each time a fragment is requested.
					checkDataRequest(doubanAds,null);
				}
				final int fErrorCode = errorCode;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (fragmentCreateListener != null) {
							fragmentCreateListener.onFailed(fErrorCode);
						}
					}
				});
			}
		});
	}

	public void launchAd(FragmentActivity activity, int containerId, Class nextActivityClass) {
		// The user left through an ad redirect and has now come back. The old controller is
		// reused, the default screen is shown again, and the flow moves on after one second.
		// Clearing the flag lets the next launch run normally.
		if (mLaunchController != null && mLaunchController.isOnRedirect()) {
			autoCloseAd(1000);
			mLaunchController.setOnRedirect(false);
			return;
		}
		mLaunchController = null;
		mLaunchController = new LaunchController(activity, containerId,mAdLaunchRes, nextActivityClass);
		// This must come after the controller is built, because autoCloseAd calls showDefault on
		// it. It runs on the caller's thread before any loading starts.
		autoCloseAd(DEFAULT_AD_DELAY);
		mThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				try {
					DoubanAds doubanAds = mAdDataFilter.dataFilter(AdManagerHelper.getLocalData(mContext));
					if (doubanAds != null) {
						Logger.d(TAG, " after filter "+doubanAds.toString());
					}
					if (doubanAds != null && doubanAds.doubanAdList != null && doubanAds.doubanAdList.size() > 0) {
						DoubanAd ad = Utils.getRandomAd(doubanAds);
						// Replaces the pending three-second close with a show one second later.
						// For example, if the data is ready after 0.5 s, the ad appears at about
						// 1.5 s. If loading takes longer than three seconds, the close has already
						// started the next activity, and the controller's activity check stops the
						// show.
						showAd(ad);
						ImageLoader.getInstance().doLoadImage(ad.contentUrl, null);
					}
					checkDataRequest(doubanAds,null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Without a network connection nothing runs and the callback is never called.
	 */
	public void doRequestData(final CallBack callBack){
		if (Utils.isNetworkAvailable(mContext)) {
			Logger.d(TAG, " requestData Check");
			mThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					// This pool thread gets a Looper because code run below may need a Handler;
					// the loop is not run, so the thread returns to the pool when done.
					if (Looper.myLooper() == null) {
						Looper.prepare();
					}
					try {
						// The callback always gets state 0; this text marks a failed fetch.
						String ret = "Error GET AD info";
						DoubanAds dbAds = mDoubanAdApi.requestDoubanAds();
						if (dbAds != null) {
							ret = JsonUtils.getGson().toJson(dbAds);
							AdManagerHelper.downloadImage(dbAds);
						}						
						if (callBack != null) {
							callBack.onCallBack(0, ret);
						}
						AdManagerHelper.saveData(mContext, dbAds);
						// The timestamp only moves when ads came back. An empty or failed fetch
						// leaves it alone, so the next checkDataRequest tries again.
						if (dbAds != null && dbAds.doubanAdList != null && dbAds.doubanAdList.size() > 0) {
							SharedPrefenrencesUtils.putLong(mContext, "sp_key_ad_last_request_time",
									System.currentTimeMillis());
						}
						AdManagerHelper.reportStat(mDoubanAdApi);
					} catch (Exception e) {
						e.printStackTrace();
					} 
				}
			});
		}
	}

	/**
	 * A controller waiting on a redirect is kept, so launchAd can tell the user has come back.
	 * Pending messages are dropped so no close fires after the screen is gone.
	 */
	public void onFinish() {
		if (mLaunchController != null && !mLaunchController.isOnRedirect()) {
			mLaunchController = null;
		}
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}
		ImageLoader.getInstance().clearCache();
	}

	public void doReportToMonitor(final String url) {
		if (!TextUtils.isEmpty(url) && Utils.isNetworkAvailable(mContext)) {
			mThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					try {
						NetUtils.reportMonitorUrl(url);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	/**
	 * With no data the interval is 24 hours. An ad set with sleepTime 6 gives 6 × 3,600,000 =
	 * 21,600,000 ms. A never-stored time reads as 0, so the first check always fetches, and a
	 * sleepTime of 0 fetches on every check.
	 */
	private void checkDataRequest(DoubanAds doubanAds,CallBack callBack){
		int sleepHour = 24;
		if (doubanAds != null) {
			sleepHour = doubanAds.sleepTime;
		}
		long lastTime = SharedPrefenrencesUtils.getLong(mContext,"sp_key_ad_last_request_time",0);
		long sleepTime = sleepHour * 60L * 60 * 1000;
		if (System.currentTimeMillis() - lastTime >  sleepTime) {
			doRequestData(callBack);
		}		
	}

	/**
	 * Needs mLaunchController to be non-null. Dropping the queue also cancels any show that was
	 * scheduled earlier.
	 */
	private void autoCloseAd(int delayTime) {
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
			mLaunchController.showDefault();
			Message msg = mHandler.obtainMessage();
			msg.what = HANDLE_MSG_AUTO_CLOSE;
			mHandler.sendMessageDelayed(msg, delayTime);
		}
	}

	/**
	 * Called from a pool thread; the message is still handled on mHandler's looper. Clearing the
	 * queue cancels the pending auto close.
	 */
	private void showAd(DoubanAd doubanAd) {
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
			Message message = mHandler.obtainMessage();
			message.what = HANDLE_MSG_SHOW_AD;
			message.obj = doubanAd;
			mHandler.sendMessageDelayed(message,1000);
			Logger.d(TAG , "hanlder send show Ad "+message.obj.toString());
		}
	}

	/**
	 * A show message replaces the container's content with the ad and then schedules a close after
	 * the ad's duration, in milliseconds. A close message passes the ad along so its auto close
	 * can be counted.
	 */
	private class AdHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg != null) {
				// Messages from autoCloseAd carry no object, so this is null for them and
				// autoClose skips the stat.
				DoubanAd doubanAd = (DoubanAd) msg.obj;
				switch (msg.what) {
				case HANDLE_MSG_SHOW_AD:
					if (mLaunchController != null && doubanAd != null) {
						try {
							Logger.d(TAG , " show douban Ad " + doubanAd.toString());
							DoubanAdManager.this.mLaunchController.showAd(doubanAd);
							// Clears anything queued while the ad was being shown, so only the new
							// close stays pending.
							removeCallbacksAndMessages(null);
							Message newMsg = new Message();
							newMsg.what = HANDLE_MSG_AUTO_CLOSE;
							newMsg.obj = msg.obj;
							sendMessageDelayed(newMsg, doubanAd.duration);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				case HANDLE_MSG_AUTO_CLOSE:
					if (mLaunchController != null) {
						mLaunchController.autoClose(doubanAd);
					}
					break;
				default:
					if (mLaunchController != null) {
						mLaunchController.autoClose(null);
					}
					break;
				}
			}
		}
	}

}
