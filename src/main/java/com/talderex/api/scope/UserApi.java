/*
 * Fetches a single user: builds /v2/user/{user_id} through the shared Api, sends a GET, and parses
 * the JSON into a User with the Api's Gson.
 */
package com.talderex.api.scope;

import com.talderex.api.Api;
import com.talderex.api.ApiError;
import com.talderex.model.User;

import java.io.IOException;

public class UserApi {

    public final Api api;

    public UserApi(Api api) {
        this.api = api;
    }

    /**
     * 获取用户信息
     *
     * @param user_id 用户的别名或ID
     * @throws ApiError
     * @throws IOException
     */
    public User get(String user_id) throws ApiError, IOException {
        String url = api.url("/v2/user/" + user_id);
        String result = api.get(url);
        return api.getGson().fromJson(result, User.class);
    }
}
