package com.talderex.push.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.talderex.push.PushClient;
import com.talderex.push.internal.IntentHandler;
import com.talderex.push.internal.Logger;
import com.talderex.push.internal.util.NetworkUtils;

/**
 * Restarts the push service after boot and when a network comes up, with the same start action
 * PushClient sends. PackageUtils enables and disables it together with PushService.
 */
public class DeviceReceiver extends BroadcastReceiver {

    public static final String TAG = "DPush-v201:" + DeviceReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (ctx == null || intent == null) {
            return;
        }
        Context context = ctx.getApplicationContext();
        String action = intent.getAction();
        Logger.v(TAG, "onReceive() action=" + action);

        if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                || (ConnectivityManager.CONNECTIVITY_ACTION.equals(action) && NetworkUtils.isConnected(context))) {
            Intent startIntent = IntentHandler.createIntent(context, "com.talderex.artery.action.START");
            PushClient.getInstance(context).sendIntent(startIntent);
        }
    }
}
