package com.talderex.ad.scope.api;

import com.google.gson.Gson;

/**
 * The ad library uses the same Gson as the main client (only @Expose fields).
 */
public class JsonUtils {

    public static Gson getGson() {
        return com.talderex.api.JsonUtils.getGson();
    }
}
