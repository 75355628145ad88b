package com.talderex.push.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.talderex.push.internal.Logger;

/**
 * Started by PackageUtils.wakeUpServices in every package that carries the push SDK, so that the
 * package's process is up before PushClient sends its start action. It has no work of its own
 * and stops again once started.
 */
public class CoreService extends Service {

    private static final String TAG = "DPush-v201:" + CoreService.class.getSimpleName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.v(TAG, "onStartCommand() woken in " + getPackageName());
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
