package com.talderex.group.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Like IntentService, but each start intent runs on its own pool thread, so a long command does
 * not hold up the next one. The service stops itself once no command is running, unless a
 * subclass has turned auto close off (for work that ends outside onHandleIntent, such as a
 * download it waits for) and not yet back on.
 */
public abstract class MultiIntentService extends Service {

    private ExecutorService mExecutor;
    private Handler mHandler;
    /**
     * Commands started and not yet finished; touched on the main thread only.
     */
    private int mRunning;
    private volatile boolean mAutoCloseEnable = true;

    @Override
    public void onCreate() {
        super.onCreate();
        mExecutor = Executors.newCachedThreadPool();
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        mRunning++;
        mExecutor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    onHandleIntent(intent, intent == null ? null : intent.getAction());
                } finally {
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            mRunning--;
                            checkAutoClose();
                        }
                    });
                }
            }
        });
        return START_NOT_STICKY;
    }

    /**
     * Runs on a worker thread, once for each start intent.
     */
    protected abstract void onHandleIntent(Intent intent, String action);

    /**
     * While disabled the service keeps running after its commands are done; enabling it again
     * stops the service if nothing is running then.
     */
    protected void setAutoCloseEnable(boolean enable) {
        mAutoCloseEnable = enable;
        if (enable) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    checkAutoClose();
                }
            });
        }
    }

    private void checkAutoClose() {
        if (mAutoCloseEnable && mRunning == 0) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mExecutor.shutdown();
    }
}
