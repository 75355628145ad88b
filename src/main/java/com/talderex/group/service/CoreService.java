/*
 * Downloads an APK in the background when started with CMD_APK_DOWNLOAD and then offers it for
 * installation. startDownloadApk builds the intent, onHandleIntent dispatches it, and
 * doApkDowndload either opens an existing file in the public Downloads folder or queues a
 * DownloadManager request. mPendingDownloads counts queued requests and is shared with the
 * completion receiver, which is registered with the first request and unregistered when the count
 * falls to zero. setAutoCloseEnable(false) is called before each request, and true is restored
 * only once no downloads are pending.
 */
package com.talderex.group.service;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;

import com.talderex.group.R;
import com.talderex.group.utils.LogUtils;
import com.talderex.group.utils.MiscUtils;
import com.talderex.group.utils.UIUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import android.database.Cursor;
import android.os.ParcelFileDescriptor;

/**
 * 负责一些核心的任务
 * 
 * 
 */
public class CoreService extends MultiIntentService {
    
    public static final String EXTRA_PREFIX = "com.talderex.group.extra.";
    public static final String EXTRA_CMD = EXTRA_PREFIX + "cmd";
    public static final String EXTRA_URL = EXTRA_PREFIX + "url";
    public static final String EXTRA_NAME = EXTRA_PREFIX + "name";
    
    public static final int CMD_NONE = 0;
    public static final int CMD_APK_DOWNLOAD = 1;
    
    private static final boolean DEBUG = false;
    private static final String TAG = CoreService.class.getSimpleName();
    
    private BroadcastReceiver mDownloadReceiver;
    /**
     * Incremented per enqueued request and decremented per completion broadcast; read and updated
     * from both the intent handler and the broadcast callback.
     */
    private final AtomicInteger mPendingDownloads = new AtomicInteger(0);
    
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }
    
    @Override
    protected void onHandleIntent(Intent intent, String action) {
        // Intents without a command default to CMD_NONE and fall through the switch untouched.
        final int cmd = intent.getIntExtra(EXTRA_CMD, CMD_NONE);
        switch (cmd) {
            case CMD_APK_DOWNLOAD: {
                doApkDowndload(intent);
                break;
            }
            
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the completion receiver if downloads were still pending when the service
        // stops.
        unregisterDownloadReceiver();
    }
    
    private void doApkDowndload(Intent intent) {
        String url = intent.getStringExtra(EXTRA_URL);
        String apkName = intent.getStringExtra(EXTRA_NAME);
        // A missing URL makes the command a no-op. With names from startDownloadApk, a file
        // already exists here only if the same name is reused.
        if (url != null) {
            File apkFile = getDownloadDestination(apkName);
            if (apkFile.exists()) {
                UIUtils.openFile(this, apkFile);
            } else { 
                startDownloadFile(url, apkName);
            }
        }
    }
    
    private File getDownloadDestination(String name) {
        // A name of 12345 yields 12345.apk in the public Downloads folder, the same path
        // startDownloadFile asks DownloadManager to write, so both methods must keep the same
        // format.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), String.format("%1$s.apk", name));
    }
    
    private void startDownloadFile(String url, String name) {
        // Disabled before the request is queued; the catch block and the completion path re-enable
        // it once the pending count is zero or below.
        setAutoCloseEnable(false);
        DownloadManager dm = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
        try {
            registerDownloadReceiver();
            Uri downloadUri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(downloadUri);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            request.setTitle(getString(R.string.downloading_title));
            request.setAllowedOverRoaming(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                request.setAllowedOverMetered(true);
            }
            request.setVisibleInDownloadsUi(true);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, String.format("%1$s.apk", name));
            dm.enqueue(request);
            mPendingDownloads.incrementAndGet();
        } catch (Exception e) {
            // If enqueue fails with no other download pending, the receiver and auto-close are
            // reset so the service is not held open; with other downloads pending they stay as
            // they are.
            if (mPendingDownloads.get() <= 0) {
                unregisterDownloadReceiver();
                setAutoCloseEnable(true);
            }
            // 下载管理不可用时直接打开链接
            try {
                // Failures of this fallback are swallowed, so an unusable URL leaves no trace.
                UIUtils.openUrl(this, url);
            } catch (Exception e2) {
        
            }
        }
        
    }
    
    private void registerDownloadReceiver() {
        if (null == mDownloadReceiver) {
            mDownloadReceiver = new BroadcastReceiver() {
                
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (DEBUG) {
                        LogUtils.v(TAG, "onReceive() intent=" + intent.getAction());
                    }
                    
                    // Decrementing before checking the action means every broadcast this receiver
                    // gets counts as one finished download. With two queued downloads the count
                    // goes 2, 1, 0, and only the second broadcast unregisters the receiver and
                    // re-enables auto-close.
                    if (mPendingDownloads.decrementAndGet() <= 0) {
                        unregisterDownloadReceiver();
                    }
                    
                    if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                        onDownloadComplete(intent);
                        if (mPendingDownloads.get() <= 0) {
                            setAutoCloseEnable(true);
                        }
                    }
                    
                }
            };
            registerReceiver(mDownloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }
    
    private void unregisterDownloadReceiver() {
        if (mDownloadReceiver != null) {
            unregisterReceiver(mDownloadReceiver);
            mDownloadReceiver = null;
        }
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void onDownloadComplete(Intent intent) {
        DownloadManager dm = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
        // The id defaults to -1 when the extra is absent, and only ids of 1 or more are handled.
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        if (id >= 1) {
            if (MiscUtils.hasHoneycomb()) {
                // getUriForDownloadedFile returns null for a download that did not succeed, in
                // which case nothing is launched and the auto-close check at the end is also
                // skipped.
                Uri uri = dm.getUriForDownloadedFile(id);
                if (uri == null) {
                    return;
                }
                if (uri != null) {
                    final Intent intent2 = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                    intent2.setDataAndType(uri, "application/vnd.android.package-archive");
                    intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.startActivity(intent2);
                }
            } else {
                try {
                    // Opening and immediately closing the descriptor only tests that the file is
                    // available; a missing file throws FileNotFoundException and is logged,
                    // skipping the cursor lookup.
                    ParcelFileDescriptor pfd = dm.openDownloadedFile(id);
                    pfd.close();
                    Cursor c = dm.query(new DownloadManager.Query().setFilterById(id));
                    if (c != null) {
                        try {
                            if (c.moveToFirst()) {
                                String localUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                                if (localUri != null) {
                                    UIUtils.openFile(this, new File(Uri.parse(localUri).getPath()));
                                }
                            }
                        } finally {
                            c.close();
                        }
                    }
                } catch (FileNotFoundException e) {
                    LogUtils.v(TAG, "onDownloadComplete() file not found, id=" + id);
                } catch (IOException e) {
                    LogUtils.v(TAG, "onDownloadComplete() close failed, id=" + id);
                }
            }
            if (mPendingDownloads.get() <= 0) {
                setAutoCloseEnable(true);
            }
        }
    }
    
    private static void start(Context context, int cmd, Bundle extras) {
        Intent intent = new Intent(context, CoreService.class);
        intent.putExtra(EXTRA_CMD, cmd);
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.startService(intent);
    }
    
    public static void startDownloadApk(Context context, String url) {
        Bundle extras = new Bundle();
        extras.putString(EXTRA_URL, url);
        // The current time in milliseconds becomes the file name, giving each call made in a
        // different millisecond its own file.
        extras.putString(EXTRA_NAME, String.valueOf(System.currentTimeMillis()));
        start(context, CMD_APK_DOWNLOAD, extras);
    }
    
}
