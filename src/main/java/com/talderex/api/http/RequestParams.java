package com.talderex.api.http;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Request parameters: text pairs and file parts. Text pairs keep their order and a key may be put
 * more than once. As soon as a File or InputStream is put, the request body is sent as
 * multipart/form-data; otherwise POST and PUT send an url-encoded form.
 */
public class RequestParams {
	private static final String ENCODING = "UTF-8";
	private static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";
	private static final String DEFAULT_FILE_NAME = "nofilename";

	/**
	 * One text pair.
	 */
	public static class StringPart {
		public final String key;
		public final String value;

		StringPart(String key, String value) {
			this.key = key;
			this.value = value;
		}
	}

	/**
	 * One file part: either a File, opened when the body is written, or an InputStream.
	 */
	public static class FilePart {
		public final String key;
		public final File file;
		public final InputStream inputStream;
		public final String fileName;
		public final String contentType;

		FilePart(String key, File file, InputStream inputStream, String fileName, String contentType) {
			this.key = key;
			this.file = file;
			this.inputStream = inputStream;
			this.fileName = fileName;
			this.contentType = contentType;
		}
	}

	protected final List<StringPart> mStringParams = new ArrayList<StringPart>();
	protected final List<FilePart> mFileParams = new ArrayList<FilePart>();

	public RequestParams() {
	}

	/**
	 * A null key or value is left out.
	 */
	public void put(String key, String value) {
		if (key != null && value != null) {
			mStringParams.add(new StringPart(key, value));
		}
	}

	public void put(String key, File file) {
		if (key != null && file != null) {
			mFileParams.add(new FilePart(key, file, null, file.getName(), DEFAULT_CONTENT_TYPE));
		}
	}

	public void put(String key, InputStream in) {
		put(key, in, null, null);
	}

	/**
	 * A null fileName or contentType gets a default.
	 */
	public void put(String key, InputStream in, String fileName, String contentType) {
		if (key != null && in != null) {
			mFileParams.add(new FilePart(key, null, in,
					fileName != null ? fileName : DEFAULT_FILE_NAME,
					contentType != null ? contentType : DEFAULT_CONTENT_TYPE));
		}
	}

	public List<StringPart> getStringParams() {
		return mStringParams;
	}

	public List<FilePart> getFileParams() {
		return mFileParams;
	}

	/**
	 * True when a File or InputStream was put, so the body must be multipart.
	 */
	public boolean isMultipart() {
		return !mFileParams.isEmpty();
	}

	/**
	 * The text pairs url-encoded in UTF-8, e.g. "q=a+b&start=0". File parts are not part of it.
	 */
	public String getParamString() {
		StringBuilder sb = new StringBuilder();
		for (StringPart p : mStringParams) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(encode(p.key)).append('=').append(encode(p.value));
		}
		return sb.toString();
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, ENCODING);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(getParamString());
		for (FilePart p : mFileParams) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(p.key).append("=FILE");
		}
		return sb.toString();
	}
}
