/*
 * Stand-in for the WeChat share SDK (com.tencent.mm.sdk.openapi), an outside app's SDK that no
 * registry serves. Plain stand-in: only the members the app calls; WeChat counts as installed when
 * its package (com.tencent.mm) is, and answers a share as WXAPIFactory describes.
 */
package com.tencent.mm.sdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public final class WXAPIFactory {

    /** The requests that WeChat has taken, oldest first. */
    public static final List<BaseReq> RECEIVED = new ArrayList<BaseReq>();

    private static final String WECHAT = "com.tencent.mm";
    private static final String EXTRA_TRANSACTION = "wechat_transaction";
    private static final String EXTRA_ERR_CODE = "wechat_err_code";

    private WXAPIFactory() {
    }

    /**
     * Returns the app's handle on WeChat. While WeChat is not installed, registering, sending and
     * handling intents fail (return false). Installed, WeChat keeps each request sent to it and
     * answers it as it answers an app: it starts the app's callback screen,
     * {@code <package>.wxapi.WXEntryActivity}, with the response, which handleIntent hands to onResp.
     */
    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean isWXAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo(WECHAT, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            /** The level that WeChat's package declares in its meta-data. */
            @Override
            public int getWXAppSupportAPI() {
                try {
                    ApplicationInfo info = context.getPackageManager().getApplicationInfo(WECHAT, PackageManager.GET_META_DATA);
                    return info.metaData == null ? 0 : info.metaData.getInt("wechat_api_level", 0);
                } catch (PackageManager.NameNotFoundException e) {
                    return 0;
                }
            }

            @Override
            public boolean registerApp(String id) {
                return isWXAppInstalled();
            }

            @Override
            public void unregisterApp() {
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (!isWXAppInstalled()) {
                    return false;
                }
                RECEIVED.add(req);
                Intent answer = new Intent();
                answer.setComponent(new ComponentName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity"));
                answer.putExtra(EXTRA_TRANSACTION, req.transaction);
                answer.putExtra(EXTRA_ERR_CODE, 0);
                answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(answer);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(EXTRA_TRANSACTION)) {
                    return false;
                }
                SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
                resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
