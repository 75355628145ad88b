package com.talderex.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Shared Gson and JSON parser. Every model field carries @Expose, so the Gson reads and writes
 * only those fields.
 */
public class JsonUtils {
	private static Gson sGson;
	private static JsonParser sJsonParser;

	public static synchronized Gson getGson() {
		if (sGson == null) {
			sGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		}
		return sGson;
	}

	public static synchronized JsonParser getJsonParser() {
		if (sJsonParser == null) {
			sJsonParser = new JsonParser();
		}
		return sJsonParser;
	}

	/**
	 * Parses a JSON object text; throws a JsonParseException or IllegalStateException when the text is
	 * not an object.
	 */
	public static JsonObject parserJson(String json) {
		return JsonParser.parseString(json).getAsJsonObject();
	}
}
