/*
 * Sends app-wide broadcasts that prompt listeners to sync notifications or refresh count views;
 * each method fires one intent with only an action and no extras.
 */
package com.talderex.group.utils;

import android.content.Context;
import android.content.Intent;

public class BroadcastUtils {

  public static void sendNotificationSyncBroadcast(Context context) {
    Intent syncIntent = new Intent("com.talderex.intent.async_notification");
    context.sendBroadcast(syncIntent);
  }

  public static void sendDoumailSyncBroadcast(Context context) {
    // Uses the same action string as the notification sync, so the same receivers handle both.
    Intent doumailIntent = new Intent("com.talderex.intent.async_notification");
    context.sendBroadcast(doumailIntent);
  }

  public static void sendRefreshCountSyncBroadcast(Context context) {
    Intent countvIntent = new Intent("com.talderex.intent.refresh_count_view");
    context.sendBroadcast(countvIntent);
  }
}
