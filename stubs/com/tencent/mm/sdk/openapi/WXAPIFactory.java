/*
 * Stand-in for the WeChat share SDK (com.tencent.mm.sdk.openapi), an outside app's SDK that no
 * registry serves. Plain stand-in: only the members the app calls; WeChat counts as not installed.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

public final class WXAPIFactory {

    private WXAPIFactory() {
    }

    /**
     * Returns an IWXAPI for a device without WeChat: it reports WeChat as not installed (API level
     * 0), and registering, sending and handling intents all fail (return false).
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean isWXAppInstalled() {
                return false;
            }

            @Override
            public int getWXAppSupportAPI() {
                return 0;
            }

            @Override
            public boolean registerApp(String id) {
                return false;
            }

            @Override
            public void unregisterApp() {
            }

            @Override
            public boolean sendReq(BaseReq req) {
                return false;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                return false;
            }
        };
    }
}
