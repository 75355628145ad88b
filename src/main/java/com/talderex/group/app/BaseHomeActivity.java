package com.talderex.group.app;

import android.content.Intent;

import com.talderex.group.BaseActivity;

/**
 * Base of the two home screens (signed in and signed out). A home screen is the root of the
 * app: leaving it with back quits the app, so screens still open elsewhere (for example a group
 * opened from a desktop shortcut) are told to close through the quit broadcast. The profile
 * pop-up and its PopupOperationListener callbacks come from BaseActivity's default menu.
 */
public class BaseHomeActivity extends BaseActivity {

    @Override
    public void onBackPressed() {
        sendBroadcast(new Intent("com.talderex.intent.quit"));
        super.onBackPressed();
    }
}
