/*
 * Wraps the WeChat SDK's IWXAPI in one lazily created, process-wide instance and builds share
 * requests from it. Each public send method puts its content into an SDK media object, wraps that
 * in a WXMediaMessage, and hands it to sendMessage. sendMessage stamps a transaction id, picks the
 * chat or timeline scene and returns the result of sendReq. Only the Context passed on the first
 * getWXApi call is used to create the instance; later calls reuse it and ignore their Context.
 */
package com.talderex.group.utils;

import android.content.Context;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXFileObject;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXMusicObject;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXVideoObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import natalya.log.NLog;

public class WeixinHelper {

	/**
	 * Log tag, used only when sendText rejects empty text.
	 */
	private static final String TAG = WeixinHelper.class.getSimpleName();
    public static final String APP_CERT = "YOUR_WEIXIN_APP_CERT"; 
	/**
	 * Used both to create the API object and to register it, so creation and registration always
	 * use the same id.
	 */
	public static final String APP_ID = "YOUR_WEIXIN_APP_ID";
	public static final String APP_KEY = "YOUR_WEIXIN_APP_KEY";

	/**
	 * Lowest value of getWXAppSupportAPI at which isSupportTimeline reports true; the comparison
	 * is inclusive.
	 */
	private static final int TIMELINE__VERSION = 0x21020001;
	/**
	 * Static cache filled by the first getWXApi call and kept for the life of the process.
	 */
	private static IWXAPI api = null;
	
	/**
	 * The third argument to createWXAPI is passed as false on the single creation; every later
	 * call returns the cached object unchanged.
	 */
	public static IWXAPI getWXApi(Context context) {
	    if (api == null) {
	        api = WXAPIFactory.createWXAPI(context, APP_ID, false);
	    }
	    
	    return api;
	}
	
	public static boolean isAppInstalled(Context context) {
	    IWXAPI api = getWXApi(context);
	    return api.isWXAppInstalled();
	}
	
	public static boolean isSupportTimeline(Context context) {
	    IWXAPI api = getWXApi(context);
	    return api.getWXAppSupportAPI() >= TIMELINE__VERSION;
	}
	
	public static boolean register(Context context) {
		return getWXApi(context).registerApp(APP_ID);
	}
	
	public static void unregister(Context context) {
		getWXApi(context).unregisterApp();
	}
	
	private static boolean sendMessage(Context context, WXMediaMessage msg,
			boolean toTimeLine) {
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// Current time in milliseconds as a string, so each request carries an id derived from
		// when it was built.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		// true selects the timeline scene and false the single-chat session scene.
		req.scene = toTimeLine ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		IWXAPI api = getWXApi(context);
		// Returns sendReq's boolean unchanged; the public send methods pass it on to their
		// callers.
		return api.sendReq(req);	    
	}
	
	public static boolean sendText(Context context, String text, boolean toTimeline) {
		// Null or zero-length text logs and returns false without creating or calling the API
		// object; the log message mentions the timeline even when toTimeline is false.
		if (text != null && text.length() != 0) {
			WXTextObject textObj = new WXTextObject();
			textObj.text = text;
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = textObj;
			// The same text is also used as the message description.
			msg.description = text;
			return sendMessage(context, msg, toTimeline);
		} else {
			NLog.d(TAG, "send text to wx time line failed, text is empty");
			return false;
		}
	}
	
	/**
	 * Same as the six-argument overload, with no thumbnail (thumbData null).
	 */
	public static boolean sendWebPage(Context context, String title, String content,String webUrl, boolean toTimeLine) {
		return sendWebPage(context, title, content, webUrl, null, toTimeLine);
	}
	
	/**
	 * No argument is checked; null title, content, URL or thumbnail are copied into the message as
	 * given.
	 */
	public static boolean sendWebPage(Context context, String title, String content, 
	        String webUrl, byte[] thumbData, boolean toTimeLine) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = webUrl;
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = webpage;
		msg.title = title;
		msg.description = content;
		msg.thumbData = thumbData;
		return sendMessage(context, msg, toTimeLine);
	}
	
	/**
	 * Shares an image by URL (imageUrl); sendImage below sets imagePath instead, and neither sets
	 * a title or description.
	 */
	public static boolean sendImageUrl(Context context, String imageUrl, 
	        byte[] thumbData, boolean toTimeLine) {
	    WXImageObject image = new WXImageObject();
	    image.imageUrl = imageUrl;
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = image;
        msg.thumbData = thumbData;
        return sendMessage(context, msg, toTimeLine);
	}
	
	/**
	 * imageFilePath goes into imagePath, so it must be a path on the device, not a URL.
	 */
	public static boolean sendImage(Context context, String imageFilePath, 
            byte[] thumbData, boolean toTimeLine) {
        WXImageObject image = new WXImageObject();
        image.imagePath = imageFilePath;
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = image;
        msg.thumbData = thumbData;
        return sendMessage(context, msg, toTimeLine);
    }
	
	/**
	 * Only videoUrl and description are set; there is no title or thumbnail.
	 */
	public static boolean sendVideo(Context context, String description, 
	        String videoUrl, boolean toTimeLine) {
	    WXVideoObject video = new WXVideoObject();
	    video.videoUrl = videoUrl;
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = video;
        msg.description = description;
        return sendMessage(context, msg, toTimeLine);
	}
	
	/**
	 * Built like sendVideo, with the URL in musicUrl.
	 */
	public static boolean sendMusic(Context context, String description,
	        String musicUrl, boolean toTimeLine) {
	    WXMusicObject music = new WXMusicObject();
	    music.musicUrl = musicUrl;
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = music;
        msg.description = description;
        return sendMessage(context, msg, toTimeLine);
	}
	
	/**
	 * fileName is stored as filePath, so callers must pass a full path rather than a bare name.
	 */
	public static boolean sendFile(Context context, String description, 
	        String fileName, boolean toTimeLine) {
	    WXFileObject fileObject = new WXFileObject();
	    fileObject.filePath = fileName;
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = fileObject;
        msg.description = description;
        return sendMessage(context, msg, toTimeLine);
	}
}
