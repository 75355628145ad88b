/*
 * Shows the push-service control screen. It inflates a layout with one container and, each time it
 * is created, puts a new ControlFragment in that container; the fragment holds all the screen's
 * logic.
 */
package com.talderex.push.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Bundle;

import com.talderex.push.R;

/**
 * 推送服务控制器
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ControlActivity extends Activity {

    public ControlActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.artery_act_container);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment fragment = new ControlFragment();
        // commitAllowingStateLoss lets the commit go through even after the activity's state has
        // been saved. If state is later restored, the transaction may be lost.
        ft.replace(R.id.artery_container, fragment).commitAllowingStateLoss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
