package com.talderex.push.internal.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An error reply of the push API: the HTTP status, and the "code" of the JSON body
 * {"code":int,"msg":string,"request":string} (0 when the body has none).
 */
public class ApiError extends Exception {

    public int status;
    public int code;
    private String json;

    public ApiError(int status, String json) {
        super(json);
        this.status = status;
        this.json = json;
        try {
            this.code = new JSONObject(json).optInt("code");
        } catch (JSONException ignored) {
        }
    }

    @Override
    public String toString() {
        return "ApiError{" +
                "status=" + status +
                ", code=" + code +
                ", json='" + json + '\'' +
                '}';
    }
}
