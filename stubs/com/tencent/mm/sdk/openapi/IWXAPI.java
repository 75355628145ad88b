/*
 * Stand-in for the WeChat share SDK (com.tencent.mm.sdk.openapi), an outside app's SDK that no
 * registry serves. Plain stand-in: only the members the app calls; WeChat counts as installed when
 * its package (com.tencent.mm) is, and answers a share as WXAPIFactory describes.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

/** The app's handle on WeChat. */
public interface IWXAPI {
    boolean isWXAppInstalled();

    /** The API level of the installed WeChat; 0 when it is not installed. */
    int getWXAppSupportAPI();

    boolean registerApp(String appId);

    void unregisterApp();

    boolean sendReq(BaseReq req);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
