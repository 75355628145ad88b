package com.talderex.api.scope.group;

import com.talderex.api.Api;
import com.talderex.api.ApiError;
import com.talderex.api.JsonUtils;
import com.talderex.api.http.RequestParams;
import com.talderex.model.group.Contact;
import com.talderex.model.group.Mail;
import com.talderex.model.group.MailThread;
import com.talderex.model.group.User;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

/**
 * Doumail calls: threads, mails, unread count, contacts and user search, all under /v2/doumail on
 * the shared Api (with the Bearer header when logged in). List replies are objects that wrap the
 * list in one member ("threads", "mails", "users", "contacts"), which is mapped with the Api's Gson.
 */
public class MailThreadApi {

    private final Api api;

    public MailThreadApi(Api api) {
        this.api = api;
    }

    /**
     * One page of threads, e.g. start=0, count=20; type selects the thread kind.
     */
    public List<MailThread> getThreads(int start, int count, int type) throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("start", Integer.toString(start));
        params.put("count", Integer.toString(count));
        params.put("type", Integer.toString(type));
        String response = api.get(api.url("/v2/doumail/threads"), params);
        Type listType = new TypeToken<List<MailThread>>() {
        }.getType();
        return api.getGson().fromJson(JsonUtils.parserJson(response).get("threads"), listType);
    }

    /**
     * Number of unread mails, from {"count":int}.
     */
    public int getMailsUnread(int type) throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("type", Integer.toString(type));
        String response = api.get(api.url("/v2/doumail/unread_count"), params);
        return JsonUtils.parserJson(response).get("count").getAsInt();
    }

    public void deleteThread(String targetId) throws ApiError, IOException {
        api.delete(api.url("/v2/doumail/threads/" + targetId));
    }

    /**
     * The newest count mails of the thread with targetId, newest first.
     */
    public List<Mail> getThread(String targetId, int count) throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("count", Integer.toString(count));
        return getMails(targetId, params);
    }

    /**
     * count mails older than beforeMailId, newest first; used to load more.
     */
    public List<Mail> getThread(String targetId, int beforeMailId, int count) throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("count", Integer.toString(count));
        params.put("before_id", Integer.toString(beforeMailId));
        return getMails(targetId, params);
    }

    private List<Mail> getMails(String targetId, RequestParams params) throws ApiError, IOException {
        String response = api.get(api.url("/v2/doumail/threads/" + targetId + "/mails"), params);
        Type listType = new TypeToken<List<Mail>>() {
        }.getType();
        return api.getGson().fromJson(JsonUtils.parserJson(response).get("mails"), listType);
    }

    /**
     * Sends a mail. captchaToken and captchaString may be null; they are sent only when set, as the
     * answer to an ApiError with code 1007 whose body holds captcha_token and captcha_url.
     */
    public Mail sendMail(String content, String receiverId, String captchaToken, String captchaString)
            throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("content", content);
        params.put("receiver_id", receiverId);
        params.put("captcha_token", captchaToken);
        params.put("captcha_string", captchaString);
        String response = api.post(api.url("/v2/doumail/mails"), params);
        return api.getGson().fromJson(response, Mail.class);
    }

    public void deleteMail(String mailId) throws ApiError, IOException {
        api.delete(api.url("/v2/doumail/mails/" + mailId));
    }

    public List<User> searchUser(String q, int start, int count) throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("q", q);
        params.put("start", Integer.toString(start));
        params.put("count", Integer.toString(count));
        String response = api.get(api.url("/v2/doumail/search_user"), params);
        Type listType = new TypeToken<List<User>>() {
        }.getType();
        return api.getGson().fromJson(JsonUtils.parserJson(response).get("users"), listType);
    }

    public List<Contact> getThreadsContactList(int type) throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("type", Integer.toString(type));
        String response = api.get(api.url("/v2/doumail/contacts"), params);
        Type listType = new TypeToken<List<Contact>>() {
        }.getType();
        return api.getGson().fromJson(JsonUtils.parserJson(response).get("contacts"), listType);
    }
}
