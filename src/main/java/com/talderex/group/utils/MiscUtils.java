package com.talderex.group.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * Small helpers that do not belong to any screen: toasts, API-level checks, AsyncTask start,
 * media scan, phone number and WebView user agent.
 */
public final class MiscUtils {

    private MiscUtils() {
    }

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * From Honeycomb on, AsyncTask.execute runs tasks one after another; this runs them on the
     * thread pool instead, as execute did before.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static <Params, Progress, Result> void execute(AsyncTask<Params, Progress, Result> task,
                                                          Params... params) {
        if (hasHoneycomb()) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            task.execute(params);
        }
    }

    public static void showToast(Context context, int resId) {
        Utils.showToast(context, resId);
    }

    public static void showToast(Context context, String text) {
        Utils.showToast(context, text);
    }

    /**
     * For callers on a worker thread: the toast is posted to the activity's UI thread.
     */
    public static void showToastInUIThread(final Activity activity, final int resId) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                showToast(activity, resId);
            }
        });
    }

    /**
     * Asks the media scanner to index the file, so the gallery sees it at once.
     */
    public static void mediaScan(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        context.sendBroadcast(intent);
    }

    /**
     * The SIM's own number, or null when the device gives none or the
     * app may not read it.
     */
    public static String getPhoneNum(Context context) {
        String number = null;
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                number = tm.getLine1Number();
            }
        } catch (Exception e) {
            number = null;
        }
        return number;
    }

    /**
     * The WebView's own user agent with the app name and market channel appended, so the web
     * pages can tell the app's requests apart.
     */
    public static String getWebViewUA(String userAgent, String channel) {
        return userAgent + " com.talderex.group/" + channel;
    }
}
