/*
 * Static helpers that turn app actions into calls on the shared Api client held by
 * GroupApplication. Each method fills a RequestParams with form fields, builds the endpoint with
 * api.url, and issues a get, post, put or delete. It then returns the raw reply text, parses it
 * with the client's Gson into a model, or drops it. The class keeps no state of its own, and every
 * IOException or ApiError from the client passes straight to the caller. Two methods hand off to
 * the GroupApi and LifeStreamApi scopes instead of building requests here.
 */
package com.talderex.group.utils;

import android.content.Context;

import com.talderex.api.Api;
import com.talderex.api.ApiError;
import com.talderex.api.JsonUtils;
import com.talderex.api.http.RequestParams;
import com.talderex.api.scope.group.GroupApi;
import com.talderex.api.scope.lifestream.LifeStreamApi;
import com.talderex.group.GroupApplication;
import com.talderex.group.model.ArteryStatus;
import com.talderex.group.model.ChannelTheme;
import com.talderex.group.model.CommendGroups;
import com.talderex.group.model.CommendTopics;
import com.talderex.group.model.Comment;
import com.talderex.group.model.Comments;
import com.talderex.group.model.Notifications;
import com.talderex.model.group.MailThread;
import com.talderex.model.group.User;
import com.talderex.push.PushClient;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ApiUtils {
	
	private static GroupApi getGroupApi() {
		return GroupApplication.getGroupApi();
	}

	private static LifeStreamApi getLifeStreamApi() {
		return GroupApplication.getLifeStreamApi();
	}

	private static Api getApi () {
            return GroupApplication.getApi();
        }

	public static Gson getGson() {
		return GroupApplication.getGson();
	}

	/**
	 * Returns the channel list as unparsed JSON text, passing null in place of a RequestParams.
	 */
	public static String getChannels() throws IOException, ApiError{
		return getApi().get(getApi().url("/v2/group/channels"), null);
	}

	/**
	 * start and count are sent as decimal strings, and channelName is concatenated into the path
	 * as given.
	 */
	public static CommendTopics getCommendTopics(String channelName, int start, int count) throws IOException, ApiError{
		RequestParams request = new RequestParams();
		request.put("start", String.valueOf(start));
		request.put("count", String.valueOf(count));
		return getApi().getGson().fromJson(
				getApi().get(
						getApi().url("/v2/group/channels/" + channelName + "/topics"),
						request
						), 
				CommendTopics.class);
	}

	public static CommendGroups getCommendGroups(String channelName) throws IOException, ApiError {
		return getApi().getGson().fromJson(
				getApi().get(getApi().url("/v2/group/channels/" + channelName + "/groups"), null), CommendGroups.class);
	}

	public static ChannelTheme getChannelTheme() throws IOException, ApiError {
		Api api = getApi();
                RequestParams requestParams = new RequestParams();
                // local_time is the device clock in whole seconds, so 1,234,567 ms is sent as
                // "1234".
                requestParams.put("local_time", String.valueOf(System.currentTimeMillis() / 1000));
                ChannelTheme theme = api.getGson().fromJson(api.get(api.url("/v2/group/channels/theme"), requestParams), ChannelTheme.class);
		// A theme without a banner counts as no theme, so callers get null both for an empty reply
		// and for one missing its banner.
		return theme == null || theme.banner == null ? null : theme;
	}
	
	/**
	 * 将用户数据上传至豆瓣，并返回服务器返回结果
	 * @param text lifestream提交的内容
	 * @param recTitle 分享标题
	 * @param recUrl 分享文章的URL
	 * @throws IOException
	 * @throws ApiError
	 */
	public static String postStatus(String text, String recTitle, String recUrl)
			throws IOException, ApiError {
		// version is always sent as "2"; rec_title and rec_url are added only when non-null, so a
		// plain text post omits them.
		RequestParams params = new RequestParams();
		params.put("version", String.valueOf(2));
		params.put("text", text);
		if ( recTitle != null)
			params.put("rec_title", recTitle);

		if ( recUrl != null)
			params.put("rec_url", recUrl);

		// This method reads the client from GroupApplication directly, which is the same object
		// getApi returns.
		return GroupApplication.getApi().post(
				GroupApplication.getApi().url("/v2/lifestream/statuses", true), params);
	}
	
	/**
	 * Reads the push settings into an ArteryStatus; updateNotificationSetting posts the same four
	 * flags back to this path.
	 */
	public static ArteryStatus getNotificationSetting() throws IOException, ApiError {
	    return getApi().getGson().fromJson(
	                getApi().get(getApi().url("/v2/group/push_service/notification_setting")),
	                ArteryStatus.class);
    }
	
	/**
	 * 注册Device
	 * @param context
	 * @param deviceId
	 * @throws IOException
	 * @throws ApiError
	 */
	public static void registerService(Context context, String deviceId) throws IOException, ApiError {
		// Registers deviceId for push with fixed version and apikey values; the reply text is
		// discarded.
		RequestParams params = new RequestParams();
		params.put("device_id", deviceId);
		params.put("version", String.valueOf(338));
		params.put("apikey", "YOUR_API_KEY");
		getApi().post(getApi().url("/v2/group/push_service/android_service"), params);
	}
	
	public static void updateNotificationSetting(ArteryStatus arteryStatus) throws IOException, ApiError {
	    RequestParams params = new RequestParams();
	    // Each flag is sent as its String.valueOf text under the form field for that notification
	    // type.
	    params.put("app_push_notification_doumail", String.valueOf(arteryStatus.notificationDoumail));
	    params.put("app_push_notification_topic_comment", String.valueOf(arteryStatus.notificationTopicComment));
	    params.put("app_push_notification_topic_quote_comment", String.valueOf(arteryStatus.notificationTopicQuoteComment));
	    params.put("app_push_notification_topic_like", String.valueOf(arteryStatus.notificationTopicLike));
	    
	    getApi().post(getApi().url("/v2/group/push_service/notification_setting"),
	                    params);
	}
	
	public static void unregisterService(Context context) throws IOException, ApiError {
		RequestParams params = new RequestParams();
		// Unlike registerService, the device id is looked up from PushClient for the given context
		// instead of being passed in.
		params.put("device_id", PushClient.getInstance(context).getDeviceId());
		params.put("apikey", "YOUR_API_KEY");
		getApi().delete(getApi().url("/v2/group/push_service/android_service"), params, true);
	}
	
	/**
	 * Sends api_version 300 and parses the notification/all reply into Notifications;
	 * getReadedNotifications does the same against read_notifications.
	 */
	public static Notifications getUnreadNotifications() throws IOException, ApiError {
	    Api api = getApi();
		RequestParams requestParams = new RequestParams();
		requestParams.put("api_version", "300");
		String json = api.get(api.url("/v2/group/notification/all"),requestParams);
		return api.getGson().fromJson(json, Notifications.class);
	}
	
	public static Notifications getReadedNotifications() throws IOException, ApiError {
		Api api = getApi();
		RequestParams requestParams = new RequestParams();
		requestParams.put("api_version", "300");
		String json = api.get(
		                api.url("/v2/group/notification/read_notifications"), requestParams);
		return api.getGson().fromJson(json, Notifications.class);
	}
	
	public static void clearRefNotification(ArrayList<String> nids) throws IOException, ApiError {
		// Delegates to the GroupApi scope, which builds its own request from the ids.
		getGroupApi().clearRefCommentNotification(nids);
	}

	 /* 
	  * 豆邮会话
	  */

	public static MailThread getUserThread(String userId) throws IOException, ApiError {
	    // userId is placed in the thread path as given, and the reply is parsed into a MailThread.
	    Api api = getApi();
	    return api.getGson().fromJson(
			api.get(api.url("/v2/doumail/threads/" + userId + "/thread"), null),
			MailThread.class);
	}

	/**
	 * Pages through a topic's comments; getOpComments is identical except for the op_comments path
	 * segment.
	 */
	public static Comments getComments(String tid, int start, int count) throws ApiError, IOException {
		Api api = getApi();
		RequestParams p = new RequestParams();
		p.put("start", Integer.toString(start));
		p.put("count", Integer.toString(count));
		Comments comments = api.getGson().fromJson(
				api.get(
						api.url("/v2/group/topic/" + tid + "/comments"),
						p
				),
				Comments.class);
		return  comments;
	}

	public static Comments getOpComments(String tid, int start, int count) throws ApiError, IOException {
		Api api = getApi();
		RequestParams p = new RequestParams();
		p.put("start", Integer.toString(start));
		p.put("count", Integer.toString(count));
		Comments comments = api.getGson().fromJson(
				api.get(
						api.url("/v2/group/topic/" + tid + "/op_comments"),
						p
				),
				Comments.class);
		return  comments;
	}

	public static Comment addComment(String tid, String content, String refId) throws ApiError, IOException {
		Api api = getApi();
		RequestParams p = new RequestParams();
		p.put("content", content);
		// refId goes into the comment_id field, and the reply is parsed into a Comment.
		p.put("comment_id", refId);
		return api.getGson().fromJson(
				api.post(
		api.url("/v2/group/topic/" + tid + "/add_comment"),
		p), Comment.class);
	}

	public static String voteComment(String tid, String cid) throws ApiError, IOException {
		RequestParams p = new RequestParams();
		p.put("comment_id", cid);

		// Returns the server's reply text unparsed.
		return getApi().post(getApi().url("/v2/group/topic/" + tid + "/vote_comment"), p);
	}
	
	/** 用户注册相关 */
	
	public static String getVerifyCode(String phoneNumber) throws IOException, ApiError {
		// Account calls use the url overload with a second true argument and send client_id and
		// client_secret in the form body, with the phone number alongside.
		String url = getApi().url("/account/send_mobile_confirm", true);
		RequestParams params = new RequestParams();
        params.put("client_id", "YOUR_API_KEY");
        params.put("client_secret", "YOUR_API_SECRET");
        params.put("phone", phoneNumber);

        return getApi().post(url, params);
	}

	public static String register(String verifyCode, String userName,
			String password) throws ApiError, IOException {
		String path = "/account/register_with_mobile_confirm";
		String url = getApi().url(path, true);

		RequestParams params = new RequestParams();
        params.put("client_id", "YOUR_API_KEY");
        params.put("client_secret", "YOUR_API_SECRET");
        params.put("name", userName);
        params.put("password", password);
        params.put("confirm_no", verifyCode);

        String response = getApi().post(url, params);
        // The reply must be a JSON object with a login_code member; only that string is returned.
        return JsonUtils.getJsonParser().parse(response).getAsJsonObject().get("login_code").getAsString();
	}
	
	public static void updateUserName(String username) throws IOException, ApiError {
		// The current user is addressed as ~me and renamed with a PUT whose reply is ignored.
		String path = "/v2/lifestream/user/~me";
		String url = getApi().url(path, true);
		
		RequestParams params = new RequestParams();
		params.put("name", username);
		
		getApi().put(url, params);
	}
	
	public static User updateUserAvatar(File file) throws IOException, ApiError {
		String path = "/v2/lifestream/user/~me/profile";
		String url = getApi().url(path, true);
		
		RequestParams params = new RequestParams();
		// The File is put under the image field, and the reply is parsed into a User.
		params.put("image", file);
		return getApi().getGson().fromJson(
		                getApi().post(url, params), 
		                User.class);
	}
	
	public static void blockUser(String userId) throws IOException, ApiError {
		String path = "/v2/user/" + userId + "/block";
		String url = getApi().url(path, true);

		getApi().post(url, null);
	}
	
	public static void trustUser(String userId) throws IOException, ApiError {
		String path = "/v2/user/" + userId + "/block";
		String url = getApi().url(path, true);

		// Uses the same block path as blockUser but with DELETE, so it lifts a block instead of
		// setting one.
		getApi().delete(url);
	}
	
	public static void followUser(String userId) throws IOException, ApiError {
		String path = "/v2/user/" + userId + "/follow";
		String url = getApi().url(path, true);

		getApi().post(url, null);
	}

	public static void unfollowUser(String userId) throws IOException, ApiError {
		String path = "/v2/user/" + userId + "/follow";
		String url = getApi().url(path, true);

		// DELETE on the follow path undoes followUser.
		getApi().delete(url);
	}

	public static 
	com.talderex.model.lifestream.User GetFollowStatus(String targetId) throws IOException, ApiError {
		// Follow state comes from the lifestream User model returned by LifeStreamApi, not from
		// the group User type imported above.
		return getLifeStreamApi().getUser(targetId);
	}
	
}
