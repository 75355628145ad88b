/*
 * Stand-in for the WeChat share SDK (com.tencent.mm.sdk.openapi), an outside app's SDK that no
 * registry serves. Plain stand-in: only the members the app calls; WeChat counts as installed when
 * its package (com.tencent.mm) is, and answers a share as WXAPIFactory describes.
 */
package com.tencent.mm.sdk.openapi;

/** A message to share: title, description, thumbnail bytes and one media object. */
public class WXMediaMessage {
    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    /** The content of a message: text, web page, image, video, music or file. */
    public interface IMediaObject {
    }
}
