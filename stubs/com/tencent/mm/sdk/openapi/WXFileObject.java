/*
 * Stand-in for the WeChat share SDK (com.tencent.mm.sdk.openapi), an outside app's SDK that no
 * registry serves. Plain stand-in: only the members the app calls; WeChat counts as not installed.
 */
package com.tencent.mm.sdk.openapi;

/** A local file, by path. */
public class WXFileObject implements WXMediaMessage.IMediaObject {
    public String filePath;
}
