/*
 * Stand-in for the WeChat share SDK (com.tencent.mm.sdk.openapi), an outside app's SDK that no
 * registry serves. Plain stand-in: only the members the app calls; WeChat counts as installed when
 * its package (com.tencent.mm) is, and answers a share as WXAPIFactory describes.
 */
package com.tencent.mm.sdk.openapi;

/** An image, by URL or by local file path. */
public class WXImageObject implements WXMediaMessage.IMediaObject {
    public String imageUrl;
    public String imagePath;
}
