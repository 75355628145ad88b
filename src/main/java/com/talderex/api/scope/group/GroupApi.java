/*
 * Wraps the group-related endpoints of a remote HTTP API as typed Java calls: groups and
 * membership, topics, comments, notifications, read-later and liked topics, plus a user profile
 * lookup. Every method follows the same path: it builds an optional RequestParams, gets a URL from
 * the shared Api, sends a GET or POST through it, and for non-void methods parses the reply text
 * with the Api's Gson into a model class. Void methods discard the reply, so their only outcome is
 * normal return or an ApiError/IOException thrown by the Api. Calls are independent; no call order
 * is required.
 */
package com.talderex.api.scope.group;

import com.talderex.api.Api;
import com.talderex.api.ApiError;
import com.talderex.api.JsonUtils;
import com.talderex.api.http.RequestParams;
import com.talderex.model.group.Category;
import com.talderex.group.model.Comment;
import com.talderex.group.model.Comments;
import com.talderex.model.group.Group;
import com.talderex.model.group.Groups;
import com.talderex.model.group.JoinError;
import com.talderex.group.model.Notifications;
import com.talderex.model.group.Reason;
import com.talderex.model.group.SingleTopic;
import com.talderex.model.group.Tags;
import com.talderex.model.group.Topic;
import com.talderex.model.group.Topics;
import com.talderex.model.group.User;
import com.talderex.model.group.UserProfile;
import com.talderex.model.group.Users;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GroupApi {

    /**
     * The only collaborator and the only state: URL building, the HTTP transport and the Gson
     * instance all come from it, so one GroupApi behaves exactly as the Api it was given.
     */
    private final Api api;

    public GroupApi(Api api) {
        this.api = api;
    }

    /**
     * The id is placed between slashes with no encoding step here, so "42" yields "/v2/group/42/";
     * this path keeps a trailing slash while the related-groups path below does not.
     */
    public Group getGroup(String groupId) throws ApiError, IOException {
        String response = api.get(api.url("/v2/group/" + groupId + "/"));
        return api.getGson().fromJson(response, Group.class);
    }

    public Groups getRelatedGroups(String groupId) throws ApiError, IOException {
        String response = api.get(api.url("/v2/group/" + groupId + "/related"));
        return api.getGson().fromJson(response, Groups.class);
    }

    public Groups guess() throws ApiError, IOException {
        String response = api.get(api.url("/v2/group/guess/"));
        return api.getGson().fromJson(response, Groups.class);
    }

    /**
     * Paging values are sent as decimal strings, e.g. start 20 and count 10 become start=20 and
     * count=10; this URL, like the tag and topic-search ones, is built with the two-argument
     * url(..., false) form, unlike the id-based paths.
     */
    public Groups searchGroups(String query, int start, int count) throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("q", query);
        params.put("start", Integer.toString(start));
        params.put("count", Integer.toString(count));
        String response = api.get(api.url("/v2/group/group_search", false), params);
        return api.getGson().fromJson(response, Groups.class);
    }

    public Tags getTags(int start, int count) throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("start", Integer.toString(start));
        params.put("count", Integer.toString(count));
        String response = api.get(api.url("/v2/group/tags", false), params);
        return api.getGson().fromJson(response, Tags.class);
    }

    public Groups getGroupsByTag(String query, int start, int count) throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("q", query);
        params.put("start", Integer.toString(start));
        params.put("count", Integer.toString(count));
        String response = api.get(api.url("/v2/group/tag_groups", false), params);
        return api.getGson().fromJson(response, Groups.class);
    }

    /**
     * This and the next two methods differ only in the last path segment (all_groups,
     * joined_groups, managed_groups); paging and the Groups result type are identical.
     */
    public Groups getUserAllGroups(String userId, int start, int count)
            throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("start", Integer.toString(start));
        params.put("count", Integer.toString(count));
        String response = api.get(api.url("/v2/group/people/" + userId + "/all_groups"), params);
        return api.getGson().fromJson(response, Groups.class);
    }

    public Groups getUserGroup(String userId, int start, int count) throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("start", Integer.toString(start));
        params.put("count", Integer.toString(count));
        String response = api.get(api.url("/v2/group/people/" + userId + "/joined_groups"), params);
        return api.getGson().fromJson(response, Groups.class);
    }

    public Groups getUserManagedGroup(String userId, int start, int count)
            throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("start", Integer.toString(start));
        params.put("count", Integer.toString(count));
        String response = api.get(api.url("/v2/group/people/" + userId + "/managed_groups"), params);
        return api.getGson().fromJson(response, Groups.class);
    }

    /**
     * Members come back as Users rather than Groups, parsed from the same kind of paged GET.
     */
    public Users getGroupMembers(String groupId, int start, int count) throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("start", Integer.toString(start));
        params.put("count", Integer.toString(count));
        String response = api.get(api.url("/v2/group/" + groupId + "/members"), params);
        return api.getGson().fromJson(response, Users.class);
    }

    /**
     * joinMethod travels under the key "type" and the reason under "reason"; the reply is read as
     * a JoinError, so a successful join is also parsed into that class.
     */
    public JoinError joinGroup(String groupId, String joinMethod, String reason)
            throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("type", joinMethod);
        params.put("reason", reason);
        String response = api.post(api.url("/v2/group/" + groupId + "/join"), params);
        return api.getGson().fromJson(response, JoinError.class);
    }

    /**
     * 加入小组，不附带理由
     *
     * @param groupId    groupId
     * @param joinMethod 加入的方法
     */
    public JoinError joinGroup(String groupId, String joinMethod) throws ApiError, IOException {
        // Same path and "type" key as the three-argument form, but no "reason" key is put at all,
        // so the request carries no reason field rather than an empty one.
        RequestParams params = new RequestParams();
        params.put("type", joinMethod);
        String response = api.post(api.url("/v2/group/" + groupId + "/join"), params);
        return api.getGson().fromJson(response, JoinError.class);
    }

    /**
     * Reads the server's list of delete reasons; getReportReason below reads the report reasons
     * into the same Reason type.
     */
    public Reason getDeleteReason() throws ApiError, IOException {
        String response = api.get(api.url("/v2/group/delete_reasons"));
        return api.getGson().fromJson(response, Reason.class);
    }

    public Reason getReportReason() throws ApiError, IOException {
        String response = api.get(api.url("/v2/group/report_reasons"));
        return api.getGson().fromJson(response, Reason.class);
    }

    /*
    ******** 话题 **********
     */

    public Topic getTopic(String topicId) throws ApiError, IOException {
        String response = api.get(api.url("/v2/group/topic/" + topicId + "/"));
        return api.getGson().fromJson(response, Topic.class);
    }

    /**
     * Posts with null params and ignores the reply; unlockTopic below mirrors this on the unlock
     * path.
     */
    public void lockTopic(String topicId) throws ApiError, IOException {
        api.post(api.url("/v2/group/topic/" + topicId + "/lock"), null);
    }

    public void unlockTopic(String topicId) throws ApiError, IOException {
        api.post(api.url("/v2/group/topic/" + topicId + "/unlock"), null);
    }

    /**
     * The topic lists from here down carry no user or group id except getGroupTopics; the path
     * alone selects which list the server returns.
     */
    public Topics getParticipantTopics(int start, int count) throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("start", Integer.toString(start));
        params.put("count", Integer.toString(count));
        String response = api.get(api.url("/v2/group/my_replied_topics"), params);
        return api.getGson().fromJson(response, Topics.class);
    }

    public Topics getGroupTopics(String groupId, int start, int count)
            throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("start", Integer.toString(start));
        params.put("count", Integer.toString(count));
        String response = api.get(api.url("/v2/group/" + groupId + "/topics"), params);
        return api.getGson().fromJson(response, Topics.class);
    }

    public Topics getCreateTopics(int start, int count) throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("start", Integer.toString(start));
        params.put("count", Integer.toString(count));
        String response = api.get(api.url("/v2/group/my_topics"), params);
        return api.getGson().fromJson(response, Topics.class);
    }

    public Topics getUserTopics(int start, int count) throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("start", Integer.toString(start));
        params.put("count", Integer.toString(count));
        String response = api.get(api.url("/v2/group/user_topics"), params);
        return api.getGson().fromJson(response, Topics.class);
    }

    /**
     * Unlike the other topic lists, hot topics take no start or count, so the server decides how
     * many come back.
     */
    public Topics getHotTopics() throws ApiError, IOException {
        String response = api.get(api.url("/v2/group/hot_topics"));
        return api.getGson().fromJson(response, Topics.class);
    }

    public Topics searchTopics(String query, int start, int count) throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("q", query);
        params.put("start", Integer.toString(start));
        params.put("count", Integer.toString(count));
        String response = api.get(api.url("/v2/group/topic_search", false), params);
        return api.getGson().fromJson(response, Topics.class);
    }

    public Topics getGuessTopics(int start, int count) throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("start", Integer.toString(start));
        params.put("count", Integer.toString(count));
        String response = api.get(api.url("/v2/group/guess_topics"), params);
        return api.getGson().fromJson(response, Topics.class);
    }

    public SingleTopic create(String groupId, String title, String content)
            throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("title", title);
        params.put("content", content);
        // Creating a topic goes to the group path, while editing (update) goes to the topic path.
        // Both are read back as a SingleTopic.
        String response = api.post(api.url("/v2/group/" + groupId + "/post"), params);
        return api.getGson().fromJson(response, SingleTopic.class);
    }

    /**
     * The stream is put under "file" beside title and content; this method neither reads nor
     * closes it, so the caller keeps ownership and should close it once the call has returned.
     */
    public SingleTopic create(String groupId, String title, String content, InputStream inputStream)
            throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("title", title);
        params.put("content", content);
        params.put("file", inputStream);
        String response = api.post(api.url("/v2/group/" + groupId + "/post"), params);
        return api.getGson().fromJson(response, SingleTopic.class);
    }

    public SingleTopic update(String topicId, String title, String content)
            throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("title", title);
        params.put("content", content);
        String response = api.post(api.url("/v2/group/topic/" + topicId + "/edit"), params);
        return api.getGson().fromJson(response, SingleTopic.class);
    }

    /**
     * The reason string is sent unchanged; deleteAndForbid and reportTopic below post the same
     * single "reason" key to their own topic paths.
     */
    public void deleteTopic(String topicId, String reason) throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("reason", reason);
        api.post(api.url("/v2/group/topic/" + topicId + "/delete"), params);
    }

    public void deleteAndForbid(String topicId, String reason) throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("reason", reason);
        api.post(api.url("/v2/group/topic/" + topicId + "/delete_and_ban_author"), params);
    }

    public void reportTopic(String topicId, String reason) throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("reason", reason);
        api.post(api.url("/v2/group/topic/" + topicId + "/report"), params);
    }

    /*
    ******** 评论 **********
     */

    /**
     * 发表评论，refCommendId 为引用的评论 id
     */
    public Comment addComment(String topicId, String content, String refCommendId)
            throws ApiError, IOException {
        // The quoted comment id goes under "comment_id", the same key reportComment and
        // deleteComment use for the comment they act on.
        RequestParams params = new RequestParams();
        params.put("content", content);
        params.put("comment_id", refCommendId);
        String response = api.post(api.url("/v2/group/topic/" + topicId + "/add_comment"), params);
        return api.getGson().fromJson(response, Comment.class);
    }

    public void reportComment(String topicId, String commentId, String reason)
            throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("reason", reason);
        params.put("comment_id", commentId);
        api.post(api.url("/v2/group/topic/" + topicId + "/report_comment"), params);
    }

    public Comments getComments(String topicId, int start, int count)
            throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("start", Integer.toString(start));
        params.put("count", Integer.toString(count));
        String response = api.get(api.url("/v2/group/topic/" + topicId + "/comments"), params);
        return api.getGson().fromJson(response, Comments.class);
    }

    /**
     * Same paging and Comments result as getComments; only the op_comments path segment differs.
     */
    public Comments getOpComments(String topicId, int start, int count)
            throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("start", Integer.toString(start));
        params.put("count", Integer.toString(count));
        String response = api.get(api.url("/v2/group/topic/" + topicId + "/op_comments"), params);
        return api.getGson().fromJson(response, Comments.class);
    }

    public void deleteComment(String topicId, String commentId, String reason)
            throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("reason", reason);
        params.put("comment_id", commentId);
        api.post(api.url("/v2/group/topic/" + topicId + "/delete_comment"), params);
    }

    /**
     * Posts with no params to this topic's no_reply_noti path and discards the reply.
     */
    public void cancelNotification(String topicId) throws ApiError, IOException {
        api.post(api.url("/v2/group/topic/" + topicId + "/no_reply_noti"), null);
    }

    /**
     * The notifications string is sent exactly as given, so any joining of several ids is the
     * caller's job, unlike clearRefCommentNotification, which joins a list itself.
     */
    public void clearAllNotifications(String notifications) throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("notifications", notifications);
        api.post(api.url("/v2/group/notification/read_notifications"), params);
    }

    /*
    ******** 通知相关 **********
     */

    public Notifications getRefCommentNotifications() throws ApiError, IOException {
        String response = api.get(api.url("/v2/group/notification/ref_comment"));
        return api.getGson().fromJson(response, Notifications.class);
    }

    public Notifications getAllNotifications() throws ApiError, IOException {
        String response = api.get(api.url("/v2/group/notification/all"));
        return api.getGson().fromJson(response, Notifications.class);
    }

    /**
     * Only the "count" member of the reply is read, as an int; the method relies on the reply
     * containing that member and does not parse any other field.
     */
    public int getTopicNotificationsCount() throws ApiError, IOException {
        String response = api.get(api.url("/v2/group/notification/get_topic_noti_count"));
        return JsonUtils.parserJson(response).get("count").getAsInt();
    }

    public void clearTopicNotification(String topicId) throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("topic_id", topicId);
        api.post(api.url("/v2/group/notification/clear_topic_noti"), params);
    }

    public void clearRefCommentNotification(ArrayList<String> commentIds)
            throws ApiError, IOException {
        RequestParams params = new RequestParams();
        // Each id is followed by a comma, so ["7", "9"] becomes "7,9," with a trailing comma; an
        // empty list posts noti_ids as "", and a null list throws NullPointerException at
        // iterator().
        StringBuilder ids = new StringBuilder();
        Iterator<String> iterator = commentIds.iterator();
        while (iterator.hasNext()) {
            ids.append(iterator.next());
            ids.append(",");
        }
        params.put("noti_ids", ids.toString());
        api.post(api.url("/v2/group/notification/clear_ref_notis"), params);
    }

    /*
    ******** 稍后阅读 **********
     */
    public void addReadLater(String topicId) throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("topic_id", topicId);
        api.post(api.url("/v2/group/add_read_later"), params);
    }

    public void deleteReadLater(String topicId) throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("topic_id", topicId);
        api.post(api.url("/v2/group/delete_read_later"), params);
    }

    /*
    ******** 喜欢 **********
     */
    public Topics getLikedTopics(int start, int count) throws ApiError, IOException {
        // String.valueOf gives the same decimal text as Integer.toString used elsewhere, so paging
        // here matches the other lists.
        RequestParams params = new RequestParams();
        params.put("start", String.valueOf(start));
        params.put("count", String.valueOf(count));
        String response = api.get(api.url("/v2/group/liked_topics"), params);
        return api.getGson().fromJson(response, Topics.class);
    }

    /**
     * topicIds is one string sent unchanged under "topic_ids"; the single-topic like and
     * remove_like calls below instead carry the id in the path and send no params.
     */
    public void addLikedTopics(String topicIds) throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("topic_ids", topicIds);
        api.post(api.url("/v2/group/like_topics"), params);
    }

    public void addLikedTopic(String topicId) throws ApiError, IOException {
        api.post(api.url("/v2/group/topic/" + topicId + "/like"), null);
    }

    public void removeLikedTopic(String topicId) throws ApiError, IOException {
        api.post(api.url("/v2/group/topic/" + topicId + "/remove_like"), null);
    }

    /**
     * This lookup uses the /v2/user/ path, outside the /v2/group/ tree the rest of the class uses,
     * and has no trailing slash.
     */
    public User get(String id) throws ApiError, IOException {
        String response = api.get(api.url("/v2/user/" + id));
        return api.getGson().fromJson(response, User.class);
    }

    public List<Category> getGroupTags() throws ApiError, IOException {
        // The anonymous TypeToken subclass keeps the element type List<Category>; passing
        // List.class would lose it to erasure, and Gson would then build generic maps instead of
        // Category objects.
        Type collectionType = new TypeToken<List<Category>>() {
        }.getType();
        String response = api.get(api.url("/v2/group/group_tags"));
        return api.getGson().fromJson(response, collectionType);
    }

    /**
     * 获取小组用户的个人资料
     *
     * @param userId
     * @param fields 附加的字段名，为空时不传
     */
    public UserProfile getUserProfile(String userId, List<String> fields, int start, int count)
            throws ApiError, IOException {
        RequestParams params = new RequestParams();
        params.put("start", String.valueOf(start));
        params.put("count", String.valueOf(count));
        // Fields are joined by putting a comma before each and then dropping the first character:
        // ["a", "b"] gives ",a,b" and then "a,b"; a null or empty list leaves the "fields" key out
        // entirely.
        if (fields != null && fields.size() > 0) {
            StringBuilder fs = new StringBuilder();
            for (String o : fields) {
                fs.append(",").append(o);
            }
            params.put("fields", fs.substring(1));
        }
        // %1$s inserts userId, so "5" becomes "/v2/group/user/5/", which then goes through api.url
        // like every other path.
        String url = String.format("/v2/group/user/%1$s/", userId);
        url = api.url(url);
        String response = api.get(url, params);
        return api.getGson().fromJson(response, UserProfile.class);
    }

}
