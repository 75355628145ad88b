package com.talderex.api;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.talderex.api.http.HttpRequest;
import com.talderex.api.http.HttpResponse;
import com.talderex.api.http.RequestHeaders;
import com.talderex.api.http.RequestParams;
import com.talderex.model.Session;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 所有Api的核心，包括创建请求、请求、解析等
 *
 * 它有一些保护的属性和方法，以便继承后方便改写
 *
 * Every url(...) form gives base URL (scheme, host and port, e.g. "http://127.0.0.1:8080") + path,
 * whatever host or secure it names, and the Bearer header goes only on URLs under the base.
 */
public class Api {
	/**
	 * Tag shared by all debug log calls in this class and subclasses.
	 */
	protected static final String TAG = "Api";

	/**
	 * Token endpoint of login and loginWithCode, under the base URL.
	 */
	private static final String TOKEN_PATH = "/service/auth2/token";

	private String mBaseUrl;
	private String mRedirectUri;
	private boolean mDebug;
	private String mUdid;
	private String mUserAgent;
	private int mConnectTimeout;
	private int mReadTimeout;

	protected String mKey;
	protected String mSecret;

	protected Context mContext;
	protected Session mSession;
	protected final Map<String, String> mClientHeaderMap;

	private Gson mGson;

	/**
	 * Private, so instances come only from Builder, which fills in defaults for header map,
	 * Gson and timeouts before calling here.
	 */
	private Api(Context context, String baseUrl, boolean debug, int connectionTimeout, int readTimeout,
				String key, String secret, String redirectUri, String udid, String userAgent, Map<String, String> headers,
				Session session, Gson gson) {
		mContext = context;
		mBaseUrl = baseUrl;
		mRedirectUri = redirectUri;
		mSession = session;
		mDebug = debug;
		mKey = key;
		mSecret = secret;
		mConnectTimeout = connectionTimeout;
		mReadTimeout = readTimeout;
		mUdid = udid;
		mClientHeaderMap = headers;
		mGson = gson;
		mUserAgent = userAgent;

		// SDK_INT below 9 disables keep-alive on HttpRequest as a whole, not just for this
		// instance, so it affects every later request in the process.
		if (Build.VERSION.SDK_INT < 9) {
			// 2.2 以前系统，有心跳|keep alive 问题
			HttpRequest.keepAlive(false);
		}
	}

	public Session getSession() {
		// A session counts only when it has a non-empty access token; otherwise callers get null.
		// The get, post and delete overloads that take no withAuth flag use this null check to
		// decide whether to send auth.
		return mSession != null && mSession.accessToken != null
				&& !mSession.accessToken.equals("") ? mSession : null;
	}

	/**
	 * 设置session、重新设置session对象
	 */
	public Api setSession(Session session) {
		mSession = session;
		return this;
	}

	/**
	 * Whether the Bearer header may go on this URL: only URLs under the base URL.
	 */
	protected boolean isAuthUrl(String url) {
		return url.startsWith(mBaseUrl) && (url.length() == mBaseUrl.length()
				|| "/?#".indexOf(url.charAt(mBaseUrl.length())) >= 0);
	}

	/**
	 * Any status of 300 or above becomes an ApiError carrying the code and the raw body. Lower
	 * codes return the body unchanged, and it may be empty.
	 */
	public String parseResponse(HttpResponse response) throws ApiError, IOException {
		final int code = response.getResponseCode();
		if (mDebug) {
			Log.d(TAG, "response=" + response.toString());
		}
		String body = response.getResponseContent();
		if (code >= 300) {
			throw new ApiError(code, body);
		}
		return body;
	}

	// //////////////////////////////////////////////////////////////////////////////
	// ////////////////////////// 请求处理
	// //////////////////////////////////////////////////////////////////////////////

	// 拼装请求URL
	public String url(String path) {
		return url(path, true);
	}

	public String url(String path, boolean secure) {
		return url(null, path, secure);
	}

	/**
	 * The base URL stands for every host and scheme.
	 */
	public String url(String host, String path, boolean secure) {
		return mBaseUrl + (path.startsWith("/") ? "" : "/") + path;
	}

	/**
	 * The url with udid in its query string, when there is one.
	 */
	private String withUdid(String url) {
		if (mUdid == null) {
			return url;
		}
		return url + (url.contains("?") ? "&" : "?") + "udid=" + mUdid;
	}

	private static String trimBaseUrl(String baseUrl) {
		if (baseUrl != null && baseUrl.endsWith("/")) {
			return baseUrl.substring(0, baseUrl.length() - 1);
		}
		return baseUrl;
	}

	public Gson getGson() {
		return mGson;
	}

	/**
	 * 发送GET请求
	 *
	 * @param url URL地址
	 * @return JSON字符串
	 */
	public String get(String url) throws ApiError, IOException {
		return get(url, null);
	}

	public String get(String url, RequestParams params) throws ApiError,
			IOException {
		// Auth is sent whenever a usable session exists.
		return get(url, params, getSession() != null);
	}

	public String get(String url, RequestParams params, RequestHeaders headers) throws ApiError, IOException {
		// With explicit headers this overload sends no Authorization header, even when a session
		// exists.
		return get(url, params, headers, false);
	}

	public String get(String url, RequestParams params, boolean withAuth) throws ApiError, IOException {
		return get(url, params, null, withAuth);
	}

	/**
	 * 发送GET请求
	 *
	 * @param url      URL地址
	 * @param params   URL请求的参数
	 * @param headers  http请求的header
	 * @param withAuth 是否需要授权
	 * @return JSON字符串
	 */
	public String get(String url, RequestParams params, RequestHeaders headers, boolean withAuth)
			throws ApiError, IOException {
		// The caller's params object is changed in place: apikey, udid and uid are added to it.
		if (params == null) {
			params = new RequestParams();
		}
		params.put("apikey", mKey);
		if (mUdid != null) {
			params.put("udid", mUdid);
		}

		final Session session = getSession();
		if (session != null) {
			params.put("uid", String.valueOf(session.userId));
		}

		// At most three attempts. Each 3xx response, except 306 and codes above 307, takes the
		// response body as the next URL. After three such responses an IOException is thrown.
		for (int i = 0; i < 3; i++) {
			HttpRequest request;
			try {
				// Params go only with the first attempt; a redirect URL in the body is requested
				// as is.
				if (i == 0) {
					request = HttpRequest.get(url, params);
				} else {
					request = HttpRequest.get(url);
				}
			} catch (HttpRequest.HttpRequestException e) {
				// Unwraps the IOException from HttpRequest so callers see a plain IOException.
				throw e.getCause();
			}
			if (mDebug) {
				Log.d(TAG, "get url = " + request.getUrl().toString());
			}

			// The bearer token is added only for URLs under the base URL, or for https URLs when
			// no base URL is set, so it is not sent elsewhere even when withAuth is true.
			if (isAuthUrl(url) && session != null && withAuth) {
				request.header("Authorization",
						String.format("Bearer %s", session.accessToken));
			}
			// Must come after the Authorization header: configHttpRequest applies the per-call
			// headers last, so a caller may still replace it.
			request = configHttpRequest(request, headers);
			printRequest(request, mDebug);
			final HttpResponse response = request.getResponse();
			final int code = response.getResponseCode();
			if (code >= 300 && code <= 307 && code != 306) {
				if (mDebug) {
					Log.d(TAG, "redirect url = " + response.getResponseContent());
				}
				url = response.getResponseContent();
			} else {
				return parseResponse(response);
			}
		}
		throw new IOException("redirect too many");
	}

	/**
	 * 发送POST请求
	 *
	 * @param url    URL地址
	 * @param params URL请求的参数
	 * @return JSON字符串
	 */
	public String post(String url, RequestParams params) throws ApiError,
			IOException {
		return post(url, params, false);
	}

	public String post(String url, RequestParams params, RequestHeaders headers) throws ApiError, IOException {
		return post(url, params, headers, false);
	}

	public String post(String url, RequestParams params, boolean addApiKey)
			throws ApiError, IOException {
		return post(url, params, addApiKey, getSession() != null);
	}

	public String post(String url, RequestParams params, RequestHeaders headers, boolean addApiKey) throws ApiError, IOException {
		return post(url, params, headers, addApiKey, getSession() != null);
	}

	public String post(String url, RequestParams params, boolean addApiKey, boolean withAuth) throws IOException, ApiError {
		return post(url, params, null, addApiKey, withAuth);
	}

	/**
	 * 发送POST请求
	 *
	 * @param addApiKey 是否添加apikey
	 */
	public String post(String url, RequestParams params, RequestHeaders headers, boolean addApiKey, boolean withAuth) throws IOException, ApiError {
		// udid goes in the query string, while apikey and uid go in the form params.
		url = withUdid(url);
		// Callers may pass null params (e.g. lock/unlock, like), so an empty set is made here for
		// apikey and uid.
		if (params == null) {
			params = new RequestParams();
		}
		if (addApiKey) {
			params.put("apikey", mKey);
		}
		final Session session = getSession();
		if (session != null) {
			params.put("uid", String.valueOf(session.userId));
		}

		// Same redirect handling as get, but every attempt re-posts the same params.
		for (int i = 0; i < 3; i++) {
			HttpRequest request;
			try {
				request = HttpRequest.post(url, params);
			} catch (HttpRequest.HttpRequestException e) {
				throw e.getCause();
			}
			if (isAuthUrl(url) && session != null && withAuth) {
				request.header("Authorization", String.format("Bearer %s", session.accessToken));
			}
			request = configHttpRequest(request, headers);
			printRequest(request, mDebug);
			final HttpResponse response = request.getResponse();
			final int code = response.getResponseCode();
			if (code >= 300 && code <= 307 && code != 306) {
				if (mDebug) {
					Log.d(TAG, "redirect url = " + response.getResponseContent());
				}
				url = response.getResponseContent();
			} else {
				return parseResponse(response);
			}
		}
		throw new IOException("redirect too many");
	}

	/**
	 * 发送PUT请求，默认要求登陆
	 *
	 * @param url    URL地址
	 * @param params URL请求的参数
	 * @return JSON字符串
	 */
	public String put(String url, RequestParams params) throws ApiError,
			IOException {
		// Sends auth by default when a session exists, unlike post.
		return put(url, params, true);
	}

	public String put(String url, RequestParams params, boolean withAuth) throws IOException, ApiError {
		return put(url, params, null, withAuth);
	}

	/**
	 * Unlike get and post, no apikey or uid is added; only udid goes onto the URL.
	 */
	public String put(String url, RequestParams params, RequestHeaders headers, boolean withAuth) throws IOException, ApiError {
		url = withUdid(url);
		for (int i = 0; i < 3; i++) {
			HttpRequest request;
			try {
				request = HttpRequest.put(url, params);
			} catch (HttpRequest.HttpRequestException e) {
				throw e.getCause();
			}
			// The session is read again on each attempt, so a session set from another thread
			// mid-loop takes effect.
			final Session session = getSession();
			if (isAuthUrl(url)
					&& session != null && withAuth) {
				request.header("Authorization",
						String.format("Bearer %s", session.accessToken));
			}
			request = configHttpRequest(request, headers);
			printRequest(request, mDebug);
			final HttpResponse response = request.getResponse();
			final int code = response.getResponseCode();
			if (code >= 300 && code <= 307 && code != 306) {
				if (mDebug) {
					Log.d(TAG, "redirect url = " + response.getResponseContent());
				}
				url = response.getResponseContent();
			} else {
				return parseResponse(response);
			}
		}
		throw new IOException("redirect too many");
	}

	/**
	 * 删除操作
	 *
	 * @param url 请求url
	 * @return 返回结构
	 * @throws IOException
	 * @throws ApiError
	 */
	public String delete(String url) throws ApiError, IOException {
		return delete(url, null, getSession() != null);
	}

	public String delete(String url, RequestParams params, boolean withAuth) throws IOException, ApiError {
		return delete(url, params, null, withAuth);
	}

	public String delete(String url, RequestParams params, RequestHeaders headers, boolean withAuth) throws IOException, ApiError {
		url = withUdid(url);
		for (int i = 0; i < 3; i++) {
			HttpRequest request;
			try {
				// As in get, params go only with the first attempt.
				if (i == 0) {
					request = HttpRequest.delete(url, params);
				} else {
					request = HttpRequest.delete(url);
				}
			} catch (HttpRequest.HttpRequestException e) {
				throw e.getCause();
			}
			if (mDebug) {
				Log.d(TAG, "delete url = " + request.getUrl().toString());
			}
			final Session session = getSession();
			if (isAuthUrl(url)
					&& session != null && withAuth) {
				request.header("Authorization",
						String.format("Bearer %s", session.accessToken));
			}
			request = configHttpRequest(request, headers);
			printRequest(request, mDebug);
			final HttpResponse response = request.getResponse();
			final int code = response.getResponseCode();
			if (code >= 300 && code <= 307 && code != 306) {
				if (mDebug) {
					Log.d(TAG, "redirect url = " + response.getResponseContent());
				}
				url = response.getResponseContent();
			} else {
				return parseResponse(response);
			}
		}
		throw new IOException("redirect too many");
	}

	/**
	 * 用户名密码登录 (OAuth2 password grant), e.g. POST {base}/service/auth2/token with
	 * client_id, client_secret, redirect_uri, grant_type=password, username and password.
	 * The reply is the session; the session of this Api is not changed here.
	 */
	public Session login(String name, String password) throws ApiError, IOException {
		RequestParams params = new RequestParams();
		params.put("client_id", mKey);
		params.put("client_secret", mSecret);
		params.put("redirect_uri", mRedirectUri);
		params.put("grant_type", "password");
		params.put("username", name);
		params.put("password", password);
		return mGson.fromJson(post(url(TOKEN_PATH), params, false, false), Session.class);
	}

	/**
	 * 用注册得到的 login_code 登录: same token path, grant_type=login_code, with the given key and
	 * secret as client_id and client_secret.
	 */
	public Session loginWithCode(String apiKey, String apiSecret, String loginCode) throws ApiError, IOException {
		RequestParams params = new RequestParams();
		params.put("client_id", apiKey);
		params.put("client_secret", apiSecret);
		params.put("redirect_uri", mRedirectUri);
		params.put("grant_type", "login_code");
		params.put("login_code", loginCode);
		return mGson.fromJson(post(url(TOKEN_PATH), params, false, false), Session.class);
	}

	/**
	 * 为HttpRequest设置通用参数值
	 *
	 * @param request
	 * @param headers 请求可以设置HTTP Header
	 * @return
	 */
	protected HttpRequest configHttpRequest(HttpRequest request, Map<String, String> headers) {
		// Order matters. Client headers go first, then per-call headers, so per-call headers win
		// on duplicate names.
		request.setConnectTimeout(mConnectTimeout);
		request.setReadTimeout(mReadTimeout);
		Iterator<String> iter = mClientHeaderMap.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			request.header(key, mClientHeaderMap.get(key));
		}
		// HttpRequest is also told to follow redirects itself; the loops in the callers handle
		// only the 3xx responses that still reach them.
		request.setUserAgent(mUserAgent)
				.followRedirects(true)
				.acceptCharset("UTF-8")
				.acceptGzipEncoding();
		// 保证单次请求中自定义的 Header 不被其他 Header 覆盖
		if (headers != null) {
			iter = headers.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				request.header(key, headers.get(key));
			}
		}
		return request;
	}

	/**
	 * Logs only when debug is set, and prints Authorization values as "***".
	 */
	private void printRequest(HttpRequest request, boolean debug) {
		if (debug) {
			Log.d(TAG, "=============== HttpRequest header Begin ========================");
			Map<String, List<String>> lm = request.getHeaders();
			if (lm != null) {
				for (Map.Entry<String, List<String>> e : lm.entrySet()) {
					if (e != null && e.getValue() != null && e.getValue().size() > 0) {
						for (String v : e.getValue()) {
							// 不在日志中输出授权令牌
							if ("Authorization".equalsIgnoreCase(e.getKey())) {
								v = "***";
							}
							Log.d(TAG, e.getKey() + ": " + v);
						}
					}
				}
			}
			Log.d(TAG, "=============== HttpRequest header End ========================");
		}
	}

	/**
	 * Negative timeouts mean "not set" and are replaced in build().
	 */
	public static class Builder {
		private final Context mContext;
		private String mBaseUrl;
		private String mRedirectUri;
		private boolean mDebug = false;
		private String mUdid;
		private int mConnectTimeout;
		private int mReadTimeout;
		private String mUserAgent;
		protected String mKey;
		protected String mSecret;
		protected Session mSession;
		protected Map<String, String> mClientHeaderMap;
		private Gson mGson;

		public Builder(Context context) {
			this.mContext = context;
			this.mConnectTimeout = -1;
			this.mReadTimeout = -1;
		}

		/**
		 * Base URL (scheme://host[:port]) that every url(...) resolves under.
		 */
		public Builder setBaseUrl(String baseUrl) {
			mBaseUrl = trimBaseUrl(baseUrl);
			return this;
		}

		public Builder setSecret(String secret) {
			mSecret = secret;
			return this;
		}

		public Builder setRedirectUri(String redirectUri) {
			mRedirectUri = redirectUri;
			return this;
		}

		public Builder setApiKey(String key) {
			mKey = key;
			return this;
		}

		public Builder setSession(Session session) {
			mSession = session;
			return this;
		}

		public Builder setUserAgent(String userAgent) {
			mUserAgent = userAgent;
			return this;
		}

		public Builder setDebug(boolean debug) {
			mDebug = debug;
			return this;
		}

		public Builder setUdid(String udid) {
			mUdid = udid;
			return this;
		}

		public Builder setConnectTimeout(int timeout) {
			mConnectTimeout = timeout;
			return this;
		}

		public Builder setReadTimeout(int timeout) {
			mReadTimeout = timeout;
			return this;
		}

		/**
		 * Header map, Gson and negative timeouts get a default; key, secret, user agent and udid
	 * are used as given. Timeouts of 0 are kept as given. The header
		 * map passed to Api is owned and later changed by it through addHeader.
		 */
		public Api build() {
			if (mClientHeaderMap == null) {
				mClientHeaderMap = new HashMap<String, String>();
			}

			if (mGson == null) {
				mGson = JsonUtils.getGson();
			}

			if (mConnectTimeout < 0) {
				// Defaults are 20 s to connect and 30 s to read, in milliseconds.
				mConnectTimeout = 20 * 1000;
			}

			if (mReadTimeout < 0) {
				mReadTimeout = 30 * 1000;
			}

			return new Api(mContext, mBaseUrl, mDebug, mConnectTimeout, mReadTimeout,
					mKey, mSecret, mRedirectUri, mUdid, mUserAgent, mClientHeaderMap,
					mSession, mGson);
		}
	}
}
