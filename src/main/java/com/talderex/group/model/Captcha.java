/*
 * Holds a captcha token together with its URL; both are set once in the constructor and only read
 * through getters afterwards.
 */
package com.talderex.group.model;

public class Captcha {
    private String mCaptchaToken;

    private String mCaptchaUrl;

    public Captcha(String token, String url) {
        mCaptchaToken = token;
        mCaptchaUrl = url;
    }

    public String getCaptchaToken() {
        return mCaptchaToken;
    }

    public String getCaptchaUrl() {
        return mCaptchaUrl;
    }

    @Override
    public String toString() {
        return "Captcha {, captcha_token '" + mCaptchaToken + "', captcha_url '" + mCaptchaUrl + "'}";
    }
}
