/*
 * Exposes the /v2/lifestream HTTP endpoints as typed Java calls. Each public method starts from
 * createParams(), which stamps the current version, and adds its own fields. It builds the URL
 * with mApi.url(path, true), sends it through mApi's get, post, put or delete, and turns the
 * returned JSON string into a model object with the Gson that mApi provides. The only mutable
 * state is mVersion, which is read each time parameters are created. Paging values count and start
 * are sent only when positive, and optional string parameters only when non-null.
 */
package com.talderex.api.scope.lifestream;

import com.talderex.api.Api;
import com.talderex.api.ApiError;
import com.talderex.api.http.RequestParams;
import com.talderex.model.lifestream.AuthorExtendList;
import com.talderex.model.lifestream.Comment;
import com.talderex.model.lifestream.CommentList;
import com.talderex.model.lifestream.Status;
import com.talderex.model.lifestream.StatusPacked;
import com.talderex.model.lifestream.User;
import com.talderex.model.lifestream.UserList;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.List;

public class LifeStreamApi {
    /**
     * Version used by the single-argument constructor, so requests carry version=1 until
     * setVersion is called.
     */
    private static final int MIN_VERSION = 1;

    /**
     * Request key for the paging offset. Callers send it only when their start argument is above
     * zero.
     */
    private static final String PRAM_START = "start";
    private static final String PARAM_COUNT = "count";
    private static final String PARAM_TEXT = "text";

    /**
     * Every request goes through this object: URL building, the HTTP verbs and the Gson instance
     * all come from it.
     */
    private Api mApi;
    /**
     * 每个请求都会带上的 version 参数
     */
    private int mVersion;

    /**
     * Delegates to the two-argument constructor with MIN_VERSION, so both constructors leave the
     * instance in the same state.
     */
    public LifeStreamApi(Api api) {
        this(api, MIN_VERSION);
    }

    public LifeStreamApi(Api api, int version) {
        mApi = api;
        mVersion = version;
    }

    /**
     * @param version 请求中携带的 version 参数
     */
    public void setVersion(int version) {
        // Only parameter sets created after this call see the new value, because createParams
        // reads mVersion when it runs.
        this.mVersion = version;
    }

    public int getVersion() {
        return mVersion;
    }

    /**
     * Asks mApi on every call rather than caching, so parsing always uses whatever Gson mApi
     * returns at that moment.
     */
    private Gson getGson() {
        return mApi.getGson();
    }

    /**
     * Every request in this class starts here, so each one carries "version" as a decimal string;
     * for example, mVersion 3 is sent as "3".
     */
    private RequestParams createParams() {
        RequestParams rp = new RequestParams();
        rp.put("version", String.valueOf(mVersion));
        return rp;
    }

    /**
     * 发送带图片的新消息
     *
     * @param text        文本
     * @param image       上传的图片
     * @param contentType 图片 MIME
     */
    public Status postStatus(String text, InputStream image, String contentType, String filename)
            throws IOException, ApiError {
        // The stream is handed to the parameters but is not closed here, so the caller keeps
        // ownership of it. The File overload below relies on this and closes its own stream.
        final RequestParams rp = createParams();
        rp.put("text", text);
        rp.put("image", image, filename, contentType);
        final String url = mApi.url("/v2/lifestream/statuses", true);
        final String json = mApi.post(url, rp);
        return getGson().fromJson(json, Status.class);
    }

    /**
     * 发送带图片的新消息
     *
     * @param text        文本
     * @param imageFile   上传的图片
     * @param contentType 图片 MIME
     */
    public Status postStatus(String text, File imageFile, String contentType)
            throws IOException, ApiError {
        // If the file cannot be opened, the constructor throws before the try block, so there is
        // nothing to close. The name sent is the bare file name, such as "a.jpg" for /tmp/a.jpg.
        final InputStream image = new FileInputStream(imageFile);
        try {
            return postStatus(text, image, contentType, imageFile.getName());
        } finally {
            // Runs whether the post returns, throws IOException or throws ApiError, so the file
            // handle is released on every path once it has been opened.
            image.close();
        }
    }

    /**
     * 发送新消息
     */
    public Status postStatus(String text) throws IOException, ApiError {
        // Hits the same endpoint as the image variants, just without an image part.
        final RequestParams rp = createParams();
        rp.put("text", text);
        final String url = mApi.url("/v2/lifestream/statuses", true);
        final String json = mApi.post(url, rp);
        return getGson().fromJson(json, Status.class);
    }

    /**
     * 转播豆瓣内容
     */
    public Status postStatus(String text, String recTitle, String recUrl)
            throws IOException, ApiError {
        final RequestParams rp = createParams();
        rp.put("text", text);
        // Both recommendation fields are optional. With both null, the request is identical to
        // postStatus(text).
        if (recTitle != null) rp.put("rec_title", recTitle);
        if (recUrl != null) rp.put("rec_url", recUrl);
        final String json = mApi.post(mApi.url("/v2/lifestream/statuses", true), rp);
        return getGson().fromJson(json, Status.class);
    }

    /**
     * 发送带图片的新消息 (2-step)
     * <p/>
     * image 已经上传到服务器，只需要带图片的 session_id 就可以发送消息了。
     */
    public Status postStatus(String text, String session_id) throws IOException, ApiError {
        // Second step of an image post: the image was sent earlier under session_id (see
        // uploadImage). This call goes to /images rather than /statuses and links the text to that
        // session.
        final RequestParams rp = createParams();
        rp.put("text", text);
        rp.put("session_id", session_id);
        final String url = mApi.url("/v2/lifestream/images", true);
        final String json = mApi.post(url, rp);
        return getGson().fromJson(json, Status.class);
    }

    /**
     * 上传图片，返回服务器的原始响应
     */
    public String uploadImage(InputStream image, String contentType,
                              String desc, String session_id) throws IOException, ApiError {
        // The desc argument fills the file-name slot of the image part. The body is returned
        // unparsed, so the caller must interpret the upload response itself.
        final RequestParams rp = createParams();
        rp.put("image", image, desc, contentType);
        rp.put("session_id", session_id);
        final String url = mApi.url("/v2/lifestream/in/image", true);
        return mApi.post(url, rp);
    }

    /**
     * 给消息添加评论
     */
    public Comment postComment(String status_id, String text) throws ApiError, IOException {
        final RequestParams rp = createParams();
        rp.put("text", text);
        // The id is inserted verbatim through the positional %1$s, so status_id "42" gives
        // /v2/lifestream/status/42/comments.
        String method = String.format("/v2/lifestream/status/%1$s/comments", status_id);
        final String url = mApi.url(method, true);
        final String json = mApi.post(url, rp);
        return getGson().fromJson(json, Comment.class);
    }

    /**
     * 获取我关注的时间线
     */
    public List<Status> getHomeTimeLine(String since_id, String until_id, int count, int start)
            throws ApiError, IOException {
        // Each filter is added only when supplied. For since_id=null, until_id=null, count=20 and
        // start=0, the query holds just version and count=20, leaving the offset to the server
        // default.
        final RequestParams rp = createParams();
        if (since_id != null) rp.put("since_id", String.valueOf(since_id));
        if (until_id != null) rp.put("until_id", String.valueOf(until_id));
        if (count > 0) rp.put(PARAM_COUNT, String.valueOf(count));
        if (start > 0) rp.put(PRAM_START, String.valueOf(start));
        String url = mApi.url("/v2/lifestream/home_timeline", true);
        String json = mApi.get(url, rp);
        // The anonymous subclass keeps the generic argument at runtime, so Gson builds a List of
        // Status objects instead of untyped maps.
        Type type = new TypeToken<List<Status>>() {
        }.getType();
        return getGson().fromJson(json, type);
    }

    /**
     * 获取指定用户的时间线
     */
    public List<Status> getUserTimeLine(String uid, String since_id, String until_id,
                                        int count, int start) throws ApiError, IOException {
        // Unlike the home timeline, the user id goes into the path. Building the URL before the
        // parameters has no effect on the request.
        String method = String.format("/v2/lifestream/user_timeline/%1$s", uid);
        String url = mApi.url(method, true);
        final RequestParams rp = createParams();
        if (since_id != null) rp.put("since_id", String.valueOf(since_id));
        if (until_id != null) rp.put("until_id", String.valueOf(until_id));
        if (count > 0) rp.put(PARAM_COUNT, String.valueOf(count));
        if (start > 0) rp.put(PRAM_START, String.valueOf(start));

        Type type = new TypeToken<List<Status>>() {
        }.getType();
        return getGson().fromJson(mApi.get(url, rp), type);
    }

    /**
     * 获取话题
     */
    public List<Status> getTopicTimeLine(String q, String since_id, String until_id, int count,
                                         int start) throws IOException, ApiError {
        final RequestParams rp = createParams();
        // The topic query is put unconditionally, while the ids and paging values stay
        // conditional.
        rp.put("q", q);
        if (since_id != null) rp.put("since_id", String.valueOf(since_id));
        if (until_id != null) rp.put("until_id", String.valueOf(until_id));
        if (count > 0) rp.put(PARAM_COUNT, String.valueOf(count));
        if (start > 0) rp.put(PRAM_START, String.valueOf(start));
        String url = mApi.url("/v2/lifestream/topics", true);
        String json = mApi.get(url, rp);
        Type type = new TypeToken<List<Status>>() {
        }.getType();
        return getGson().fromJson(json, type);
    }

    /**
     * 单条消息的内容
     */
    public Status getStatus(String status_id) throws ApiError, IOException {
        // No parameters beyond version; the status id alone selects the resource.
        final RequestParams rp = createParams();
        String method = String.format("/v2/lifestream/status/%1$s", status_id);
        String url = mApi.url(method, true);
        return getGson().fromJson(mApi.get(url, rp), Status.class);
    }

    /**
     * 单条消息（pack 形式）
     *
     * @param status_id 消息 id
     * @param escape    escape 参数
     * @param count     大于 0 时作为 count 参数发送
     */
    public StatusPacked getStatusPacked(String status_id, boolean escape, int count)
            throws ApiError, IOException {
        final RequestParams rp = createParams();
        // Same path as getStatus, but pack=true changes the expected response, which is parsed as
        // StatusPacked. The escape flag is sent as the literal "true" or "false".
        rp.put("escape", String.valueOf(escape));
        rp.put("pack", String.valueOf(true));
        if (count > 0) rp.put(PARAM_COUNT, String.valueOf(count));
        String method = String.format("/v2/lifestream/status/%1$s", status_id);
        String url = mApi.url(method, true);
        return getGson().fromJson(mApi.get(url, rp), StatusPacked.class);
    }

    /**
     * 删除消息
     */
    public Status deleteStatus(String status_id) throws ApiError, IOException {
        final RequestParams rp = createParams();
        String method = String.format("/v2/lifestream/status/%1$s", status_id);
        String url = mApi.url(method, true);
        // DELETE on the status path, and the response body is still parsed as a Status.
        return getGson().fromJson(mApi.delete(url, rp, true), Status.class);
    }

    /**
     * 获取消息的评论列表
     */
    public CommentList getComments(String status_id, int count, int start) throws ApiError, IOException {
        // Comments come back as a CommentList wrapper, not a bare JSON array like the timelines,
        // so they are parsed by class rather than through a TypeToken.
        final RequestParams rp = createParams();
        if (count > 0) rp.put(PARAM_COUNT, String.valueOf(count));
        if (start > 0) rp.put(PRAM_START, String.valueOf(start));
        String method = String.format("/v2/lifestream/status/%1$s/comments", status_id);
        String url = mApi.url(method, true);
        return getGson().fromJson(mApi.get(url, rp), CommentList.class);
    }

    /**
     * 获取评论内容
     */
    public Comment getComment(String comment_id) throws ApiError, IOException {
        final RequestParams rp = createParams();
        // This path holds only the comment id, whereas deleteComment needs both the status id and
        // the comment id.
        String method = String.format("/v2/lifestream/status/comment/%1$s", comment_id);
        String url = mApi.url(method, true);
        return getGson().fromJson(mApi.get(url, rp), Comment.class);
    }

    /**
     * 删除评论
     */
    public void deleteComment(String status_id, String comment_id) throws ApiError, IOException {
        final RequestParams rp = createParams();
        String method = String.format("/v2/lifestream/status/%1$s/comment/%2$s", status_id, comment_id);
        String url = mApi.url(method, true);
        // The response body is discarded; failures surface only as the declared exceptions.
        mApi.delete(url, rp, true);
    }

    /**
     * 转播内容
     */
    public Status reshare(String status_id) throws ApiError, IOException {
        // POST and DELETE on the same /reshare path form the share and unshare pair. like, block
        // and follow use the same pattern.
        final RequestParams rp = createParams();
        String method = String.format("/v2/lifestream/status/%1$s/reshare", status_id);
        String url = mApi.url(method, true);
        String json = mApi.post(url, rp);
        return getGson().fromJson(json, Status.class);
    }

    /**
     * 取消转播
     */
    public Status unreshare(String status_id) throws ApiError, IOException {
        final RequestParams rp = createParams();
        String method = String.format("/v2/lifestream/status/%1$s/reshare", status_id);
        String url = mApi.url(method, true);
        return getGson().fromJson(mApi.delete(url, rp, true), Status.class);
    }

    /**
     * 获取转播用户列表
     */
    public List<User> getReshareUsers(String status_id, int count, int start)
            throws ApiError, IOException {
        final RequestParams rp = createParams();
        if (count > 0) rp.put(PARAM_COUNT, String.valueOf(count));
        if (start > 0) rp.put(PRAM_START, String.valueOf(start));
        String method = String.format("/v2/lifestream/status/%1$s/resharers", status_id);
        String url = mApi.url(method, true);
        // Resharers arrive as a bare JSON array, hence the TypeToken for List<User>.
        Type type = new TypeToken<List<User>>() {
        }.getType();
        return getGson().fromJson(mApi.get(url, rp), type);
    }

    /**
     * 喜欢
     */
    public Status like(String status_id) throws ApiError, IOException {
        final RequestParams rp = createParams();
        String method = String.format("/v2/lifestream/status/%1$s/like", status_id);
        String url = mApi.url(method, true);
        String json = mApi.post(url, rp);
        return getGson().fromJson(json, Status.class);
    }

    /**
     * 取消喜欢
     */
    public Status unlike(String status_id) throws ApiError, IOException {
        final RequestParams rp = createParams();
        String method = String.format("/v2/lifestream/status/%1$s/like", status_id);
        String url = mApi.url(method, true);
        return getGson().fromJson(mApi.delete(url, rp, true), Status.class);
    }

    /**
     * 喜欢用户列表
     */
    public List<User> getLikeUsers(String status_id, int count, int start)
            throws ApiError, IOException {
        final RequestParams rp = createParams();
        if (count > 0) rp.put(PARAM_COUNT, String.valueOf(count));
        if (start > 0) rp.put(PRAM_START, String.valueOf(start));
        String method = String.format("/v2/lifestream/status/%1$s/likers", status_id);
        String url = mApi.url(method, true);
        Type type = new TypeToken<List<User>>() {
        }.getType();
        // Same shape as getReshareUsers, but on the /likers path.
        return getGson().fromJson(mApi.get(url, rp), type);
    }

    /**
     * 他关注的用户列表
     */
    private UserList getFollowings(String uid, int count, int start, String tag)
            throws ApiError, IOException {
        // A tag is added only when non-null. The public overload always passes null, so callers of
        // this class never send a tag.
        final RequestParams rp = createParams();
        if (count > 0) rp.put(PARAM_COUNT, String.valueOf(count));
        if (start > 0) rp.put(PRAM_START, String.valueOf(start));
        if (tag != null) rp.put("tag", tag);

        String method = String.format("/v2/lifestream/user/%1$s/followings", uid);
        String url = mApi.url(method, true);
        return getGson().fromJson(mApi.get(url, rp), UserList.class);
    }

    public UserList getFollowings(String uid, int count, int start)
            throws ApiError, IOException {
        // Fixes tag to null, so the request carries only version and any positive paging values.
        return getFollowings(uid, count, start, null);
    }

    /**
     * 他的粉丝列表
     */
    public UserList getFollowers(String uid, int count, int start) throws ApiError, IOException {
        // Same paging rules as getFollowings, with the result wrapped in UserList.
        final RequestParams rp = createParams();
        if (count > 0) rp.put(PARAM_COUNT, String.valueOf(count));
        if (start > 0) rp.put(PRAM_START, String.valueOf(start));

        String method = String.format("/v2/lifestream/user/%1$s/followers", uid);
        String url = mApi.url(method, true);
        return getGson().fromJson(mApi.get(url, rp), UserList.class);
    }

    /**
     * 搜索用户
     */
    public UserList searchUsers(String q, int count, int start)
            throws ApiError, IOException {
        // The search query is always sent, and the endpoint path has no user segment.
        final RequestParams rp = createParams();
        rp.put("q", q);
        if (count > 0) rp.put(PARAM_COUNT, String.valueOf(count));
        if (start > 0) rp.put(PRAM_START, String.valueOf(start));
        String method = "/v2/lifestream/users";
        String url = mApi.url(method, true);
        return getGson().fromJson(mApi.get(url, rp), UserList.class);
    }

    /**
     * 拉黑用户
     */
    public User block(String uid) throws ApiError, IOException {
        final RequestParams rp = createParams();
        String method = String.format("/v2/lifestream/user/%1$s/block", uid);
        String url = mApi.url(method, true);
        // Returns the affected user, parsed from the POST response.
        return getGson().fromJson(mApi.post(url, rp), User.class);
    }

    /**
     * 取消拉黑
     */
    public User unblock(String uid) throws ApiError, IOException {
        final RequestParams rp = createParams();
        String method = String.format("/v2/lifestream/user/%1$s/block", uid);
        String url = mApi.url(method, true);
        // DELETE on the same /block path that block() posts to.
        return getGson().fromJson(mApi.delete(url, rp, true), User.class);
    }

    /**
     * 关注用户
     */
    public User follow(String uid) throws ApiError, IOException {
        final RequestParams rp = createParams();
        String method = String.format("/v2/lifestream/user/%1$s/follow", uid);
        String url = mApi.url(method, true);
        // POST to /follow. unfollow() issues a DELETE on the same path.
        return getGson().fromJson(mApi.post(url, rp), User.class);
    }

    /**
     * 取关用户
     */
    public User unfollow(String uid) throws ApiError, IOException {
        final RequestParams rp = createParams();
        String method = String.format("/v2/lifestream/user/%1$s/follow", uid);
        String url = mApi.url(method, true);
        return getGson().fromJson(mApi.delete(url, rp, true), User.class);
    }

    /**
     * 获取用户信息
     */
    public User getUser(String uid) throws ApiError, IOException {
        final RequestParams rp = createParams();
        String method = String.format("/v2/lifestream/user/%1$s", uid);
        String url = mApi.url(method, true);
        // uid is placed in the path, so getMe's "~me" resolves to /v2/lifestream/user/~me.
        return getGson().fromJson(mApi.get(url, rp), User.class);
    }

    /**
     * 获取当前用户信息
     */
    public User getMe() throws ApiError, IOException {
        // Uses the literal "~me" segment in place of a user id instead of a separate endpoint.
        return getUser("~me");
    }

    /**
     * 修改当前用户的头像
     *
     * @param image       图片数据
     * @param contentType 图片 MIME
     */
    public User updateUser(InputStream image, String contentType)
            throws ApiError, IOException {
        final RequestParams rp = createParams();
        // The file-name slot is null here. The new image is sent with PUT to the current user's
        // path, and String.format with no arguments returns the path unchanged.
        rp.put("image", image, null, contentType);
        String method = String.format("/v2/lifestream/user/~me");
        String url = mApi.url(method, true);
        final String json = mApi.put(url, rp);
        return getGson().fromJson(json, User.class);
    }

    /**
     * 获取 in 的关注用户列表
     */
    public AuthorExtendList getInFollowings(int start, int count)
            throws ApiError, IOException {
        // The argument order here is (start, count), the reverse of the other paging methods, so
        // swapped arguments still compile but page incorrectly.
        final RequestParams rp = createParams();
        if (count > 0) rp.put(PARAM_COUNT, String.valueOf(count));
        if (start > 0) rp.put(PRAM_START, String.valueOf(start));

        final String url = mApi.url("/v2/lifestream/in/followings", true);
        return getGson().fromJson(mApi.get(url, rp), AuthorExtendList.class);
    }
}
