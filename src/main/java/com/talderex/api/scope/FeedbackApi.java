/*
 * Posts a user feedback question to the path on the help host, sending optional fields only when
 * they hold text.
 */
package com.talderex.api.scope;

import com.talderex.api.Api;
import com.talderex.api.ApiError;
import com.talderex.api.http.RequestParams;

import java.io.IOException;

public class FeedbackApi {
	private static final String TAG = FeedbackApi.class.getName();
	private static final String FEEDBACK_API_HOST = "help.talderex.com";

	public final static int ANDROID_FM = 31;
	public final static int ANDROID_READ = 21;
	public final static int ANDROID_GROUP = 11;
	public final static int ANDROID_MOVIE = 41;
	public final static int ANDROID_TIMELINE = 13;
    public final static int ANDROID_ONLINE = 61;
    public final static int ANDROID_ARTIST = 45;
    public final static int ANDROID_WAYMEET = 71;

	private final Api api;

	public FeedbackApi(Api api) {
		this.api = api;
	}

	public void feedback(String user, String title, String content, int qType,
			String version) throws ApiError, IOException {
		RequestParams params = new RequestParams();
		// User, title and version are left out when null or blank after trimming, so "  " is not
		// sent; content and qtype are always added, even if content is null.
		if (user != null && !user.trim().equals("")) {
			params.put("user", user);
		}
		if (title != null && !title.trim().equals("")) {
			params.put("title", title);
		}
		params.put("content", content);
		params.put("qtype", String.valueOf(qType));
		if (version != null && !version.trim().equals("")) {
			params.put("version", version);
		}
		// The URL is built from FEEDBACK_API_HOST together with the help path.
		String url = api.url(FEEDBACK_API_HOST, "/help/api/questions", false);
		// The response body is not read; failures reach the caller only as ApiError or
		// IOException.
		api.post(url, params);
	}
}
