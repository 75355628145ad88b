/*
 * Builds one HTTP call and runs it on HttpURLConnection. A static factory picks the method and,
 * for GET and DELETE, folds the RequestParams into the URL through withQuery. Chained setters then
 * store headers, timeouts, redirect and TLS options in fields that getResponse reads. getResponse
 * opens the connection, applies those fields, writes a POST or PUT body built from the params,
 * reads the status and the whole body, and wraps them in an HttpResponse. One trust-all socket
 * factory and one hostname verifier are built on first use and shared by every instance under the
 * class lock.
 */
package com.talderex.api.http;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * One HTTP request on HttpURLConnection. GET and DELETE carry their params in the query string;
 * POST and PUT send them as an url-encoded form, or as multipart/form-data when the params hold a
 * File or InputStream.
 */
public class HttpRequest {
	private static final String TAG = "HttpRequest";

	public static final String METHOD_GET = "GET";
	public static final String METHOD_POST = "POST";
	public static final String METHOD_PUT = "PUT";
	public static final String METHOD_DELETE = "DELETE";

	private static final String CHARSET_UTF8 = "UTF-8";
	private static final String CRLF = "\r\n";

	/**
	 * Shared by every instance; a subclass can override isDebug to decide per request instead.
	 */
	public static boolean DEBUG = false;

	/**
	 * Set by the synchronized getters below on first use, then reused by all later requests.
	 */
	private static SSLSocketFactory sTrustAllFactory;
	private static HostnameVerifier sTrustAllVerifier;

	/**
	 * Thrown by the static factories; getCause gives the IOException behind it.
	 */
	public static class HttpRequestException extends RuntimeException {
		private static final long serialVersionUID = -1170466989781746231L;

		public HttpRequestException(IOException cause) {
			super(cause);
		}

		@Override
		public IOException getCause() {
			return (IOException) super.getCause();
		}
	}

	private final URL mUrl;
	private final String mMethod;
	private final RequestParams mParams;
	/**
	 * Keeps insertion order, so headers go to the connection in the order they were set; header
	 * stores one value per name.
	 */
	private final Map<String, List<String>> mHeaders = new LinkedHashMap<String, List<String>>();
	/**
	 * Zero, the default, goes straight to the connection, where it means no timeout.
	 */
	private int mConnectTimeout;
	private int mReadTimeout;
	private boolean mFollowRedirects = true;
	private boolean mTrustAllHosts;
	private boolean mTrustAllCerts;

	/**
	 * Sets the system-wide keep-alive of HttpURLConnection.
	 */
	public static void keepAlive(boolean keepAlive) {
		System.setProperty("http.keepAlive", String.valueOf(keepAlive));
	}

	public static HttpRequest get(String url) {
		return get(url, null);
	}

	public static HttpRequest get(String url, RequestParams params) {
		// The params end up in the query string, so mParams stays null and getResponse writes no
		// body.
		return new HttpRequest(withQuery(url, params), METHOD_GET, null);
	}

	public static HttpRequest post(String url, RequestParams params) {
		return new HttpRequest(url, METHOD_POST, params);
	}

	public static HttpRequest put(String url, RequestParams params) {
		return new HttpRequest(url, METHOD_PUT, params);
	}

	public static HttpRequest delete(String url) {
		return delete(url, null);
	}

	public static HttpRequest delete(String url, RequestParams params) {
		return new HttpRequest(withQuery(url, params), METHOD_DELETE, null);
	}

	public static String withQuery(String url, RequestParams params) {
		if (params == null) {
			return url;
		}
		String query = params.getParamString();
		if (query.length() == 0) {
			return url;
		}
		return url + (url.contains("?") ? "&" : "?") + query;
	}

	/**
	 * Only the URL is checked here, and a malformed one becomes the unchecked
	 * HttpRequestException, so the factories need no throws clause.
	 */
	public HttpRequest(String url, String method, RequestParams params) {
		try {
			mUrl = new URL(url);
		} catch (MalformedURLException e) {
			throw new HttpRequestException(e);
		}
		mMethod = method;
		mParams = params;
	}

	public URL getUrl() {
		return mUrl;
	}

	/**
	 * The headers set so far, name to values.
	 */
	public Map<String, List<String>> getHeaders() {
		return mHeaders;
	}

	/**
	 * Sets a header, replacing an earlier value of the same name. A null value is ignored.
	 */
	public HttpRequest header(String name, String value) {
		if (name != null && value != null) {
			// A later call with the same name swaps in a new one-element list.
			mHeaders.put(name, Collections.singletonList(value));
		}
		return this;
	}

	public HttpRequest setConnectTimeout(int timeout) {
		mConnectTimeout = timeout;
		return this;
	}

	public HttpRequest setReadTimeout(int timeout) {
		mReadTimeout = timeout;
		return this;
	}

	public HttpRequest setUserAgent(String userAgent) {
		return header("User-Agent", userAgent);
	}

	public HttpRequest followRedirects(boolean follow) {
		mFollowRedirects = follow;
		return this;
	}

	public HttpRequest acceptCharset(String charset) {
		return header("Accept-Charset", charset);
	}

	public HttpRequest acceptGzipEncoding() {
		return header("Accept-Encoding", "gzip");
	}

	/**
	 * Accepts every host name on https connections.
	 */
	public HttpRequest trustAllHosts() {
		mTrustAllHosts = true;
		return this;
	}

	/**
	 * Accepts every server certificate on https connections.
	 */
	public HttpRequest trustAllCerts() {
		mTrustAllCerts = true;
		return this;
	}

	/**
	 * Whether getResponse logs the request and its reply: the static DEBUG flag.
	 */
	protected boolean isDebug() {
		return DEBUG;
	}

	/**
	 * Sends the request and reads the whole reply. The body of an error status is read from the
	 * error stream, so a 4xx/5xx reply also comes back as an HttpResponse.
	 */
	public HttpResponse getResponse() throws IOException {
		HttpURLConnection connection = (HttpURLConnection) mUrl.openConnection();
		try {
			connection.setRequestMethod(mMethod);
			connection.setConnectTimeout(mConnectTimeout);
			connection.setReadTimeout(mReadTimeout);
			connection.setInstanceFollowRedirects(mFollowRedirects);
			connection.setUseCaches(false);
			// The trust flags act only on https connections; on plain http they have no effect.
			if (connection instanceof HttpsURLConnection) {
				HttpsURLConnection https = (HttpsURLConnection) connection;
				if (mTrustAllCerts) {
					https.setSSLSocketFactory(getTrustAllFactory());
				}
				if (mTrustAllHosts) {
					https.setHostnameVerifier(getTrustAllVerifier());
				}
			}
			// addRequestProperty sends every value in each list instead of replacing the earlier
			// ones.
			for (Map.Entry<String, List<String>> e : mHeaders.entrySet()) {
				for (String v : e.getValue()) {
					connection.addRequestProperty(e.getKey(), v);
				}
			}

			byte[] body = null;
			String contentType = null;
			// Only POST and PUT write a body; a POST with null params still sends an empty
			// url-encoded form, with Content-Length 0.
			if (METHOD_POST.equals(mMethod) || METHOD_PUT.equals(mMethod)) {
				if (mParams != null && mParams.isMultipart()) {
					// "----" followed by the 32 hex digits of a random UUID, which makes a match
					// inside part data unlikely.
					String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
					contentType = "multipart/form-data; boundary=" + boundary;
					body = multipartBody(mParams, boundary);
				} else {
					contentType = "application/x-www-form-urlencoded; charset=" + CHARSET_UTF8;
					body = (mParams != null ? mParams.getParamString() : "").getBytes(CHARSET_UTF8);
				}
				connection.setRequestProperty("Content-Type", contentType);
				connection.setDoOutput(true);
				// The body is fully built before this point, so its exact length is known for the
				// fixed Content-Length.
				connection.setFixedLengthStreamingMode(body.length);
			}

			if (isDebug()) {
				Log.d(TAG, mMethod + " " + mUrl + (body != null ? " (" + body.length + " bytes, " + contentType + ")" : ""));
			}

			if (body != null) {
				OutputStream out = connection.getOutputStream();
				try {
					out.write(body);
					out.flush();
				} finally {
					out.close();
				}
			}

			final int code = connection.getResponseCode();
			final String message = connection.getResponseMessage();
			// getInputStream throws on a 4xx or 5xx status, so the error stream is read instead;
			// it can be null when the reply has no body, which leaves content empty.
			InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
			String content = "";
			if (in != null) {
				// The body is unzipped here only when the reply declares gzip encoding, as asked
				// for by acceptGzipEncoding.
				if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
					in = new GZIPInputStream(in);
				}
				try {
					// Decoded with the charset named in Content-Type, or UTF-8 when none is named.
					content = new String(readAll(in), charsetOf(connection.getContentType()));
				} finally {
					in.close();
				}
			}
			HttpResponse response = new HttpResponse(content, code, message, connection.getHeaderFields());
			if (isDebug()) {
				Log.d(TAG, "response " + code + " " + mUrl);
			}
			return response;
		} finally {
			// Runs on every path, including an exception while writing the body or reading the
			// reply.
			connection.disconnect();
		}
	}

	/**
	 * Writes text parts first, then file parts, each opened by "--boundary" and ended by CRLF; a
	 * final "--boundary--" closes the body. The whole body, file contents included, is held in
	 * memory.
	 */
	private static byte[] multipartBody(RequestParams params, String boundary) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (RequestParams.StringPart p : params.getStringParams()) {
			out.write(("--" + boundary + CRLF).getBytes(CHARSET_UTF8));
			out.write(("Content-Disposition: form-data; name=\"" + p.key + "\"" + CRLF).getBytes(CHARSET_UTF8));
			out.write(("Content-Type: text/plain; charset=" + CHARSET_UTF8 + CRLF + CRLF).getBytes(CHARSET_UTF8));
			out.write(p.value.getBytes(CHARSET_UTF8));
			out.write(CRLF.getBytes(CHARSET_UTF8));
		}
		for (RequestParams.FilePart p : params.getFileParams()) {
			out.write(("--" + boundary + CRLF).getBytes(CHARSET_UTF8));
			out.write(("Content-Disposition: form-data; name=\"" + p.key + "\"; filename=\"" + p.fileName + "\"" + CRLF)
					.getBytes(CHARSET_UTF8));
			out.write(("Content-Type: " + p.contentType + CRLF + CRLF).getBytes(CHARSET_UTF8));
			// A File is opened here and closed after it is read. A caller's InputStream is read to
			// its end but left open, so closing it stays with the caller.
			InputStream in = p.file != null ? new FileInputStream(p.file) : p.inputStream;
			try {
				out.write(readAll(in));
			} finally {
				if (p.file != null) {
					in.close();
				}
			}
			out.write(CRLF.getBytes(CHARSET_UTF8));
		}
		out.write(("--" + boundary + "--" + CRLF).getBytes(CHARSET_UTF8));
		out.flush();
		return bytes.toByteArray();
	}

	/**
	 * Copies the stream to its end in 8 KB chunks; closing it is left to the caller.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * The charset named in a Content-Type header, UTF-8 when none is named.
	 */
	private static String charsetOf(String contentType) {
		// The prefix check ignores case. e.g. "text/html; Charset=\"ISO-8859-1\"" gives
		// ISO-8859-1, while "text/html; charset=" has an empty value and falls through to UTF-8.
		if (contentType != null) {
			for (String part : contentType.split(";")) {
				part = part.trim();
				if (part.toLowerCase().startsWith("charset=")) {
					String cs = part.substring("charset=".length()).trim().replace("\"", "");
					if (cs.length() > 0) {
						return cs;
					}
				}
			}
		}
		return CHARSET_UTF8;
	}

	/**
	 * Runs under the class lock, so concurrent first calls build one factory. A
	 * GeneralSecurityException is wrapped so callers of getResponse deal with IOException only.
	 */
	private static synchronized SSLSocketFactory getTrustAllFactory() throws IOException {
		if (sTrustAllFactory == null) {
			// Both check methods return without throwing for any chain, and no accepted issuers
			// are named.
			TrustManager[] trustAll = new TrustManager[]{new X509TrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			}};
			try {
				SSLContext context = SSLContext.getInstance("TLS");
				// A null key manager array means the connection presents no client certificate.
				context.init(null, trustAll, new java.security.SecureRandom());
				sTrustAllFactory = context.getSocketFactory();
			} catch (GeneralSecurityException e) {
				throw new IOException("Security exception configuring SSL context", e);
			}
		}
		return sTrustAllFactory;
	}

	private static synchronized HostnameVerifier getTrustAllVerifier() {
		if (sTrustAllVerifier == null) {
			// Returns true for every host name, so the https connection skips its host name check.
			sTrustAllVerifier = new HostnameVerifier() {
				@Override
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}
			};
		}
		return sTrustAllVerifier;
	}

	@Override
	public String toString() {
		return mMethod + " " + mUrl;
	}
}
