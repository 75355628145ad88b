/*
 * Runs the main screen: a ViewPager fed by HomePagerAdapter, with a tab strip attached. On create
 * it binds views, enables the broadcast receiver, marks contacts for update, and registers this
 * device with the ArteryController. When a user is logged in, it also starts notification and
 * artery status, and it counts launches to show a rating prompt. A logout broadcast closes the
 * screen and a login broadcast restarts it. On destroy it reports which push service is running.
 */
package com.talderex.group.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.astuetz.PagerSlidingTabStrip;
import com.talderex.amonsul.MobileStat;
import com.talderex.group.GroupApplication;
import com.talderex.group.R;
import com.talderex.group.adapter.HomePagerAdapter;
import com.talderex.group.controller.AccountController;
import com.talderex.group.controller.ArteryController;
import com.talderex.group.utils.PreferenceUtils;
import com.talderex.group.utils.StatUtils;
import com.talderex.group.utils.UIUtils;
import com.talderex.group.utils.Utils;
import com.talderex.group.view.ProfilePopupView;
import com.talderex.push.PushClient;
import com.umeng.analytics.MobclickAgent;

public class HomeActivity extends BaseHomeActivity implements ProfilePopupView.PopupOperationListener {

    @InjectView( R.id.pivot )
    View mPivot;
    @InjectView( R.id.viewpager )
    ViewPager mViewPager;
    @InjectView( R.id.viewpager_indicator )
    PagerSlidingTabStrip mTabIndicator;
    /**
     * Launch count at which the rating dialog is shown.
     */
    private int LAUNCH_RATE_DIALOG_TIME = 6;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_home );
        ButterKnife.inject( this );
        init();
        GroupApplication.setNeedUpdateContacts( true );
        initArtery();
        // Login is checked only once, during creation, so a later login needs a new instance; see
        // doReceive.
        if( GroupApplication.getGroupApplication().getAccountController().isLogin() ){
            GroupApplication.getGroupApplication().getNotificationController().initStatus();
        }
        int time = PreferenceUtils.getLaunchTimes( this );
        // Counts below 6 are bumped on each launch. At exactly 6 the dialog shows and
        // addLaunchTimes is called again. Above 6 neither branch runs, so the stored count stops
        // changing.
        if( time == LAUNCH_RATE_DIALOG_TIME ){
            ShowRateDialog();
            PreferenceUtils.addLaunchTimes( this );
        }else if ( time < LAUNCH_RATE_DIALOG_TIME ){
            PreferenceUtils.addLaunchTimes( this );
        }
        
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy. Throwable is caught inside, so a failing push or stats call
        // cannot break teardown.
        trackPushService();
    }

    private void trackPushService(){
        try {
            String service = PushClient.Helper.getRunningPushService( this );
            if ( TextUtils.isEmpty( service ) ){
                // An empty result is reported as "none", so the event always carries a value.
                service = "none";
            }
            StatUtils.onEvent( this, "running_push_service", service );
        } catch ( Throwable e ){
            // ignore.
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        GroupApplication.getGroupApplication().getNotificationController().clearRemind();
        // Menu items are recomputed each time the screen returns to the foreground.
        invalidateOptionsMenu();
        MobclickAgent.onResume( this );
        MobileStat.onResume( this );
    }

    private void init() {
        enableReceiver();
        initMenu();
        mViewPager.setAdapter( new HomePagerAdapter( this , getSupportFragmentManager() ) );
        // Keeps up to three pages on each side of the current one alive, so nearby tabs keep their
        // fragments when switching.
        mViewPager.setOffscreenPageLimit( 3 );
        mTabIndicator.setViewPager( mViewPager );
        // Style 0 is the normal style, and a null typeface keeps the default family.
        mTabIndicator.setTypeface( null, 0 );
    }

    private void initMenu() {
        if ( GroupApplication.getGroupApplication().getAccountController().isLogin() ){
            isShowDefaultMenu( R.id.pivot );
        }
    }

    private void initArtery() {
        ArteryController arteryController = GroupApplication.getGroupApplication().getArteryController();
        AccountController accountController = GroupApplication.getGroupApplication().getAccountController();
        // The device id is registered whether or not a user is logged in; only the status setup
        // waits for login.
        arteryController.registerArtery( PushClient.getInstance( this ).getDeviceId() );
        if( accountController.isLogin() ) {
            arteryController.initArteryStatus();
        }
        GroupApplication.getGroupApplication().getTopicController().init();
    }

    @Override
    public void doReceive( Intent intent ) {
        super.doReceive( intent );
        String action = intent.getAction();
        if( TextUtils.equals( action , "com.talderex.intent.logout" ) ) {
            finish();
        }else if ( TextUtils.equals( action , "com.talderex.intent.login.in" )) {
            // Finishing and starting a fresh HomeActivity reruns onCreate, so the login-dependent
            // setup runs again for the new account.
            finish();
            UIUtils.startHomeActivity( this );
        }
    }

    private void ShowRateDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setMessage( getString( R.string.tips_rate ) )
                .setNegativeButton( R.string.unlike, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        UIUtils.startFeedbackActivity( HomeActivity.this );
                    }
                })
                .setPositiveButton( R.string.like, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int id) {
                        Utils.showAppStore( HomeActivity.this );
                    }
                })
                .show();
    }
    
    
}
