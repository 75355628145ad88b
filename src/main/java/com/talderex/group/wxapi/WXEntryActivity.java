/*
 * An invisible activity that receives WeChat SDK callbacks. onCreate and onNewIntent both pass the
 * incoming intent to the API from WeixinHelper, with this activity as the event handler. onReq and
 * onResp only set mPendingFinish, and the next onStart that sees the flag finishes the activity
 * and clears the flag. Each lifecycle step is logged under the tag "=====".
 */
package com.talderex.group.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.talderex.group.utils.WeixinHelper;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Set by either SDK callback and read in onStart.
     */
    private boolean mPendingFinish;
    
	private String mRecTitle;
	private String mRecUrl;
	private String mText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		// Hides the window so this routing activity shows nothing on screen.
		setVisible(false);
		Log.v("=====", "onCreate");
		Intent intent = getIntent();
		WeixinHelper.getWXApi(this).handleIntent(intent, this);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.v("=====", "onNewIntent");
		WeixinHelper.getWXApi(this).handleIntent(intent, this);
	}

	private void handleIntent(Intent intent) {
		WeixinHelper.getWXApi(this).handleIntent(getIntent(), this);
		
		mRecTitle = intent.getStringExtra("rec_title");
		mRecUrl = intent.getStringExtra("rec_url");
		
        mText = intent.getStringExtra(Intent.EXTRA_TEXT);
        
        WeixinHelper.sendWebPage(this, mRecTitle, mText, mRecUrl, true);
	}

	@Override
	public void onReq(BaseReq baseReq) {
		mPendingFinish = true;
		Log.v("=====", "onReq");
	}

	@Override
	public void onResp(BaseResp baseResp) {
		mPendingFinish = true;
		Log.v("=====", "onResp");
	}
	
	@Override
    protected void onStart() {
        super.onStart();
        setVisible(false);
        Log.v("=====", "onStart pending finish=" + mPendingFinish);
        // If a callback has already arrived by the time onStart runs, the activity closes right
        // away; clearing the flag stops a later onStart from acting on the same callback again.
        if (mPendingFinish) {
        	finish();
        	mPendingFinish = false;
        }
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.v("=====", "onResume");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.v("=====", "onDestroy");
	}
}
