package com.talderex.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A reply with HTTP status 300 or above. The API error code is read from the "code" member of the
 * JSON body, e.g. {"code":1007,"msg":"...","request":"..."}; it stays 0 when the body has none.
 */
public class ApiError extends Exception {
	private static final long serialVersionUID = 6718342596317264716L;

	/**
	 * HTTP status of the reply.
	 */
	public int status;
	/**
	 * API error code from the body.
	 */
	public int code;

	private final String mJson;

	public ApiError(int status, String json) {
		super(json);
		this.status = status;
		this.mJson = json;
		try {
			JsonObject object = JsonUtils.parserJson(json);
			JsonElement e = object.get("code");
			if (e != null && !e.isJsonNull()) {
				code = e.getAsInt();
			}
		} catch (RuntimeException ignored) {
			// Not a JSON object (e.g. an HTML error page): only status and body are known.
		}
	}

	/**
	 * The raw reply body.
	 */
	public String getJson() {
		return mJson;
	}

	@Override
	public String toString() {
		return "ApiError{status=" + status + ", code=" + code + ", json='" + mJson + "'}";
	}
}
