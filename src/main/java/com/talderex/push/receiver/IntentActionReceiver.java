package com.talderex.push.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talderex.push.internal.IntentHandler;
import com.talderex.push.internal.Logger;

/**
 * Receives the SDK's action broadcasts (start, stop, query, check, notice, setting), which
 * PushClient sends as ordered broadcasts under the CONTROL_SERVICE permission, and hands them to
 * IntentHandler.
 */
public class IntentActionReceiver extends BroadcastReceiver {

    public static final String TAG = "DPush-v201:" + IntentActionReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        boolean handled = IntentHandler.handle(context.getApplicationContext(), intent);
        Logger.v(TAG, "onReceive() action=" + intent.getAction() + " handled=" + handled);
    }
}
