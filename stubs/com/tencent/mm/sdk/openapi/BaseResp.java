/*
 * Stand-in for the WeChat share SDK (com.tencent.mm.sdk.openapi), an outside app's SDK that no
 * registry serves. Plain stand-in: only the members the app calls; WeChat counts as not installed.
 */
package com.tencent.mm.sdk.openapi;

/** A response from WeChat, handed to IWXAPIEventHandler.onResp. */
public abstract class BaseResp {
}
