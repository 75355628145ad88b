/*
 * Holds the state of one launch screen: a weak reference to its activity, the container id, the
 * shared launch resources and the activity to open next. It puts the default or ad fragment into
 * the container. On close or auto close it starts the next activity and finishes the current one.
 * On a redirect it opens the ad's URL and raises mOnRedirect, which DoubanAdManager reads when the
 * launch screen is shown again.
 */
package com.talderex.ad.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.talderex.ad.model.AdLaunchRes;
import com.talderex.ad.model.DoubanAds.DoubanAd;
import com.talderex.ad.utils.AdFragmentCreator;
import com.talderex.ad.utils.Logger;
import com.talderex.ad.view.AdBaseFragment;
import com.talderex.ad.view.AdBaseFragment.FragmentListener;
import com.talderex.ad.view.DefaultFragment;

import java.lang.ref.WeakReference;

public class LaunchController {

	private static String TAG = LaunchController.class.getName();
	/**
	 * Weak, so the controller kept by the singleton does not keep a closed activity alive; each
	 * use goes through checkActivity.
	 */
	private WeakReference<FragmentActivity> mActivity;
	private int mContainerId;
	private Class mNextActivityClass;
	/**
	 * Set after a redirect starts; DoubanAdManager reads it in launchAd and onFinish and clears
	 * it.
	 */
	private boolean mOnRedirect = false;
	private AdLaunchRes mAdLauchRes;
	
	/**
	 * Attached to each ad fragment in showAd; default fragments do not get it.
	 */
	public FragmentListener mListener = new FragmentListener() {
		
		@Override
		public void onClose(DoubanAd doubanAd) {
			if (checkActivity()) {
				startNextActivity();
			}
		}
		
		@Override
		public void onRedirectImg(DoubanAd doubanAd) {
			// A redirect does not start the next activity, so the launch screen is still there
			// when the user comes back.
			if (!checkActivity() || TextUtils.isEmpty(doubanAd.redirectUrl)) {
				return;
			}
			try {
				Intent intent = new Intent("android.intent.action.VIEW",Uri.parse(doubanAd.redirectUrl));
				mActivity.get().startActivity(intent);
				Logger.d(TAG , " redirect by url " + System.currentTimeMillis()); 
				// Set only after startActivity succeeds; if the intent throws, the flag stays
				// false.
				mOnRedirect = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void onRedirectBtn(DoubanAd adInfo) {
			if (!checkActivity() || TextUtils.isEmpty(adInfo.appRedirectUrl)) {
				return;
			}
			try {
				Intent intent = new Intent("android.intent.action.VIEW",Uri.parse(adInfo.appRedirectUrl));
				mActivity.get().startActivity(intent);
				Logger.d(TAG , " redirect by url " + System.currentTimeMillis());
				mOnRedirect = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};


	LaunchController(FragmentActivity activity, int containerId ,AdLaunchRes launchRes, Class nextClass) {
		this.mActivity = new WeakReference<FragmentActivity>(activity);
		this.mContainerId = containerId;
		this.mAdLauchRes = launchRes;
		this.mNextActivityClass = nextClass;
	}
	
	/**
	 * Uses add rather than replace, so repeated calls stack default fragments in the container.
	 * commitAllowingStateLoss lets delayed calls commit even after the activity has saved its
	 * state.
	 */
	public void showDefault() {
		if (checkActivity()) {
			FragmentTransaction transaction = mActivity.get().getSupportFragmentManager().beginTransaction();
			DefaultFragment fragment = AdFragmentCreator.createDefaultFragment(mAdLauchRes);
			transaction.add(mContainerId, fragment);
			transaction.commitAllowingStateLoss();
		}
	}

	public void showAd(DoubanAd doubanAd) {
		if (doubanAd == null || !checkActivity()) {
			return;
		}
		
		FragmentTransaction transaction = mActivity.get().getSupportFragmentManager().beginTransaction();
		AdBaseFragment fragment = AdFragmentCreator.createAdFragment(doubanAd, mAdLauchRes);
		if (fragment != null) {
			fragment.setFragmentListener(mListener);
			// Replacing removes whatever default fragments are in the container.
			transaction.replace(mContainerId, fragment);
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			transaction.commitAllowingStateLoss();
			Logger.d(TAG , " show ad time " + System.currentTimeMillis());
		}
	}

	/**
	 * Counts an auto close only when the ad is known.
	 */
	public void autoClose(DoubanAd doubanAd) {
		if (null != doubanAd) {
			AdStatManager.getInstance().statAutoClose(doubanAd.id);
		}
		startNextActivity();
	}

	public void startNextActivity() {
		if (checkActivity()) {
			Activity curAct = mActivity.get();			
			Intent intent = new Intent();
			intent.setClass(curAct, mNextActivityClass);
			curAct.startActivity(intent);
			Logger.d(TAG , " direct next activity " + System.currentTimeMillis());
			// Finishing after the start takes the launch screen off the back stack.
			curAct.finish();
		}
	}

	public boolean isOnRedirect() {
		return mOnRedirect;
	}

	public void setOnRedirect(boolean onRedirect) {
		this.mOnRedirect = onRedirect;
	}
	
	private boolean checkActivity(){
		Activity curAct = mActivity.get();
		return curAct != null && !curAct.isFinishing();
	}
}
