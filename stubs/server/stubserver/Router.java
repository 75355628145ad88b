/*
 * Stands in for the service's HTTP API server (local stand-in, stubs/server): the route table.
 * Each route is a method plus a path pattern; literal segments win over {variables}, so
 * /v2/group/topic/... and /v2/group/people/... are matched before /v2/group/{gid}/...
 * Replies are JSON; errors are HTTP >= 400 with {"code","msg","request"}. No 3xx is ever sent.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import stubserver.Store.Album;
import stubserver.Store.Comment;
import stubserver.Store.Fail;
import stubserver.Store.Group;
import stubserver.Store.Mail;
import stubserver.Store.Notif;
import stubserver.Store.Topic;
import stubserver.Store.User;

final class Router implements HttpHandler {

    interface Handler {
        Object handle(Request r, User me);
    }

    private record Route(String method, String[] segs, Handler h) {
    }

    private final Store s;
    private final List<Route> routes = new ArrayList<>();
    private static final JsonObject EMPTY = new JsonObject();

    Router(Store store) {
        this.s = store;
        signIn();
        groups();
        topics();
        notifications();
        channelsAndPush();
        mail();
        people();
        albums();
        misc();
        new ScopeRouter(s, this::on);
    }

    private void on(String method, String pattern, Handler h) {
        routes.add(new Route(method, split(pattern), h));
    }

    private static String[] split(String path) {
        String p = path.replaceAll("/+$", "");
        return p.isEmpty() ? new String[0] : p.substring(1).split("/");
    }

    /** The signed-in user or a 403 {"code":103}. */
    static User need(User me) {
        if (me == null) throw new Fail(403, 103, "invalid_access_token");
        return me;
    }

    static String required(Request r, String name) {
        String v = r.get(name);
        if (v == null || v.isEmpty()) throw new Fail(400, 1002, "missing_args: " + name);
        return v;
    }

    /**
     * A title or text holding a word of the data's ban list is refused with the given ban-word code:
     * 4021 for a new topic, whose screen tells why, 4020 (shown as the ban-word text) elsewhere.
     */
    private void refuseBanWords(Request r, int code) {
        for (String text : new String[]{r.get("title"), r.get("content")}) {
            if (text != null && s.banWords.stream().anyMatch(text::contains)) throw new Fail(400, code, "ban_word");
        }
    }

    // ---------------------------------------------------------------- sign-in and registration

    private void signIn() {
        on("POST", "/service/auth2/token", (r, me) -> {
            String grant = r.get("grant_type");
            if ("login_code".equals(grant)) {
                String uid = s.loginCodes.remove(required(r, "login_code"));
                if (uid == null) throw new Fail(400, 120, "invalid_login_code");
                return s.session(s.users.get(uid));
            }
            String name = required(r, "username"), password = r.get("password");
            for (User u : s.users.values()) {
                if ((name.equalsIgnoreCase(u.email) || name.equalsIgnoreCase(u.uid) || name.equals(u.phone))
                        && u.password.equals(password)) {
                    return s.session(u);
                }
            }
            throw new Fail(400, 120, "username_password_mismatch");
        });
        on("POST", "/account/send_mobile_confirm", (r, me) -> {
            String phone = required(r, "phone");
            if (s.users.values().stream().anyMatch(u -> phone.equals(u.phone))) throw new Fail(400, 9007, "mobile_exists");
            String code = String.format("%06d", Math.abs(Long.parseLong(s.randomHex(3), 16)) % 1000000);
            s.phoneCodes.put(phone, code);
            // Stands in for the text message: the code goes to stdout.
            System.out.println("[stubserver] confirm code for " + phone + ": " + code);
            return EMPTY;
        });
        on("POST", "/account/register_with_mobile_confirm", (r, me) -> {
            if (s.phoneCodes.isEmpty()) throw new Fail(400, 9018, "no_confirm_code");
            String code = required(r, "confirm_no");
            String phone = s.phoneCodes.entrySet().stream().filter(e -> e.getValue().equals(code))
                    .map(Map.Entry::getKey).findFirst().orElseThrow(() -> new Fail(400, 9017, "verify_code_incorrect"));
            s.phoneCodes.remove(phone);
            User u = new User();
            u.id = s.newId();
            u.uid = "u" + u.id;
            u.name = required(r, "name");
            u.password = required(r, "password");
            u.phone = phone;
            u.created = Store.now();
            s.users.put(u.id, u);
            String loginCode = s.randomHex(12);
            s.loginCodes.put(loginCode, u.id);
            return Store.obj("login_code", loginCode);
        });
    }

    // ---------------------------------------------------------------- groups

    private List<Group> groupsWhere(java.util.function.Predicate<Group> p) {
        return s.groups.values().stream().filter(p).collect(Collectors.toList());
    }

    private void groups() {
        on("GET", "/v2/group/{gid}", (r, me) -> s.groupView(s.group(r.get("gid")), me));
        on("GET", "/v2/group/group_search", (r, me) -> {
            String q = r.get("q") != null ? r.get("q") : "";
            return s.groupsView(groupsWhere(g -> Store.contains(g.name, q) || Store.contains(g.desc, q) || g.tags.contains(q)),
                    r.intParam("start", 0), r.intParam("count", 20), me);
        });
        on("GET", "/v2/group/tag_groups", (r, me) -> s.groupsView(groupsWhere(g -> g.tags.contains(r.get("q"))),
                r.intParam("start", 0), r.intParam("count", 20), me));
        on("GET", "/v2/group/people/{uid}/all_groups", (r, me) -> {
            User u = s.user(r.get("uid"), me);
            return s.groupsView(groupsWhere(g -> s.isMember(g, u)), r.intParam("start", 0), r.intParam("count", 20), me);
        });
        on("GET", "/v2/group/people/{uid}/joined_groups", (r, me) -> {
            User u = s.user(r.get("uid"), me);
            return s.groupsView(groupsWhere(g -> s.isMember(g, u) && !s.isAdmin(g, u)),
                    r.intParam("start", 0), r.intParam("count", 20), me);
        });
        on("GET", "/v2/group/people/{uid}/managed_groups", (r, me) -> {
            User u = s.user(r.get("uid"), me);
            return s.groupsView(groupsWhere(g -> s.isAdmin(g, u)), r.intParam("start", 0), r.intParam("count", 20), me);
        });
        on("GET", "/v2/group/{gid}/members", (r, me) -> {
            Group g = s.group(r.get("gid"));
            List<String> ids = s.memberIds(g);
            List<JsonObject> page = Store.page(ids, r.intParam("start", 0), r.intParam("count", 20)).stream()
                    .map(id -> s.userView(s.users.get(id))).collect(Collectors.toList());
            return Store.obj("total", ids.size(), "title", g.name, "members", Store.arr(page));
        });
        on("POST", "/v2/group/{gid}/join", (r, me) -> {
            User u = need(me);
            Group g = s.group(r.get("gid"));
            String type = r.get("type") != null ? r.get("type") : "";
            switch (type) {
                case "join" -> {
                    if (g.banned.contains(u.id) || !"A".equals(g.join_type)) {
                        throw "R".equals(g.join_type) ? new Fail(400, 4003, "group_need_validate")
                                : new Fail(400, 4011, "cant_join_group");
                    }
                    if (!s.isMember(g, u)) g.members.add(u.id);
                }
                case "request_join" -> {
                    if (g.banned.contains(u.id) || !"R".equals(g.join_type)) throw new Fail(400, 4012, "cant_request_join_group");
                    g.requests.put(u.id, r.get("reason") != null ? r.get("reason") : "");
                    g.admins.forEach(a -> s.notify(a, "G", null, g.id, null, 0));
                }
                case "quit" -> {
                    if (u.id.equals(g.owner)) throw new Fail(400, 4010, "cant_quit_group");
                    g.members.remove(u.id);
                    g.admins.remove(u.id);
                }
                default -> throw new Fail(400, 4013, "unknown_join_group_type");
            }
            return Store.obj("error", "");
        });
        on("GET", "/v2/group/delete_reasons", (r, me) -> s.reasons);
        on("GET", "/v2/group/report_reasons", (r, me) -> s.reasons);
        on("GET", "/v2/group/group_tags", (r, me) -> s.groupTags);
    }

    // ---------------------------------------------------------------- topics and comments

    private Topic adminTopic(Request r, User me) {
        Topic t = s.topic(r.get("tid"));
        if (!s.isAdmin(s.groups.get(t.group), need(me))) throw new Fail(403, 1000, "no_right");
        return t;
    }

    private JsonObject topicList(Request r, User me, List<Topic> list) {
        return s.topicsView(list, r.intParam("start", 0), r.intParam("count", 20), me);
    }

    private List<Topic> likedBy(User u) {
        return u.liked.entrySet().stream().sorted(Map.Entry.<String, String>comparingByValue().reversed())
                .map(e -> s.topics.get(e.getKey())).filter(t -> t != null).collect(Collectors.toList());
    }

    private void topics() {
        on("GET", "/v2/group/topic/{tid}", (r, me) -> s.topicView(s.topic(r.get("tid")), me));
        on("POST", "/v2/group/topic/{tid}/lock", (r, me) -> {
            adminTopic(r, me).locked = true;
            return EMPTY;
        });
        on("POST", "/v2/group/topic/{tid}/unlock", (r, me) -> {
            adminTopic(r, me).locked = false;
            return EMPTY;
        });
        on("GET", "/v2/group/my_replied_topics", (r, me) -> {
            User u = need(me);
            return topicList(r, me, s.topicsWhere(t -> t.comments.stream().anyMatch(c -> c.author.equals(u.id)), Store.BY_UPDATED));
        });
        on("GET", "/v2/group/{gid}/topics", (r, me) -> {
            Group g = s.group(r.get("gid"));
            return topicList(r, me, s.topicsWhere(t -> t.group.equals(g.id), Store.BY_UPDATED));
        });
        on("GET", "/v2/group/my_topics", (r, me) -> {
            User u = need(me);
            return topicList(r, me, s.topicsWhere(t -> t.author.equals(u.id), Store.BY_CREATED));
        });
        on("GET", "/v2/group/user_topics", (r, me) -> {
            User u = need(me);
            return topicList(r, me, s.topicsWhere(t -> s.isMember(s.groups.get(t.group), u), Store.BY_UPDATED));
        });
        on("GET", "/v2/group/topic_search", (r, me) -> {
            String q = r.get("q") != null ? r.get("q") : "";
            return topicList(r, me, s.topicsWhere(t -> Store.contains(t.title, q) || Store.contains(t.content, q), Store.BY_UPDATED));
        });
        on("GET", "/v2/group/liked_topics", (r, me) -> topicList(r, me, likedBy(need(me))));
        on("GET", "/v2/group/user/{uid}/liked_topics", (r, me) -> topicList(r, me, likedBy(s.user(r.get("uid"), me))));
        on("GET", "/v2/group/user/{uid}/rec_topics", (r, me) -> topicList(r, me, s.user(r.get("uid"), me).recommended.stream()
                .map(s.topics::get).filter(t -> t != null).collect(Collectors.toList())));
        on("POST", "/v2/group/{gid}/post", (r, me) -> {
            User u = need(me);
            refuseBanWords(r, 4021);
            Group g = s.group(r.get("gid"));
            if (!s.isMember(g, u)) throw new Fail(403, 1000, "no_right");
            Topic t = new Topic();
            t.id = s.newId();
            t.group = g.id;
            t.author = u.id;
            t.title = required(r, "title");
            t.content = r.get("content") != null ? r.get("content") : "";
            t.created = t.updated = Store.now();
            byte[] image = r.files.get("file");
            if (image != null) {
                String photoId = s.newId(), path = "/pics/topic/" + photoId + ".jpg";
                s.images.put(path, image);
                t.photos.add(Store.obj("alt", s.abs(path), "layout", "C", "topic_id", t.id, "seq_id", "1",
                        "author_id", u.id, "title", "", "id", photoId, "creation_date", t.created));
            }
            s.topics.put(t.id, t);
            return Store.obj("topic", s.topicView(t, me), "title", t.title);
        });
        on("POST", "/v2/group/topic/{tid}/edit", (r, me) -> {
            Topic t = s.topic(r.get("tid"));
            if (!t.author.equals(need(me).id)) throw new Fail(403, 1000, "no_right");
            if (r.get("title") != null) t.title = r.get("title");
            if (r.get("content") != null) t.content = r.get("content");
            t.updated = Store.now();
            return Store.obj("topic", s.topicView(t, me), "title", t.title);
        });
        on("POST", "/v2/group/topic/{tid}/delete", (r, me) -> {
            Topic t = s.topic(r.get("tid"));
            if (!t.author.equals(need(me).id) && !s.isAdmin(s.groups.get(t.group), me)) throw new Fail(403, 4007, "remove_topic_error");
            s.record("delete_topic", r.params);
            s.removeTopic(t);
            return EMPTY;
        });
        on("POST", "/v2/group/topic/{tid}/delete_and_ban_author", (r, me) -> {
            Topic t = adminTopic(r, me);
            Group g = s.groups.get(t.group);
            if (g.owner.equals(t.author)) throw new Fail(403, 4008, "cant_ban_member");
            s.record("delete_and_ban", r.params);
            s.removeTopic(t);
            g.members.remove(t.author);
            g.admins.remove(t.author);
            g.banned.add(t.author);
            return EMPTY;
        });
        on("POST", "/v2/group/topic/{tid}/report", (r, me) -> {
            s.topic(r.get("tid"));
            s.record("report_topic", r.params);
            return EMPTY;
        });
        on("GET", "/v2/group/topic/{tid}/comments", (r, me) -> {
            Topic t = s.topic(r.get("tid"));
            return s.commentsView(t, t.comments, r.intParam("start", 0), r.intParam("count", 20));
        });
        on("GET", "/v2/group/topic/{tid}/op_comments", (r, me) -> {
            Topic t = s.topic(r.get("tid"));
            List<Comment> op = t.comments.stream().filter(c -> c.author.equals(t.author)).collect(Collectors.toList());
            return s.commentsView(t, op, r.intParam("start", 0), r.intParam("count", 20));
        });
        on("POST", "/v2/group/topic/{tid}/add_comment", (r, me) -> {
            User u = need(me);
            refuseBanWords(r, 4020);
            Topic t = s.topic(r.get("tid"));
            Group g = s.groups.get(t.group);
            if (t.locked && !s.isAdmin(g, u)) throw new Fail(400, 4004, "topic_locked");
            Comment c = new Comment();
            c.id = s.newId();
            c.author = u.id;
            c.text = required(r, "content");
            c.time = t.updated = Store.now();
            Comment quoted = r.get("comment_id") != null ? s.comment(t, r.get("comment_id")) : null;
            c.quote = quoted != null ? quoted.id : null;
            t.comments.add(c);
            if (!t.author.equals(u.id)) s.notify(t.author, "b", t.id, null, null, 0);
            if (quoted != null && !quoted.author.equals(u.id)) s.notify(quoted.author, "4", t.id, null, c.id, t.comments.size() - 1);
            return s.commentView(t, c, true);
        });
        on("POST", "/v2/group/topic/{tid}/vote_comment", (r, me) -> {
            User u = need(me);
            Topic t = s.topic(r.get("tid"));
            Comment c = s.comment(t, required(r, "comment_id"));
            if (c == null) throw new Fail(404, 4015, "comment_not_found");
            return Store.obj("result", c.votes.add(u.id));
        });
        on("POST", "/v2/group/topic/{tid}/report_comment", (r, me) -> {
            s.topic(r.get("tid"));
            s.record("report_comment", r.params);
            return EMPTY;
        });
        on("POST", "/v2/group/topic/{tid}/delete_comment", (r, me) -> {
            User u = need(me);
            Topic t = s.topic(r.get("tid"));
            Comment c = s.comment(t, required(r, "comment_id"));
            if (c == null) throw new Fail(404, 4015, "delete_comment_failed");
            if (!c.author.equals(u.id) && !t.author.equals(u.id) && !s.isAdmin(s.groups.get(t.group), u)) {
                throw new Fail(403, 4015, "delete_comment_failed");
            }
            t.comments.remove(c);
            s.notifs.removeIf(n -> c.id.equals(n.comment));
            return EMPTY;
        });
        on("POST", "/v2/group/topic/{tid}/no_reply_noti", (r, me) -> {
            need(me).muted.add(s.topic(r.get("tid")).id);
            return EMPTY;
        });
        on("POST", "/v2/group/like_topics", (r, me) -> {
            User u = need(me);
            for (String id : required(r, "topic_ids").split(",")) {
                if (s.topics.containsKey(id.trim())) u.liked.putIfAbsent(id.trim(), Store.now());
            }
            return EMPTY;
        });
        on("POST", "/v2/group/topic/{tid}/like", (r, me) -> {
            need(me).liked.putIfAbsent(s.topic(r.get("tid")).id, Store.now());
            return EMPTY;
        });
        on("POST", "/v2/group/topic/{tid}/remove_like", (r, me) -> {
            need(me).liked.remove(s.topic(r.get("tid")).id);
            return EMPTY;
        });
    }

    // ---------------------------------------------------------------- notifications

    private JsonObject notifList(User me, boolean read) {
        List<JsonObject> list = s.notifs.stream()
                .filter(n -> n.user.equals(me.id) && n.read == read && (!"b".equals(n.kind) || s.topics.containsKey(n.topic)))
                .sorted(Comparator.comparing((Notif n) -> n.time).reversed())
                .map(n -> s.notifView(n, me)).collect(Collectors.toList());
        return Store.obj("total", list.size(), "notifications", Store.arr(list));
    }

    private void notifications() {
        on("GET", "/v2/group/notification/all", (r, me) -> notifList(need(me), false));
        on("GET", "/v2/group/notification/read_notifications", (r, me) -> notifList(need(me), true));
        on("POST", "/v2/group/notification/clear_topic_noti", (r, me) -> {
            User u = need(me);
            String tid = required(r, "topic_id");
            s.notifs.stream().filter(n -> n.user.equals(u.id) && tid.equals(n.topic)).forEach(n -> n.read = true);
            return EMPTY;
        });
        on("POST", "/v2/group/notification/clear_ref_notis", (r, me) -> {
            User u = need(me);
            Set<String> ids = new LinkedHashSet<>(Arrays.asList(required(r, "noti_ids").split(",")));
            s.notifs.stream().filter(n -> n.user.equals(u.id) && ids.contains(n.id)).forEach(n -> n.read = true);
            return EMPTY;
        });
    }

    // ---------------------------------------------------------------- channels, push settings

    private void channelsAndPush() {
        on("GET", "/v2/group/channels", (r, me) -> Store.arr(s.channels.values().stream()
                .map(c -> Store.obj("name", c.name, "name_cn", c.nameCN)).collect(Collectors.toList())));
        on("GET", "/v2/group/channels/theme", (r, me) -> {
            JsonObject o = s.theme.deepCopy();
            for (String k : new String[]{"banner", "target_url"}) {
                if (o.has(k)) o.addProperty(k, s.abs(o.get(k).getAsString()));
            }
            return o;
        });
        on("GET", "/v2/group/channels/{channel}/topics", (r, me) -> {
            Store.Channel c = channel(r);
            List<Topic> list = c.topics.stream().map(s.topics::get).filter(t -> t != null).collect(Collectors.toList());
            int start = r.intParam("start", 0);
            List<JsonObject> items = Store.page(list, start, r.intParam("count", 20)).stream().map(t -> {
                JsonObject topic = s.topicView(t, me);
                topic.addProperty("like_count", String.valueOf(s.likeCount(t.id)));
                return Store.obj("topic", topic, "topic_channel_datetime", c.datetime);
            }).collect(Collectors.toList());
            return Store.obj("count", String.valueOf(items.size()), "start", String.valueOf(start),
                    "total", String.valueOf(list.size()), "topics", Store.arr(items));
        });
        on("GET", "/v2/group/channels/{channel}/groups", (r, me) -> {
            List<JsonObject> list = channel(r).groups.stream().map(s.groups::get).filter(g -> g != null)
                    .map(g -> s.groupView(g, me)).collect(Collectors.toList());
            return Store.obj("count", String.valueOf(list.size()), "groups", Store.arr(list));
        });
        on("GET", "/v2/group/push_service/notification_setting", (r, me) -> pushSetting(need(me)));
        on("POST", "/v2/group/push_service/notification_setting", (r, me) -> {
            JsonObject setting = pushSetting(need(me));
            for (String k : setting.keySet()) {
                if (r.get(k) != null) setting.addProperty(k, Boolean.parseBoolean(r.get(k)));
            }
            return setting;
        });
        on("POST", "/v2/group/push_service/android_service", (r, me) -> {
            s.devices.put(required(r, "device_id"), need(me).id);
            return EMPTY;
        });
        on("DELETE", "/v2/group/push_service/android_service", (r, me) -> {
            s.devices.remove(required(r, "device_id"));
            return EMPTY;
        });
    }

    private Store.Channel channel(Request r) {
        Store.Channel c = s.channels.get(r.get("channel"));
        if (c == null) throw new Fail(404, 1001, "channel_not_found");
        return c;
    }

    private static JsonObject pushSetting(User u) {
        if (u.pushSetting == null) {
            u.pushSetting = Store.obj("app_push_notification_doumail", true, "app_push_notification_topic_comment", true,
                    "app_push_notification_topic_quote_comment", true, "app_push_notification_topic_like", true);
        }
        return u.pushSetting;
    }

    // ---------------------------------------------------------------- mail

    private List<Mail> threadMails(User me, String targetId) {
        return s.mails.stream().filter(m -> !m.deletedFor.contains(me.id)
                        && (m.sender.equals(me.id) && m.receiver.equals(targetId) || m.sender.equals(targetId) && m.receiver.equals(me.id)))
                .sorted(Comparator.comparingInt((Mail m) -> m.id).reversed()).collect(Collectors.toList());
    }

    private JsonObject threadView(User me, User target, String type) {
        List<Mail> list = threadMails(me, target.id);
        long unread = list.stream().filter(m -> m.receiver.equals(me.id) && "U".equals(m.status)).count();
        return Store.obj("id", target.id, "target_id", target.id, "unread_count", unread, "type", type,
                "last_mail", list.isEmpty() ? null : s.mailView(list.get(0)), "target", s.userView(target));
    }

    private Mail mailOf(String id) {
        for (Mail m : s.mails) if (String.valueOf(m.id).equals(id)) return m;
        throw new Fail(404, 1001, "mail_not_found");
    }

    private void mail() {
        on("GET", "/v2/doumail/threads/{uid}/thread", (r, me) -> {
            User target = s.users.get(r.get("uid"));
            if (target == null) throw new Fail(404, 1006, "target_not_found");
            return threadView(need(me), target, r.get("type") != null ? r.get("type") : "2");
        });
        on("GET", "/v2/doumail/threads", (r, me) -> {
            User u = need(me);
            Set<String> targets = new LinkedHashSet<>();
            s.mails.stream().filter(m -> !m.deletedFor.contains(u.id) && (m.sender.equals(u.id) || m.receiver.equals(u.id)))
                    .sorted(Comparator.comparingInt((Mail m) -> m.id).reversed())
                    .forEach(m -> targets.add(m.sender.equals(u.id) ? m.receiver : m.sender));
            String type = r.get("type") != null ? r.get("type") : "2";
            List<String> ids = new ArrayList<>(targets);
            int start = r.intParam("start", 0), count = r.intParam("count", 20);
            return Store.obj("start", start, "count", count, "total", ids.size(), "threads", Store.arr(Store.page(ids, start, count)
                    .stream().map(id -> threadView(u, s.users.get(id), type)).collect(Collectors.toList())));
        });
        on("GET", "/v2/doumail/unread_count", (r, me) -> {
            User u = need(me);
            return Store.obj("count", s.mails.stream()
                    .filter(m -> m.receiver.equals(u.id) && "U".equals(m.status) && !m.deletedFor.contains(u.id)).count());
        });
        on("DELETE", "/v2/doumail/threads/{target}", (r, me) -> {
            threadMails(need(me), r.get("target")).forEach(m -> m.deletedFor.add(me.id));
            return EMPTY;
        });
        on("GET", "/v2/doumail/threads/{target}/mails", (r, me) -> {
            List<Mail> list = threadMails(need(me), r.get("target"));
            int before = r.intParam("before_id", Integer.MAX_VALUE);
            List<Mail> page = list.stream().filter(m -> m.id < before).limit(r.intParam("count", 20)).collect(Collectors.toList());
            List<JsonObject> out = page.stream().map(s::mailView).collect(Collectors.toList());
            page.stream().filter(m -> m.receiver.equals(me.id)).forEach(m -> m.status = "R");
            return Store.obj("mails", Store.arr(out));
        });
        on("POST", "/v2/doumail/mails", (r, me) -> {
            User u = need(me);
            refuseBanWords(r, 4020);
            User target = s.users.get(required(r, "receiver_id"));
            if (target == null) throw new Fail(404, 1006, "target_not_found");
            if (u.blocking.contains(target.id)) throw new Fail(403, 9001, "in_your_blacklist");
            if (target.blocking.contains(u.id)) throw new Fail(403, 9002, "in_target_blacklist");
            // A first mail to someone who does not follow the sender needs a captcha answered.
            boolean first = s.mails.stream().noneMatch(m -> m.sender.equals(u.id) && m.receiver.equals(target.id));
            if (first && !target.following.contains(u.id) && !Captchas.answered(s, r)) throw Captchas.ask(s);
            Mail m = new Mail();
            m.id = Integer.parseInt(s.newId());
            m.sender = u.id;
            m.receiver = target.id;
            m.title = "";
            m.content = required(r, "content");
            m.published = Store.now();
            m.status = "U";
            s.mails.add(m);
            return s.mailView(m);
        });
        on("DELETE", "/v2/doumail/mails/{mid}", (r, me) -> {
            Mail m = mailOf(r.get("mid"));
            if (!m.sender.equals(need(me).id) && !m.receiver.equals(me.id)) throw new Fail(403, 1000, "no_right");
            m.deletedFor.add(me.id);
            return EMPTY;
        });
        on("GET", "/v2/doumail/search_user", (r, me) -> {
            need(me);
            String q = r.get("q") != null ? r.get("q") : "";
            List<User> found = s.users.values().stream().filter(u -> Store.contains(u.name, q) || Store.contains(u.uid, q))
                    .collect(Collectors.toList());
            return Store.obj("users", Store.arr(Store.page(found, r.intParam("start", 0), r.intParam("count", 20)).stream()
                    .map(s::userView).collect(Collectors.toList())));
        });
        on("GET", "/v2/doumail/contacts", (r, me) -> {
            User u = need(me);
            Set<String> ids = new LinkedHashSet<>(u.following);
            s.mails.stream().filter(m -> !m.deletedFor.contains(u.id) && (m.sender.equals(u.id) || m.receiver.equals(u.id)))
                    .forEach(m -> ids.add(m.sender.equals(u.id) ? m.receiver : m.sender));
            return Store.obj("contacts", Store.arr(ids.stream().map(s.users::get).filter(x -> x != null)
                    .map(s::contactView).collect(Collectors.toList())));
        });
    }

    // ---------------------------------------------------------------- people, profile, follow/block

    private static String html(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void people() {
        on("GET", "/v2/user/{uid}", (r, me) -> s.userView(s.user(r.get("uid"), me)));
        on("GET", "/v2/group/user/{uid}", (r, me) -> {
            User u = s.user(r.get("uid"), me);
            List<Group> joined = groupsWhere(g -> s.isMember(g, u));
            return Store.obj("rec_topic_count", u.recommended.stream().filter(s.topics::containsKey).count(),
                    "like_topic_count", likedBy(u).size(),
                    "topic_count", s.topics.values().stream().filter(t -> t.author.equals(u.id)).count(),
                    "reply_topic_count", s.topics.values().stream().filter(t -> t.comments.stream().anyMatch(c -> c.author.equals(u.id))).count(),
                    "join_group_count", joined.size(),
                    "album_count", s.albums.values().stream().filter(a -> a.author.equals(u.id)).count(),
                    "user", s.userView(u),
                    "join_groups", s.groupsView(joined, r.intParam("start", 0), r.intParam("count", 20), me));
        });
        on("GET", "/people/{uid}", (r, me) -> {
            User u = s.user(r.get("uid"), me);
            return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(u.name) + "的主页</title></head><body><h1>"
                    + html(u.name) + "</h1><p>常居：" + html(u.loc_name) + "</p><p>" + html(u.desc) + "</p><p>" + html(u.created)
                    + " 加入</p></body></html>";
        });
        on("GET", "/v2/lifestream/user/{uid}", (r, me) -> s.lifestreamUserView(s.user(r.get("uid"), me), me));
        on("GET", "/v2/lifestream/user/{uid}/followers", (r, me) -> {
            User u = s.user(r.get("uid"), me);
            List<User> followers = s.users.values().stream().filter(x -> x.following.contains(u.id)).collect(Collectors.toList());
            int start = r.intParam("start", 0), count = r.intParam("count", 20);
            return Store.obj("start", start, "count", count, "total", followers.size(), "users", Store.arr(Store.page(followers, start, count)
                    .stream().map(x -> s.lifestreamUserView(x, me)).collect(Collectors.toList())));
        });
        on("PUT", "/v2/lifestream/user/~me", (r, me) -> {
            User u = need(me);
            byte[] image = r.files.get("image");
            if (image != null) {
                u.avatar = "/pics/avatar/" + u.id + "_" + s.newId() + ".jpg";
                s.images.put(u.avatar, image);
            }
            if (image == null || r.get("name") != null) u.name = required(r, "name");
            return s.lifestreamUserView(u, u);
        });
        on("POST", "/v2/lifestream/user/~me/profile", (r, me) -> {
            User u = need(me);
            byte[] image = r.files.get("image");
            if (image == null) throw new Fail(400, 1002, "missing_args: image");
            String path = "/pics/avatar/" + u.id + "_" + s.newId() + ".jpg";
            s.images.put(path, image);
            u.avatar = path;
            return s.userView(u);
        });
        on("POST", "/v2/user/{uid}/follow", (r, me) -> {
            User u = need(me), target = s.user(r.get("uid"), me);
            if (!u.following.add(target.id)) throw new Fail(400, 10003, "has_been_followed");
            s.notify(target.id, "C", null, null, null, 0);
            return s.lifestreamUserView(target, u);
        });
        on("DELETE", "/v2/user/{uid}/follow", (r, me) -> {
            User u = need(me), target = s.user(r.get("uid"), me);
            u.following.remove(target.id);
            return s.lifestreamUserView(target, u);
        });
        on("POST", "/v2/user/{uid}/block", (r, me) -> {
            User u = need(me), target = s.user(r.get("uid"), me);
            u.blocking.add(target.id);
            u.following.remove(target.id);
            target.following.remove(u.id);
            return s.lifestreamUserView(target, u);
        });
        on("DELETE", "/v2/user/{uid}/block", (r, me) -> {
            User u = need(me), target = s.user(r.get("uid"), me);
            u.blocking.remove(target.id);
            return s.lifestreamUserView(target, u);
        });
    }

    // ---------------------------------------------------------------- albums and photos

    private Album album(String id) {
        Album a = s.albums.get(id);
        if (a == null) throw new Fail(404, 1001, "album_not_found");
        return a;
    }

    private JsonObject albumList(Request r, User me, User owner, List<Album> list) {
        int start = r.intParam("start", 0), count = r.intParam("count", 20);
        return Store.obj("start", start, "count", count, "total", list.size(), "user", s.authorView(owner), "albums",
                Store.arr(Store.page(list, start, count).stream().map(a -> s.albumView(a, me)).collect(Collectors.toList())));
    }

    private void albums() {
        on("GET", "/v2/album/{aid}", (r, me) -> s.albumView(album(r.get("aid")), me));
        on("DELETE", "/v2/album/{aid}", (r, me) -> {
            Album a = album(r.get("aid"));
            if (!a.author.equals(need(me).id)) throw new Fail(403, 1000, "no_right");
            s.albums.remove(a.id);
            s.photos.values().removeIf(p -> p.album.equals(a.id));
            return EMPTY;
        });
        on("GET", "/v2/album/user_created/{uid}", (r, me) -> {
            User u = s.user(r.get("uid"), me);
            return albumList(r, me, u, s.albums.values().stream().filter(a -> a.author.equals(u.id)).collect(Collectors.toList()));
        });
        on("GET", "/v2/album/user_liked/{uid}", (r, me) -> {
            User u = s.user(r.get("uid"), me);
            return albumList(r, me, u, s.albums.values().stream().filter(a -> a.liked_by.contains(u.id)).collect(Collectors.toList()));
        });
        on("GET", "/v2/album/{aid}/photos", (r, me) -> {
            Album a = album(r.get("aid"));
            List<Store.Photo> list = new ArrayList<>(s.albumPhotos(a));
            String order = r.get("order") != null ? r.get("order") : "asc";
            if ("desc".equals(order)) java.util.Collections.reverse(list);
            int start = r.intParam("start", 0), count = r.intParam("count", 20);
            return Store.obj("start", start, "count", count, "total", list.size(), "order", order,
                    "sortby", r.get("sortby") != null ? r.get("sortby") : "time", "album", s.albumView(a, me), "photos",
                    Store.arr(Store.page(list, start, count).stream().map(p -> s.photoView(p, me)).collect(Collectors.toList())));
        });
        on("GET", "/v2/photo/user_created/{uid}", (r, me) -> {
            User u = s.user(r.get("uid"), me);
            List<Store.Photo> list = s.photos.values().stream().filter(p -> s.albums.get(p.album).author.equals(u.id))
                    .sorted(Comparator.comparing((Store.Photo p) -> p.created).reversed()).collect(Collectors.toList());
            int count = r.intParam("count", 20);
            return Store.obj("start", 0, "count", count, "total", list.size(), "photos",
                    Store.arr(Store.page(list, 0, count).stream().map(p -> s.photoView(p, me)).collect(Collectors.toList())));
        });
        on("GET", "/v2/photo/{pid}", (r, me) -> {
            Store.Photo p = s.photos.get(r.get("pid"));
            if (p == null) throw new Fail(404, 1001, "photo_not_found");
            return s.photoView(p, me);
        });
    }

    // ---------------------------------------------------------------- push, stats, ads, feedback

    private void misc() {
        on("POST", "/v2/push/client_id", (r, me) ->
                Store.obj("client_id", s.pushClients.computeIfAbsent(required(r, "device_id"), d -> s.randomHex(12))));
        on("POST", "/v2/push/feedback", (r, me) -> {
            s.record("push_feedback", r.params);
            return EMPTY;
        });
        on("POST", "/v2/push/report", (r, me) -> {
            s.record("push_report", r.params);
            return EMPTY;
        });
        on("POST", "/v2/amonsul/log", (r, me) -> {
            s.record("stats", r.params);
            return EMPTY;
        });
        on("GET", "/v2/app_ads/ads", (r, me) -> s.ads);
        on("POST", "/v2/app_ads/ads_stat", (r, me) -> {
            if (r.get("r") != null) JsonParser.parseString(r.get("r"));
            s.record("ad_stat", r.params);
            return Store.obj("r", 0);
        });
        // Stands in for the maker's page of its other apps, shown by the about and app screens.
        on("GET", "/mobile/location/other_apps", (r, me) -> {
            String bg = r.get("bgcolor") != null && r.get("bgcolor").matches("[0-9a-f]{6,8}") ? r.get("bgcolor") : "ffffff";
            return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>其他应用</title></head>"
                    + "<body style=\"background:#" + bg.substring(bg.length() - 6) + "\"><h3>其他应用</h3>"
                    + "<p>暂无其他应用推荐。</p></body></html>";
        });
        on("POST", "/help/api/questions", (r, me) -> {
            required(r, "content");
            s.record("feedback", r.params);
            return Store.obj("result", "success");
        });
    }

    // ---------------------------------------------------------------- dispatch

    /** The matching route whose first literal-versus-variable difference is a literal. */
    private Route match(Request r) {
        String[] segs = split(r.path);
        Route best = null;
        for (Route route : routes) {
            if (!route.method.equals(r.method) || route.segs.length != segs.length) continue;
            boolean ok = true;
            for (int i = 0; i < segs.length && ok; i++) {
                ok = route.segs[i].startsWith("{") || route.segs[i].equals(segs[i]);
            }
            if (ok && (best == null || moreLiteral(route, best))) best = route;
        }
        if (best != null) {
            for (int i = 0; i < segs.length; i++) {
                String seg = best.segs[i];
                if (seg.startsWith("{")) r.vars.put(seg.substring(1, seg.length() - 1), segs[i]);
            }
        }
        return best;
    }

    private static boolean moreLiteral(Route a, Route b) {
        for (int i = 0; i < a.segs.length; i++) {
            boolean va = a.segs[i].startsWith("{"), vb = b.segs[i].startsWith("{");
            if (va != vb) return vb;
        }
        return false;
    }

    private User currentUser(Request r) {
        if (r.bearer != null) {
            String id = s.tokens.get(r.bearer);
            return id != null ? s.users.get(id) : null;
        }
        String uid = r.params.get("uid");
        return uid != null ? s.users.get(uid) : null;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            Request r = new Request(ex);
            try {
                synchronized (s) {
                    byte[] image = r.method.equals("GET") ? s.picture(r.path) : null;
                    if (image != null) {
                        User viewer = currentUser(r);
                        s.record("picture", Map.of("path", r.path, "user", viewer != null ? viewer.id : ""));
                        body = image;
                        type = image == Store.PLACEHOLDER ? "image/png" : "image/jpeg";
                    } else {
                        Route route = match(r);
                        if (route == null) throw new Fail(404, 1001, "uri_not_found");
                        Object out = route.h.handle(r, currentUser(r));
                        if (out instanceof String page) {
                            body = page.getBytes(StandardCharsets.UTF_8);
                            type = "text/html; charset=utf-8";
                        } else {
                            body = Store.GSON.toJson(out instanceof JsonElement ? (JsonElement) out : Store.GSON.toJsonTree(out))
                                    .getBytes(StandardCharsets.UTF_8);
                        }
                    }
                }
            } catch (Fail f) {
                status = f.status;
                JsonObject error = Store.obj("code", f.code, "msg", f.getMessage(), "request", r.method + " " + r.path);
                f.extra.entrySet().forEach(e -> error.add(e.getKey(), e.getValue()));
                body = Store.GSON.toJson(error).getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            body = Store.GSON.toJson(Store.obj("code", 500, "msg", String.valueOf(e), "request", ex.getRequestURI().getPath()))
                    .getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
