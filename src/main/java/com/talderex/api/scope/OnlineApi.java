package com.talderex.api.scope;

import com.talderex.api.Api;
import com.talderex.api.ApiError;
import com.talderex.api.http.RequestParams;
import com.talderex.model.photo.Photo;
import com.talderex.model.photo.PhotoList;
import com.talderex.model.sns.Discussion;
import com.talderex.model.sns.Discussions;
import com.talderex.model.sns.Notifications;
import com.talderex.model.sns.Online;
import com.talderex.model.sns.Onlines;
import com.talderex.model.sns.Users;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class OnlineApi {

    public final Api api;

    public OnlineApi(Api api) {
        this.api = api;
    }

    /**
     * 获取活动信息
     *
     * @param online_id 活动id，可在url中找到
     * @throws ApiError
     * @throws IOException
     */
    public Online get(String online_id) throws ApiError, IOException {
        // online_id is not checked, so null ends up in the path as the text "null".
        String result = api.get(api.url("/v2/online/" + online_id));
        return api.getGson().fromJson(result, Online.class);
    }

    /**
     * 添加任活动
     *
     * @param title         活动标题
     * @param desc          描述
     * @param begin_time    开始时间
     * @param end_time      结束时间
     * @param related_url   为关联某个社区话题所添加
     * @param cascade_invite 参与成员可以邀请朋友查看或参与
     * @param tags          标签列表，用逗号隔开
     * @throws ApiError
     * @throws IOException
     */
    public Online add(String title, String desc, String begin_time, String end_time, String related_url, boolean cascade_invite, String tags) throws ApiError, IOException {
        // related_url is put into the request after end_time.
        RequestParams params = new RequestParams();
        params.put("title", title);
        params.put("desc", desc);
        params.put("begin_time", begin_time);
        params.put("end_time", end_time);
        params.put("related_url", related_url);
        // A false value is sent as an empty string, not as "false".
        params.put("cascade_invite", cascade_invite ? "true" : "");
        params.put("tags", tags);
        String result = api.post(api.url("/v2/onlines"), params);
        return api.getGson().fromJson(result, Online.class);
    }

    /**
     * 更新任活动
     *
     * @param online_id    活动id，可在url中找到
     * @param title         活动标题
     * @param desc          描述
     * @param begin_time    开始时间
     * @param end_time      结束时间
     * @param related_url   为关联某个社区话题所添加
     * @param cascade_invite 参与成员可以邀请朋友查看或参与
     * @param tags          标签列表，用逗号隔开
     * @throws ApiError
     * @throws IOException
     */
    public Online update(String online_id, String title, String desc, String begin_time, String end_time, String related_url, boolean cascade_invite, String tags) throws ApiError, IOException {
        // Sends the same fields as add, as a PUT to /v2/online/{online_id}.
        RequestParams params = new RequestParams();
        params.put("title", title);
        params.put("desc", desc);
        params.put("begin_time", begin_time);
        params.put("end_time", end_time);
        params.put("related_url", related_url);
        params.put("cascade_invite", cascade_invite ? "true" : "");
        params.put("tags", tags);
        String result = api.put(api.url("/v2/online/" + online_id), params);
        return api.getGson().fromJson(result, Online.class);
    }

    /**
     * 删除任活动
     *
     * @param online_id 活动id，可在url中找到
     * @throws ApiError
     * @throws IOException
     */
    public void delete(String online_id) throws ApiError, IOException {
        api.delete(api.url("/v2/online/" + online_id));
    }

    /**
     * 获取参与者列表
     *
     * @param online_id  活动id，可在url中找到
     * @param start      取结果的偏移位置，start取值从0开始
     * @param count      返回结果的数量
     * @throws ApiError
     * @throws IOException
     */
    public Users participants( String online_id, int start, int count) throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("start", Integer.toString(start));
        params.put("count", Integer.toString(count));
        String result = api.get(api.url("/v2/online/" + online_id + "/participants"), params);
        return api.getGson().fromJson(result, Users.class);
    }

    /**
     * 参加活动
     *
     * @param online_id 活动id，可在url中找到
     * @throws ApiError
     * @throws IOException
     */
    public void join(String online_id) throws ApiError, IOException {
        // The same participants path serves three calls: GET lists the members, POST joins and
        // DELETE quits.
        api.post(api.url("/v2/online/" + online_id + "/participants"), null);
    }

    /**
     * 退出活动
     *
     * @param online_id 活动id，可在url中找到
     * @throws ApiError
     * @throws IOException
     */
    public void quit(String online_id) throws ApiError, IOException {
        api.delete(api.url("/v2/online/" + online_id + "/participants"));
    }

    /**
     * 点赞活动
     *
     * @param online_id 活动id，可在url中找到
     * @throws ApiError
     * @throws IOException
     */
    public void like(String online_id) throws ApiError, IOException {
        // like and unlike use the activity's like path: POST likes and DELETE unlikes.
        api.post(api.url("/v2/online/" + online_id + "/like"), null);
    }


    /**
     * 取消点赞
     *
     * @param online_id 活动id，可在url中找到
     * @throws ApiError
     * @throws IOException
     */
    public void unlike( String online_id) throws ApiError, IOException {
        api.delete(api.url("/v2/online/" + online_id + "/like"));
    }

    /**
     * 获取我在指定活动下的图片列表
     *
     * @param online_id  活动id，可在url中找到
     * @param start      取结果的偏移位置，start取值从0开始
     * @param count      返回结果的数量
     * @param order      图片排序
     * @param sortby     排序方式
     * @param pos        为false时传空值
     * @throws ApiError
     * @throws IOException
     */
    public PhotoList minePhotos( String online_id, int start, int count, String order, String sortby, boolean pos) throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("start", Integer.toString(start));
        params.put("count", Integer.toString(count));
        params.put("order", order);
        params.put("sortby", sortby);
        // A false pos is sent as an empty string, not as "false". order and sortby are put even
        // when they are null.
        params.put("pos", pos ? "true" : "");
        String result = api.get(api.url("/v2/online/" + online_id + "/mine_photos"), params);
        return api.getGson().fromJson(result, PhotoList.class);
    }

    /**
     * 获取指定活动下的图片列表
     *
     * @param online_id  活动id，可在url中找到
     * @param start      取结果的偏移位置，start取值从0开始
     * @param count      返回结果的数量
     * @param order      图片排序
     * @param sortby     排序方式
     * @param pos        为false时传空值
     * @throws ApiError
     * @throws IOException
     */
    public PhotoList photos( String online_id, int start, int count, String order, String sortby, boolean pos) throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("start", Integer.toString(start));
        params.put("count", Integer.toString(count));
        params.put("order", order);
        params.put("sortby", sortby);
        params.put("pos", pos ? "true" : "");
        String result = api.get(api.url("/v2/online/" + online_id + "/photos"), params);
        return api.getGson().fromJson(result, PhotoList.class);
    }

    /**
     * 活动上传图片
     *
     * @param online_id 活动id，可在url中找到
     * @param desc     描述
     * @param image      图片文件
     * @throws ApiError
     * @throws IOException
     */
    public Photo upload(String online_id, String desc, File image) throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("desc", desc);
        // This overload takes a File. The next one takes an InputStream. Both send it as the
        // "image" part.
        params.put("image", image);
        String result = api.post(api.url("/v2/online/" + online_id + "/photos"), params);
        return api.getGson().fromJson(result, Photo.class);
    }

    /**
     * 活动上传图片
     *
     * @param online_id   活动id，可在url中找到
     * @param desc     描述
     * @param image    图片内容
     * @throws ApiError
     * @throws IOException
     */
    public Photo upload(String online_id, String desc, InputStream image) throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("desc", desc);
        params.put("image", image);
        String result = api.post(api.url("/v2/online/" + online_id + "/photos"), params);
        return api.getGson().fromJson(result, Photo.class);
    }

    /**
     * 获取活动讨论列表
     *
     * @param online_id 活动id，可在url中找到
     * @param start    取结果的偏移位置，start取值从0开始
     * @param count    返回结果的数量
     * @throws ApiError
     * @throws IOException
     */
    public Discussions discussions( String online_id, int start, int count) throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("start", Integer.toString(start));
        params.put("count", Integer.toString(count));
        String result = api.get(api.url("/v2/online/" + online_id + "/discussions"), params);
        return api.getGson().fromJson(result, Discussions.class);
    }

    /**
     * 发表讨论
     *
     * @param online_id 活动id，可在url中找到
     * @param title    标题
     * @param content  回帖内容
     * @throws ApiError
     * @throws IOException
     */
    public Discussion discusss( String online_id,  String title,  String content) throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("title", title);
        params.put("content", content);
        String result = api.post(api.url("/v2/online/" + online_id + "/discussions"), params);
        return api.getGson().fromJson(result, Discussion.class);
    }

    /**
     * 获取24小时活动
     *
     * @param start 取结果的偏移位置，start取值从0开始
     * @param count 返回结果的数量
     * @throws ApiError
     * @throws IOException
     */
    public Onlines dayList(int start, int count) throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("start", Integer.toString(start));
        params.put("count", Integer.toString(count));
        // dayList, weekList and latestList differ only in cate. Each asks for four thumbnail
        // photos per activity.
        params.put("cate", "day");
        params.put("photo_cate", "thumb");
        params.put("photo_count", "4");
        // dayList and weekList pass false to url. latestList uses the one-argument form.
        String result = api.get(api.url("/v2/onlines", false), params);
        return api.getGson().fromJson(result, Onlines.class);
    }

    /**
     * 获取七天活动
     *
     * @param start 取结果的偏移位置，start取值从0开始
     * @param count 返回结果的数量
     * @throws ApiError
     * @throws IOException
     */
    public Onlines weekList(int start, int count) throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("start", Integer.toString(start));
        params.put("count", Integer.toString(count));
        params.put("cate", "week");
        params.put("photo_cate", "thumb");
        params.put("photo_count", "4");
        String result = api.get(api.url("/v2/onlines", false), params);
        return api.getGson().fromJson(result, Onlines.class);
    }

    /**
     * 获取最新活动
     *
     * @param start 取结果的偏移位置，start取值从0开始
     * @param count 返回结果的数量
     * @throws ApiError
     * @throws IOException
     */
    public Onlines latestList(int start, int count) throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("start", Integer.toString(start));
        params.put("count", Integer.toString(count));
        params.put("cate", "latest");
        params.put("photo_cate", "thumb");
        params.put("photo_count", "4");
        String result = api.get(api.url("/v2/onlines"), params);
        return api.getGson().fromJson(result, Onlines.class);
    }

    /**
     * 获取某个用户参与的活动
     *
     * @param user_id 用户id
     * @param start    取结果的偏移位置，start取值从0开始
     * @param count    返回结果的数量
     * @throws ApiError
     * @throws IOException
     */
    public Onlines joinList(String user_id, int start, int count) throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("start", Integer.toString(start));
        params.put("count", Integer.toString(count));
        params.put("photo_cate", "thumb");
        params.put("photo_count", "4");
        String result = api.get(api.url("/v2/online/user_participated/" + user_id), params);
        return api.getGson().fromJson(result, Onlines.class);
    }

    /**
     * 获取某个用户参与的活动
     *
     * @param user_id           用户id
     * @param start             取结果的偏移位置，start取值从0开始
     * @param count             返回结果的数量
     * @param exclude_expired   是否排除已过期的活动
     * @throws ApiError
     * @throws IOException
     */
    public Onlines joinList(String user_id, int start, int count, boolean exclude_expired) throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("start", Integer.toString(start));
        params.put("count", Integer.toString(count));
        params.put("photo_cate", "thumb");
        params.put("photo_count", "4");
        // Each flag is sent only when true, and as the text "true". A false flag leaves its key
        // out of the request.
        if (exclude_expired) {
            params.put("exclude_expired", "true");
        }
        String result = api.get(api.url("/v2/online/user_participated/" + user_id), params);
        return api.getGson().fromJson(result, Onlines.class);
    }

    /**
     * 获取某个用户参与的活动
     *
     * @param user_id           用户id
     * @param start             取结果的偏移位置，start取值从0开始
     * @param count             返回结果的数量
     * @param exclude_expired   是否排除已过期的活动
     * @param uploaded          是否只要用户已上传照片的活动
     * @throws ApiError
     * @throws IOException
     */
    public Onlines joinList(String user_id, int start, int count, boolean exclude_expired, boolean uploaded) throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("start", Integer.toString(start));
        params.put("count", Integer.toString(count));
        params.put("photo_cate", "thumb");
        params.put("photo_count", "4");
        if (exclude_expired) {
            params.put("exclude_expired", "true");
        }
        if (uploaded) {
            params.put("uploaded", "true");
        }
        String result = api.get(api.url("/v2/online/user_participated/" + user_id), params);
        return api.getGson().fromJson(result, Onlines.class);
    }

    /**
     * 获取某个用户创建的活动
     *
     * @param user_id 用户id
     * @param start    取结果的偏移位置，start取值从0开始
     * @param count    返回结果的数量
     * @throws ApiError
     * @throws IOException
     */
    public Onlines list(String user_id, int start, int count) throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("start", Integer.toString(start));
        params.put("count", Integer.toString(count));
        // The path ends in "/owned" after the user id.
        String result = api.get(api.url("/v2/online/user_created/" + user_id + "/owned"), params);
        return api.getGson().fromJson(result, Onlines.class);
    }

    /**
     * 获取活动相关的通知列表
     *
     * @throws ApiError
     * @throws IOException
     */
    public Notifications notifications() throws ApiError, IOException {
        RequestParams params = new RequestParams();
        // Same endpoint as NotificationApi.getNotifications(String), with scope fixed to "online".
        params.put("scope", "online");
        String result = api.get(api.url("/v2/notifications"), params);
        return api.getGson().fromJson(result, Notifications.class);
    }

}
