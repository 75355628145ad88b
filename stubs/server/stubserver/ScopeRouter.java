/*
 * Stands in for the service's HTTP API server (local stand-in, stubs/server): the routes of the
 * API scopes that no screen calls (group extras, lifestream, albums and photos, notes, onlines,
 * discussions, their notifications, the version check), with their state in memory.
 * Router registers them next to its own; replies are the JSON shapes of the scopes' models.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import stubserver.Store.Album;
import stubserver.Store.Comment;
import stubserver.Store.Fail;
import stubserver.Store.Group;
import stubserver.Store.Notif;
import stubserver.Store.Photo;
import stubserver.Store.Topic;
import stubserver.Store.User;

final class ScopeRouter {

    interface Routes {
        void on(String method, String pattern, Router.Handler h);
    }

    static final class Status {
        String id, author, text, created, recTitle, recUrl, reshareOf;
        List<String> images = new ArrayList<>();
        LinkedHashSet<String> likers = new LinkedHashSet<>();
        List<Comment> comments = new ArrayList<>();
    }

    static final class Note {
        String id, author, title, content, privacy, created, updated;
        boolean canReply;
        List<String[]> images = new ArrayList<>(); // {pid, served path}
        LinkedHashSet<String> likers = new LinkedHashSet<>();
        List<Comment> comments = new ArrayList<>();
    }

    static final class Online {
        String id, owner, title, desc, begin, end, created, album;
        List<String> tags = new ArrayList<>();
        LinkedHashSet<String> participants = new LinkedHashSet<>();
        LinkedHashSet<String> likers = new LinkedHashSet<>();
    }

    static final class Discussion {
        String id, online, author, title, content, created, updated;
        List<Comment> comments = new ArrayList<>();
    }

    /** A notification of model.sns.Notification: cate "notification" or "reply", and its scope. */
    static final class SnsNotif {
        String id, user, cate, type, scope, targetId, targetTitle, targetType, containerId, containerTitle, time;
        boolean read;
    }

    private static final JsonObject EMPTY = new JsonObject();

    private final Store s;
    private final Map<String, Status> statuses = new LinkedHashMap<>();
    private final Map<String, List<String>> uploads = new HashMap<>(); // upload session -> image paths
    private final Map<String, Note> notes = new LinkedHashMap<>();
    private final Map<String, Online> onlines = new LinkedHashMap<>();
    private final Map<String, Discussion> discussions = new LinkedHashMap<>();
    private final List<SnsNotif> snsNotifs = new ArrayList<>();
    private final Map<String, Set<String>> readLater = new HashMap<>(); // user id -> topic ids

    ScopeRouter(Store store, Routes routes) {
        this.s = store;
        lifestream(routes);
        groupExtras(routes);
        albums(routes);
        notes(routes);
        onlines(routes);
        discussions(routes);
        snsNotifications(routes);
        version(routes);
    }

    private static int start(Request r) {
        return r.intParam("start", 0);
    }

    private static int count(Request r) {
        return r.intParam("count", 20);
    }

    private static void own(String owner, User me) {
        if (!owner.equals(Router.need(me).id)) throw new Fail(403, 1000, "no_right");
    }

    private Comment newComment(User author, String text) {
        Comment c = new Comment();
        c.id = s.newId();
        c.author = author.id;
        c.text = text;
        c.time = Store.now();
        return c;
    }

    private static Comment commentIn(List<Comment> list, String id) {
        return list.stream().filter(c -> c.id.equals(id)).findFirst()
                .orElseThrow(() -> new Fail(404, 1001, "comment_not_found"));
    }

    /** A model.CommentList: start, count, total, comments. */
    private JsonObject commentList(Request r, List<Comment> list) {
        return Store.obj("start", start(r), "count", count(r), "total", list.size(), "comments", Store.arr(
                Store.page(list, start(r), count(r)).stream().map(s::plainCommentView).collect(Collectors.toList())));
    }

    /** Keeps an uploaded picture and gives its served path. */
    private String keepImage(String dir, byte[] image) {
        String path = "/pics/" + dir + "/" + s.newId() + ".jpg";
        s.images.put(path, image);
        return path;
    }

    private void notifyOwner(String owner, User from, String cate, String type, String scope, String targetType,
                             String targetId, String targetTitle, String containerId, String containerTitle) {
        if (owner.equals(from.id)) return;
        SnsNotif n = new SnsNotif();
        n.id = s.newId();
        n.user = owner;
        n.cate = cate;
        n.type = type;
        n.scope = scope;
        n.targetType = targetType;
        n.targetId = targetId;
        n.targetTitle = targetTitle;
        n.containerId = containerId;
        n.containerTitle = containerTitle;
        n.time = Store.now();
        snsNotifs.add(n);
    }

    // ---------------------------------------------------------------- lifestream

    private Status status(String id) {
        Status st = statuses.get(id);
        if (st == null) throw new Fail(404, 1001, "status_not_found");
        return st;
    }

    private JsonObject statusView(Status st, User me) {
        List<JsonObject> media = st.images.stream().map(p -> Store.obj("thumb", s.abs(p), "image", s.abs(p)))
                .collect(Collectors.toList());
        String myReshare = me == null ? null : statuses.values().stream()
                .filter(x -> st.id.equals(x.reshareOf) && x.author.equals(me.id)).map(x -> x.id).findFirst().orElse(null);
        JsonObject o = Store.obj("id", st.id, "type", st.reshareOf != null ? "reshare" : "status", "text", st.text,
                "activity", st.reshareOf != null ? "转播" : "说", "created_at", st.created, "can_reply", 1,
                "liked", me != null && st.likers.contains(me.id), "like_count", st.likers.size(),
                "comments_count", st.comments.size(), "reshare_id", myReshare, "reshared_count", resharers(st).size(),
                "source", "小组", "author", s.authorView(s.users.get(st.author)), "media", Store.arr(media),
                "is_interest", false);
        if (st.recUrl != null || st.recTitle != null) {
            o.addProperty("title", st.recTitle);
            o.add("attachment", Store.obj("title", st.recTitle, "href", st.recUrl));
        }
        Status orig = st.reshareOf != null ? statuses.get(st.reshareOf) : null;
        if (orig != null) o.add("reshared_status", statusView(orig, me));
        return o;
    }

    private List<User> resharers(Status st) {
        return statuses.values().stream().filter(x -> st.id.equals(x.reshareOf)).map(x -> s.users.get(x.author))
                .collect(Collectors.toList());
    }

    /** Newest first; since_id keeps newer ids, until_id older ones; then start and count. */
    private List<JsonObject> timeline(Request r, User me, Predicate<Status> p) {
        long since = Long.parseLong(r.get("since_id") != null ? r.get("since_id") : "0");
        long until = r.get("until_id") != null ? Long.parseLong(r.get("until_id")) : Long.MAX_VALUE;
        List<Status> list = statuses.values().stream().filter(p)
                .filter(st -> Long.parseLong(st.id) > since && Long.parseLong(st.id) < until)
                .sorted((a, b) -> Long.compare(Long.parseLong(b.id), Long.parseLong(a.id))).collect(Collectors.toList());
        return Store.page(list, start(r), count(r)).stream().map(st -> statusView(st, me)).collect(Collectors.toList());
    }

    private Status post(User u, String text, List<String> images) {
        Status st = new Status();
        st.id = s.newId();
        st.author = u.id;
        st.text = text;
        st.created = Store.now();
        st.images.addAll(images);
        statuses.put(st.id, st);
        return st;
    }

    private List<JsonObject> lifestreamUsers(List<User> users, User me) {
        return users.stream().map(u -> s.lifestreamUserView(u, me)).collect(Collectors.toList());
    }

    private JsonObject userList(Request r, List<User> users, User me) {
        return Store.obj("start", start(r), "count", count(r), "total", users.size(),
                "users", Store.arr(lifestreamUsers(Store.page(users, start(r), count(r)), me)));
    }

    private void lifestream(Routes routes) {
        routes.on("POST", "/v2/lifestream/statuses", (r, me) -> {
            User u = Router.need(me);
            byte[] image = r.files.get("image");
            if (image == null && (r.get("text") == null || r.get("text").isEmpty())) {
                throw new Fail(400, 1002, "missing_args: text");
            }
            Status st = post(u, r.get("text"), image != null ? List.of(keepImage("status", image)) : List.of());
            st.recTitle = r.get("rec_title");
            st.recUrl = r.get("rec_url");
            return statusView(st, u);
        });
        routes.on("POST", "/v2/lifestream/in/image", (r, me) -> {
            Router.need(me);
            byte[] image = r.files.get("image");
            if (image == null) throw new Fail(400, 1002, "missing_args: image");
            String session = r.get("session_id") != null ? r.get("session_id") : s.randomHex(8);
            String path = keepImage("status", image);
            uploads.computeIfAbsent(session, k -> new ArrayList<>()).add(path);
            return Store.obj("session_id", session, "image", s.abs(path));
        });
        routes.on("POST", "/v2/lifestream/images", (r, me) -> {
            User u = Router.need(me);
            List<String> images = uploads.remove(Router.required(r, "session_id"));
            if (images == null) throw new Fail(400, 1002, "upload_session_not_found");
            return statusView(post(u, r.get("text"), images), u);
        });
        routes.on("GET", "/v2/lifestream/home_timeline", (r, me) -> {
            User u = Router.need(me);
            return Store.arr(timeline(r, u, st -> st.author.equals(u.id) || u.following.contains(st.author)));
        });
        routes.on("GET", "/v2/lifestream/user_timeline/{uid}", (r, me) -> {
            User u = s.user(r.get("uid"), me);
            return Store.arr(timeline(r, me, st -> st.author.equals(u.id)));
        });
        routes.on("GET", "/v2/lifestream/topics", (r, me) -> {
            String q = r.get("q") != null ? r.get("q") : "";
            return Store.arr(timeline(r, me, st -> Store.contains(st.text, q)));
        });
        routes.on("GET", "/v2/lifestream/status/{sid}", (r, me) -> {
            Status st = status(r.get("sid"));
            if (!"true".equals(r.get("pack"))) return statusView(st, me);
            int n = count(r);
            return Store.obj("status", statusView(st, me),
                    "resharers", Store.arr(resharers(st).stream().limit(n).map(s::authorView).collect(Collectors.toList())),
                    "likers", Store.arr(st.likers.stream().limit(n).map(id -> s.authorView(s.users.get(id))).collect(Collectors.toList())),
                    "comments", Store.arr(st.comments.stream().limit(n).map(s::plainCommentView).collect(Collectors.toList())));
        });
        routes.on("DELETE", "/v2/lifestream/status/{sid}", (r, me) -> {
            Status st = status(r.get("sid"));
            own(st.author, me);
            JsonObject out = statusView(st, me);
            statuses.remove(st.id);
            statuses.values().removeIf(x -> st.id.equals(x.reshareOf));
            return out;
        });
        routes.on("GET", "/v2/lifestream/status/{sid}/comments", (r, me) -> commentList(r, status(r.get("sid")).comments));
        routes.on("POST", "/v2/lifestream/status/{sid}/comments", (r, me) -> {
            User u = Router.need(me);
            Status st = status(r.get("sid"));
            Comment c = newComment(u, Router.required(r, "text"));
            st.comments.add(c);
            notifyOwner(st.author, u, "reply", "comment", "lifestream", "status", st.id, st.text, null, null);
            return s.plainCommentView(c);
        });
        routes.on("GET", "/v2/lifestream/status/comment/{cid}", (r, me) -> s.plainCommentView(statuses.values().stream()
                .flatMap(st -> st.comments.stream()).filter(c -> c.id.equals(r.get("cid"))).findFirst()
                .orElseThrow(() -> new Fail(404, 1001, "comment_not_found"))));
        routes.on("DELETE", "/v2/lifestream/status/{sid}/comment/{cid}", (r, me) -> {
            Status st = status(r.get("sid"));
            Comment c = commentIn(st.comments, r.get("cid"));
            if (!c.author.equals(Router.need(me).id)) own(st.author, me);
            st.comments.remove(c);
            return EMPTY;
        });
        routes.on("POST", "/v2/lifestream/status/{sid}/reshare", (r, me) -> {
            User u = Router.need(me);
            Status orig = status(r.get("sid"));
            if (resharers(orig).contains(u)) throw new Fail(400, 1001, "has_been_reshared");
            Status st = post(u, "", List.of());
            st.reshareOf = orig.id;
            return statusView(st, u);
        });
        routes.on("DELETE", "/v2/lifestream/status/{sid}/reshare", (r, me) -> {
            User u = Router.need(me);
            Status orig = status(r.get("sid"));
            statuses.values().removeIf(x -> orig.id.equals(x.reshareOf) && x.author.equals(u.id));
            return statusView(orig, u);
        });
        routes.on("GET", "/v2/lifestream/status/{sid}/resharers", (r, me) ->
                Store.arr(lifestreamUsers(Store.page(resharers(status(r.get("sid"))), start(r), count(r)), me)));
        routes.on("POST", "/v2/lifestream/status/{sid}/like", (r, me) -> {
            Status st = status(r.get("sid"));
            st.likers.add(Router.need(me).id);
            return statusView(st, me);
        });
        routes.on("DELETE", "/v2/lifestream/status/{sid}/like", (r, me) -> {
            Status st = status(r.get("sid"));
            st.likers.remove(Router.need(me).id);
            return statusView(st, me);
        });
        routes.on("GET", "/v2/lifestream/status/{sid}/likers", (r, me) -> {
            List<User> likers = status(r.get("sid")).likers.stream().map(s.users::get).collect(Collectors.toList());
            return Store.arr(lifestreamUsers(Store.page(likers, start(r), count(r)), me));
        });
        routes.on("GET", "/v2/lifestream/user/{uid}/followings", (r, me) -> userList(r,
                s.user(r.get("uid"), me).following.stream().map(s.users::get).collect(Collectors.toList()), me));
        routes.on("GET", "/v2/lifestream/users", (r, me) -> {
            String q = r.get("q") != null ? r.get("q") : "";
            return userList(r, s.users.values().stream().filter(u -> Store.contains(u.name, q) || Store.contains(u.uid, q))
                    .collect(Collectors.toList()), me);
        });
        routes.on("POST", "/v2/lifestream/user/{uid}/follow", (r, me) -> {
            User u = Router.need(me), target = s.user(r.get("uid"), me);
            if (!u.following.add(target.id)) throw new Fail(400, 10003, "has_been_followed");
            s.notify(target.id, "C", null, null, null, 0);
            return s.lifestreamUserView(target, u);
        });
        routes.on("DELETE", "/v2/lifestream/user/{uid}/follow", (r, me) -> {
            User u = Router.need(me), target = s.user(r.get("uid"), me);
            u.following.remove(target.id);
            return s.lifestreamUserView(target, u);
        });
        routes.on("POST", "/v2/lifestream/user/{uid}/block", (r, me) -> {
            User u = Router.need(me), target = s.user(r.get("uid"), me);
            u.blocking.add(target.id);
            u.following.remove(target.id);
            target.following.remove(u.id);
            return s.lifestreamUserView(target, u);
        });
        routes.on("DELETE", "/v2/lifestream/user/{uid}/block", (r, me) -> {
            User u = Router.need(me), target = s.user(r.get("uid"), me);
            u.blocking.remove(target.id);
            return s.lifestreamUserView(target, u);
        });
        routes.on("GET", "/v2/lifestream/in/followings", (r, me) -> {
            List<User> list = Router.need(me).following.stream().map(s.users::get).collect(Collectors.toList());
            return Store.obj("start", start(r), "count", count(r), "total", list.size(), "users",
                    Store.arr(Store.page(list, start(r), count(r)).stream().map(s::authorView).collect(Collectors.toList())));
        });
    }

    // ---------------------------------------------------------------- group extras

    private List<Group> groupsWhere(Predicate<Group> p) {
        return s.groups.values().stream().filter(p).collect(Collectors.toList());
    }

    private List<Notif> unread(User me, String kind) {
        return s.notifs.stream().filter(n -> n.user.equals(me.id) && !n.read && kind.equals(n.kind)
                && (n.topic == null || s.topics.containsKey(n.topic))).collect(Collectors.toList());
    }

    private void groupExtras(Routes routes) {
        routes.on("GET", "/v2/group/{gid}/related", (r, me) -> {
            Group g = s.group(r.get("gid"));
            return s.groupsView(groupsWhere(x -> x != g && x.tags.stream().anyMatch(g.tags::contains)), start(r), count(r), me);
        });
        routes.on("GET", "/v2/group/guess", (r, me) ->
                s.groupsView(groupsWhere(g -> !s.isMember(g, me)), start(r), count(r), me));
        routes.on("GET", "/v2/group/tags", (r, me) -> {
            List<String> tags = s.groups.values().stream().flatMap(g -> g.tags.stream()).distinct().collect(Collectors.toList());
            return Store.obj("title", "tags", "tags", Store.page(tags, start(r), count(r)));
        });
        routes.on("GET", "/v2/group/hot_topics", (r, me) -> s.topicsView(s.topicsWhere(t -> true,
                Comparator.comparingInt((Topic t) -> t.comments.size()).reversed().thenComparing(Store.BY_UPDATED)), 0, 20, me));
        routes.on("GET", "/v2/group/guess_topics", (r, me) -> s.topicsView(
                s.topicsWhere(t -> !s.isMember(s.groups.get(t.group), me), Store.BY_UPDATED), start(r), count(r), me));
        routes.on("GET", "/v2/group/notification/ref_comment", (r, me) -> {
            List<JsonObject> list = unread(Router.need(me), "4").stream().map(n -> s.notifView(n, me)).collect(Collectors.toList());
            return Store.obj("total", list.size(), "notifications", Store.arr(list));
        });
        routes.on("GET", "/v2/group/notification/get_topic_noti_count", (r, me) ->
                Store.obj("count", unread(Router.need(me), "b").size()));
        routes.on("POST", "/v2/group/notification/read_notifications", (r, me) -> {
            User u = Router.need(me);
            Set<String> ids = new LinkedHashSet<>(Arrays.asList(Router.required(r, "notifications").split("[,_\\s]+")));
            s.notifs.stream().filter(n -> n.user.equals(u.id) && ids.contains(n.id)).forEach(n -> n.read = true);
            return EMPTY;
        });
        routes.on("POST", "/v2/group/add_read_later", (r, me) -> {
            Topic t = s.topic(Router.required(r, "topic_id"));
            readLater.computeIfAbsent(Router.need(me).id, k -> new LinkedHashSet<>()).add(t.id);
            return EMPTY;
        });
        routes.on("POST", "/v2/group/delete_read_later", (r, me) -> {
            Set<String> list = readLater.getOrDefault(Router.need(me).id, Set.of());
            if (!list.contains(Router.required(r, "topic_id"))) throw new Fail(404, 4005, "topic_not_found");
            list.remove(r.get("topic_id"));
            return EMPTY;
        });
    }

    // ---------------------------------------------------------------- albums and photos

    private Album album(String id) {
        Album a = s.albums.get(id);
        if (a == null) throw new Fail(404, 1001, "album_not_found");
        return a;
    }

    private Photo photo(String id) {
        Photo p = s.photos.get(id);
        if (p == null) throw new Fail(404, 1001, "photo_not_found");
        return p;
    }

    private void setAlbum(Album a, Request r) {
        a.title = Router.required(r, "title");
        a.desc = r.get("desc");
        a.order = r.get("order");
        a.privacy = r.get("privacy") != null ? r.get("privacy") : "public";
        a.reply_limit = "true".equals(r.get("reply_limit"));
        a.need_watermark = "true".equals(r.get("need_watermark"));
        a.updated = Store.now();
    }

    private Album newAlbum(User u, Request r) {
        Album a = new Album();
        a.id = s.newId();
        a.author = u.id;
        a.created = Store.now();
        setAlbum(a, r);
        s.albums.put(a.id, a);
        return a;
    }

    private Photo upload(Album a, User u, Request r) {
        byte[] image = r.files.get("image");
        if (image == null) throw new Fail(400, 1002, "missing_args: image");
        Photo p = new Photo();
        p.id = s.newId();
        p.album = a.id;
        p.author = u.id;
        p.desc = r.get("desc");
        p.created = Store.now();
        s.images.put("/pics/photo/" + p.id + ".jpg", image);
        s.photos.put(p.id, p);
        a.updated = p.created;
        return p;
    }

    private void albums(Routes routes) {
        routes.on("POST", "/v2/albums", (r, me) -> s.albumView(newAlbum(Router.need(me), r), me));
        routes.on("PUT", "/v2/album/{aid}", (r, me) -> {
            Album a = album(r.get("aid"));
            own(a.author, me);
            setAlbum(a, r);
            return s.albumView(a, me);
        });
        routes.on("POST", "/v2/album/{aid}", (r, me) -> {
            Album a = album(r.get("aid"));
            own(a.author, me);
            return s.photoView(upload(a, me, r), me);
        });
        routes.on("POST", "/v2/album/{aid}/like", (r, me) -> {
            album(r.get("aid")).liked_by.add(Router.need(me).id);
            return EMPTY;
        });
        routes.on("DELETE", "/v2/album/{aid}/like", (r, me) -> {
            album(r.get("aid")).liked_by.remove(Router.need(me).id);
            return EMPTY;
        });
        routes.on("POST", "/v2/album/{aid}/miniblog", (r, me) -> {
            Album a = album(r.get("aid"));
            own(a.author, me);
            int since = r.intParam("since_id", -1);
            if (since < 0) throw new Fail(400, 1002, "missing_args: since_id");
            List<String> images = s.albumPhotos(a).stream().filter(p -> Long.parseLong(p.id) > since)
                    .map(p -> "/pics/photo/" + p.id + ".jpg").collect(Collectors.toList());
            if (images.isEmpty()) return EMPTY;
            return statusView(post(me, "上传了" + images.size() + "张照片到相册「" + a.title + "」", images), me);
        });
        routes.on("PUT", "/v2/photo/{pid}", (r, me) -> {
            Photo p = photo(r.get("pid"));
            own(p.author != null ? p.author : s.albums.get(p.album).author, me);
            p.desc = r.get("desc");
            return s.photoView(p, me);
        });
        routes.on("DELETE", "/v2/photo/{pid}", (r, me) -> {
            Photo p = photo(r.get("pid"));
            if (!Router.need(me).id.equals(p.author)) own(s.albums.get(p.album).author, me);
            s.photos.remove(p.id);
            return EMPTY;
        });
        routes.on("POST", "/v2/photo/{pid}/like", (r, me) -> {
            photo(r.get("pid")).liked_by.add(Router.need(me).id);
            return EMPTY;
        });
        routes.on("DELETE", "/v2/photo/{pid}/like", (r, me) -> {
            photo(r.get("pid")).liked_by.remove(Router.need(me).id);
            return EMPTY;
        });
        routes.on("GET", "/v2/photo/{pid}/comments", (r, me) -> commentList(r, photo(r.get("pid")).comments));
        routes.on("POST", "/v2/photo/{pid}/comments", (r, me) -> {
            User u = Router.need(me);
            Photo p = photo(r.get("pid"));
            Album a = s.albums.get(p.album);
            if (a.reply_limit && !a.author.equals(u.id)) throw new Fail(403, 1000, "no_right");
            Comment c = newComment(u, Router.required(r, "content"));
            p.comments.add(c);
            notifyOwner(p.author != null ? p.author : a.author, u, "reply", "comment", "photo", "photo", p.id, p.desc, a.id, a.title);
            return s.plainCommentView(c);
        });
        routes.on("GET", "/v2/photo/{pid}/comment/{cid}", (r, me) ->
                s.plainCommentView(commentIn(photo(r.get("pid")).comments, r.get("cid"))));
        routes.on("DELETE", "/v2/photo/{pid}/comment/{cid}", (r, me) -> {
            Photo p = photo(r.get("pid"));
            Comment c = commentIn(p.comments, r.get("cid"));
            if (!c.author.equals(Router.need(me).id)) own(s.albums.get(p.album).author, me);
            p.comments.remove(c);
            return EMPTY;
        });
    }

    // ---------------------------------------------------------------- notes

    private Note note(String id, User me) {
        Note n = notes.get(id);
        if (n == null || "private".equals(n.privacy) && (me == null || !n.author.equals(me.id))) {
            throw new Fail(404, 1001, "note_not_found");
        }
        return n;
    }

    private JsonObject noteView(Note n, User me, String format) {
        List<JsonObject> images = new ArrayList<>();
        for (int i = 0; i < n.images.size(); i++) {
            images.add(Store.obj("index", i + 1, "id", n.images.get(i)[0], "url", s.abs(n.images.get(i)[1])));
        }
        return Store.obj("id", n.id, "alt", s.base + "/note/" + n.id + "/", "title", n.title,
                "summary", n.content.length() > 60 ? n.content.substring(0, 60) : n.content, "content", n.content,
                "privacy", n.privacy, "format", format != null ? format : "text", "publish_time", n.created,
                "update_time", n.updated, "comments_count", n.comments.size(), "liked_count", n.likers.size(),
                "recs_count", 0, "can_reply", n.canReply, "liked", me != null && n.likers.contains(me.id),
                "author", s.authorView(s.users.get(n.author)), "images", Store.arr(images));
    }

    /** Content, then the pictures "image_ N" (with layout_N and desc_N) named by pids. */
    private void setNote(Note n, Request r, boolean whole) {
        if (whole) {
            n.title = Router.required(r, "title");
            n.privacy = r.get("privacy") != null ? r.get("privacy") : "public";
            n.canReply = !"false".equals(r.get("can_reply"));
        }
        n.content = Router.required(r, "content");
        n.updated = Store.now();
        String pids = r.get("pids") != null ? r.get("pids") : "";
        int i = 0;
        for (String pid : pids.split(",")) {
            if (pid.isEmpty()) continue;
            byte[] image = r.files.get("image_ " + ++i);
            if (image == null) throw new Fail(400, 1002, "missing_args: image_ " + i);
            n.images.add(new String[]{pid, keepImage("note", image)});
        }
    }

    private JsonObject noteList(Request r, User me, List<Note> list) {
        return Store.obj("start", start(r), "count", count(r), "total", list.size(), "notes", Store.arr(
                Store.page(list, start(r), count(r)).stream().map(n -> noteView(n, me, r.get("format"))).collect(Collectors.toList())));
    }

    private void notes(Routes routes) {
        routes.on("POST", "/v2/notes", (r, me) -> {
            Note n = new Note();
            n.id = s.newId();
            n.author = Router.need(me).id;
            n.created = Store.now();
            setNote(n, r, true);
            notes.put(n.id, n);
            return noteView(n, me, null);
        });
        routes.on("GET", "/v2/note/{nid}", (r, me) -> noteView(note(r.get("nid"), me), me, r.get("format")));
        routes.on("PUT", "/v2/note/{nid}", (r, me) -> {
            Note n = note(r.get("nid"), me);
            own(n.author, me);
            n.images.clear();
            setNote(n, r, true);
            return noteView(n, me, null);
        });
        routes.on("POST", "/v2/note/{nid}", (r, me) -> {
            Note n = note(r.get("nid"), me);
            own(n.author, me);
            setNote(n, r, false);
            return noteView(n, me, null);
        });
        routes.on("DELETE", "/v2/note/{nid}", (r, me) -> {
            own(note(r.get("nid"), me).author, me);
            notes.remove(r.get("nid"));
            return EMPTY;
        });
        routes.on("GET", "/v2/note/{nid}/comments", (r, me) -> commentList(r, note(r.get("nid"), me).comments));
        routes.on("POST", "/v2/note/{nid}/comments", (r, me) -> {
            User u = Router.need(me);
            Note n = note(r.get("nid"), me);
            if (!n.canReply && !n.author.equals(u.id)) throw new Fail(403, 1000, "no_right");
            Comment c = newComment(u, Router.required(r, "content"));
            n.comments.add(c);
            notifyOwner(n.author, u, "reply", "comment", "note", "note", n.id, n.title, null, null);
            return s.plainCommentView(c);
        });
        routes.on("GET", "/v2/note/{nid}/comment/{cid}", (r, me) ->
                s.plainCommentView(commentIn(note(r.get("nid"), me).comments, r.get("cid"))));
        routes.on("DELETE", "/v2/note/{nid}/comment/{cid}", (r, me) -> {
            Note n = note(r.get("nid"), me);
            Comment c = commentIn(n.comments, r.get("cid"));
            if (!c.author.equals(Router.need(me).id)) own(n.author, me);
            n.comments.remove(c);
            return EMPTY;
        });
        routes.on("POST", "/v2/note/{nid}/like", (r, me) -> {
            note(r.get("nid"), me).likers.add(Router.need(me).id);
            return EMPTY;
        });
        routes.on("DELETE", "/v2/note/{nid}/like", (r, me) -> {
            note(r.get("nid"), me).likers.remove(Router.need(me).id);
            return EMPTY;
        });
        routes.on("GET", "/v2/note/user_created/{uid}", (r, me) -> {
            User u = s.user(r.get("uid"), me);
            return noteList(r, me, notes.values().stream().filter(n -> n.author.equals(u.id)
                    && (!"private".equals(n.privacy) || me != null && u.id.equals(me.id))).collect(Collectors.toList()));
        });
        routes.on("GET", "/v2/note/user_liked/{uid}", (r, me) -> {
            User u = s.user(r.get("uid"), me);
            return noteList(r, me, notes.values().stream().filter(n -> n.likers.contains(u.id)
                    && (!"private".equals(n.privacy) || n.author.equals(me != null ? me.id : null))).collect(Collectors.toList()));
        });
    }

    // ---------------------------------------------------------------- onlines

    private Online online(String id) {
        Online o = onlines.get(id);
        if (o == null) throw new Fail(404, 1001, "online_not_found");
        return o;
    }

    private JsonObject onlineView(Online o, User me, int photoCount) {
        List<Photo> ps = s.albums.containsKey(o.album) ? s.albumPhotos(s.albums.get(o.album)) : List.of();
        String cover = ps.isEmpty() ? null : s.abs("/pics/photo/" + ps.get(0).id + ".jpg");
        return Store.obj("id", o.id, "alt", s.base + "/online/" + o.id + "/", "title", o.title, "desc", o.desc,
                "created", o.created, "begin_time", o.begin, "end_time", o.end, "tags", o.tags, "album_id", o.album,
                "participant_count", o.participants.size(), "photo_count", ps.size(), "liked_count", o.likers.size(),
                "recs_count", 0, "icon", cover, "thumb", cover, "cover", cover, "image", cover,
                "owner", s.authorView(s.users.get(o.owner)), "liked", me != null && o.likers.contains(me.id),
                "participated", me != null && o.participants.contains(me.id),
                "photos", ps.stream().limit(photoCount).map(p -> s.abs("/pics/photo/" + p.id + ".jpg")).collect(Collectors.toList()));
    }

    private JsonObject onlineList(Request r, User me, User user, List<Online> list) {
        return Store.obj("start", start(r), "count", count(r), "total", list.size(), "user", user != null ? s.userView(user) : null,
                "onlines", Store.arr(Store.page(list, start(r), count(r)).stream()
                        .map(o -> onlineView(o, me, r.intParam("photo_count", 4))).collect(Collectors.toList())));
    }

    private void setOnline(Online o, Request r) {
        o.title = Router.required(r, "title");
        o.desc = r.get("desc");
        o.begin = Router.required(r, "begin_time");
        o.end = Router.required(r, "end_time");
        o.tags = r.get("tags") == null || r.get("tags").isBlank() ? new ArrayList<>() : Arrays.asList(r.get("tags").trim().split("[\\s,]+"));
    }

    private JsonObject photoList(Request r, User me, Album a, Predicate<Photo> p) {
        List<Photo> list = s.albumPhotos(a).stream().filter(p).collect(Collectors.toList());
        String order = r.get("order") != null ? r.get("order") : "asc";
        if ("desc".equals(order)) java.util.Collections.reverse(list);
        return Store.obj("start", start(r), "count", count(r), "total", list.size(), "order", order,
                "sortby", r.get("sortby") != null ? r.get("sortby") : "time", "album", s.albumView(a, me), "photos",
                Store.arr(Store.page(list, start(r), count(r)).stream().map(x -> s.photoView(x, me)).collect(Collectors.toList())));
    }

    private void onlines(Routes routes) {
        routes.on("POST", "/v2/onlines", (r, me) -> {
            User u = Router.need(me);
            Online o = new Online();
            o.id = s.newId();
            o.owner = u.id;
            o.created = Store.now();
            setOnline(o, r);
            Album a = new Album();
            a.id = s.newId();
            a.author = u.id;
            a.title = o.title;
            a.privacy = "public";
            a.created = a.updated = o.created;
            s.albums.put(a.id, a);
            o.album = a.id;
            o.participants.add(u.id);
            onlines.put(o.id, o);
            return onlineView(o, u, 4);
        });
        routes.on("GET", "/v2/online/{oid}", (r, me) -> onlineView(online(r.get("oid")), me, r.intParam("photo_count", 4)));
        routes.on("PUT", "/v2/online/{oid}", (r, me) -> {
            Online o = online(r.get("oid"));
            own(o.owner, me);
            setOnline(o, r);
            return onlineView(o, me, 4);
        });
        routes.on("POST", "/v2/online/{oid}/like", (r, me) -> {
            online(r.get("oid")).likers.add(Router.need(me).id);
            return EMPTY;
        });
        routes.on("DELETE", "/v2/online/{oid}/like", (r, me) -> {
            online(r.get("oid")).likers.remove(Router.need(me).id);
            return EMPTY;
        });
        routes.on("DELETE", "/v2/online/{oid}", (r, me) -> {
            Online o = online(r.get("oid"));
            own(o.owner, me);
            onlines.remove(o.id);
            discussions.values().removeIf(d -> d.online.equals(o.id));
            return EMPTY;
        });
        routes.on("GET", "/v2/online/{oid}/participants", (r, me) -> {
            List<JsonObject> users = online(r.get("oid")).participants.stream().map(id -> s.userView(s.users.get(id)))
                    .collect(Collectors.toList());
            return Store.obj("start", start(r), "count", count(r), "total", users.size(),
                    "users", Store.arr(Store.page(users, start(r), count(r))));
        });
        routes.on("POST", "/v2/online/{oid}/participants", (r, me) -> {
            User u = Router.need(me);
            Online o = online(r.get("oid"));
            if (o.participants.add(u.id)) {
                notifyOwner(o.owner, u, "notification", "join", "online", "online", o.id, o.title, null, null);
            }
            return EMPTY;
        });
        routes.on("DELETE", "/v2/online/{oid}/participants", (r, me) -> {
            Online o = online(r.get("oid"));
            if (o.owner.equals(Router.need(me).id)) throw new Fail(400, 1000, "owner_cannot_quit");
            o.participants.remove(me.id);
            return EMPTY;
        });
        routes.on("GET", "/v2/online/{oid}/photos", (r, me) -> photoList(r, me, album(online(r.get("oid")).album), p -> true));
        routes.on("GET", "/v2/online/{oid}/mine_photos", (r, me) -> {
            User u = Router.need(me);
            return photoList(r, me, album(online(r.get("oid")).album), p -> u.id.equals(p.author));
        });
        routes.on("POST", "/v2/online/{oid}/photos", (r, me) -> {
            Online o = online(r.get("oid"));
            if (!o.participants.contains(Router.need(me).id)) throw new Fail(403, 1000, "no_right");
            Photo p = upload(album(o.album), me, r);
            notifyOwner(o.owner, me, "notification", "photo", "online", "online", o.id, o.title, null, null);
            return s.photoView(p, me);
        });
        routes.on("GET", "/v2/online/{oid}/discussions", (r, me) -> {
            Online o = online(r.get("oid"));
            List<JsonObject> list = discussions.values().stream().filter(d -> d.online.equals(o.id))
                    .map(this::discussionView).collect(Collectors.toList());
            return Store.obj("start", start(r), "count", count(r), "total", list.size(),
                    "discussions", Store.arr(Store.page(list, start(r), count(r))));
        });
        routes.on("POST", "/v2/online/{oid}/discussions", (r, me) -> {
            User u = Router.need(me);
            Online o = online(r.get("oid"));
            Discussion d = new Discussion();
            d.id = s.newId();
            d.online = o.id;
            d.author = u.id;
            d.title = Router.required(r, "title");
            d.content = Router.required(r, "content");
            d.created = d.updated = Store.now();
            discussions.put(d.id, d);
            return discussionView(d);
        });
        routes.on("GET", "/v2/onlines", (r, me) -> {
            String cate = r.get("cate") != null ? r.get("cate") : "latest";
            long days = "day".equals(cate) ? 1 : "week".equals(cate) ? 7 : 0;
            String since = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
                    .format(new java.util.Date(System.currentTimeMillis() - days * 86400000L));
            Comparator<Online> order = "latest".equals(cate) ? Comparator.comparing((Online o) -> o.created)
                    : Comparator.comparingInt((Online o) -> o.participants.size());
            return onlineList(r, me, null, onlines.values().stream().filter(o -> days == 0 || o.created.compareTo(since) >= 0)
                    .sorted(order.reversed()).collect(Collectors.toList()));
        });
        routes.on("GET", "/v2/online/user_participated/{uid}", (r, me) -> {
            User u = s.user(r.get("uid"), me);
            String now = Store.now();
            return onlineList(r, me, u, onlines.values().stream().filter(o -> o.participants.contains(u.id)
                    && (!"true".equals(r.get("exclude_expired")) || o.end.compareTo(now) >= 0)
                    && (!"true".equals(r.get("uploaded")) || s.albumPhotos(album(o.album)).stream().anyMatch(p -> u.id.equals(p.author))))
                    .collect(Collectors.toList()));
        });
        routes.on("GET", "/v2/online/user_created/{uid}/owned", (r, me) -> {
            User u = s.user(r.get("uid"), me);
            return onlineList(r, me, u, onlines.values().stream().filter(o -> o.owner.equals(u.id)).collect(Collectors.toList()));
        });
    }

    // ---------------------------------------------------------------- discussions

    private Discussion discussion(String id) {
        Discussion d = discussions.get(id);
        if (d == null) throw new Fail(404, 1001, "discussion_not_found");
        return d;
    }

    private JsonObject discussionView(Discussion d) {
        return Store.obj("id", d.id, "alt", s.base + "/online/" + d.online + "/discussion/" + d.id + "/", "title", d.title,
                "content", d.content, "author", s.authorView(s.users.get(d.author)), "comments_count", d.comments.size(),
                "created", d.created, "updated", d.updated);
    }

    private void discussions(Routes routes) {
        routes.on("GET", "/v2/discussion/{did}", (r, me) -> discussionView(discussion(r.get("did"))));
        routes.on("PUT", "/v2/discussion/{did}", (r, me) -> {
            Discussion d = discussion(r.get("did"));
            own(d.author, me);
            d.title = Router.required(r, "title");
            d.content = Router.required(r, "content");
            d.updated = Store.now();
            return discussionView(d);
        });
        routes.on("DELETE", "/v2/discussion/{did}", (r, me) -> {
            Discussion d = discussion(r.get("did"));
            if (!d.author.equals(Router.need(me).id)) own(online(d.online).owner, me);
            discussions.remove(d.id);
            return EMPTY;
        });
        routes.on("GET", "/v2/discussion/{did}/comments", (r, me) -> commentList(r, discussion(r.get("did")).comments));
        routes.on("POST", "/v2/discussion/{did}/comments", (r, me) -> {
            User u = Router.need(me);
            Discussion d = discussion(r.get("did"));
            Comment c = newComment(u, Router.required(r, "content"));
            d.comments.add(c);
            Online o = onlines.get(d.online);
            notifyOwner(d.author, u, "reply", "comment", "online", "discussion", d.id, d.title, o.id, o.title);
            return s.plainCommentView(c);
        });
        routes.on("DELETE", "/v2/discussion/{did}/comment/{cid}", (r, me) -> {
            Discussion d = discussion(r.get("did"));
            Comment c = commentIn(d.comments, r.get("cid"));
            if (!c.author.equals(Router.need(me).id)) own(d.author, me);
            d.comments.remove(c);
            return EMPTY;
        });
    }

    // ---------------------------------------------------------------- notifications of the scopes above

    private JsonObject snsNotifList(Request r, User me) {
        String scope = r.get("scope");
        List<JsonObject> list = snsNotifs.stream()
                .filter(n -> n.user.equals(me.id) && !n.read && (scope == null || scope.isEmpty() || scope.equals(n.scope)))
                .sorted(Comparator.comparing((SnsNotif n) -> n.time).reversed())
                .map(n -> Store.obj("id", n.id, "cate", n.cate, "type", n.type, "target_id", n.targetId,
                        "target_title", n.targetTitle, "target_type", n.targetType, "container_id", n.containerId,
                        "container_title", n.containerTitle, "time", n.time, "count", 1))
                .collect(Collectors.toList());
        return Store.obj("num", list.size(), "notifications", Store.arr(list));
    }

    private Object readSnsNotifs(Request r, User me) {
        Set<String> ids = new LinkedHashSet<>();
        for (String key : new String[]{"notification_ids", "reply_notify_ids"}) {
            if (r.get(key) != null) ids.addAll(Arrays.asList(r.get(key).split("_")));
        }
        if (ids.isEmpty()) throw new Fail(400, 1002, "missing_args: notification_ids");
        snsNotifs.stream().filter(n -> n.user.equals(Router.need(me).id) && ids.contains(n.id)).forEach(n -> n.read = true);
        return EMPTY;
    }

    private void snsNotifications(Routes routes) {
        routes.on("GET", "/v2/notification", (r, me) -> snsNotifList(r, Router.need(me)));
        routes.on("GET", "/v2/notifications", (r, me) -> snsNotifList(r, Router.need(me)));
        routes.on("POST", "/v2/notification/read", this::readSnsNotifs);
        routes.on("POST", "/v2/notifications/read", this::readSnsNotifs);
    }

    // ---------------------------------------------------------------- version check

    private void version(Routes routes) {
        routes.on("GET", "/version/{pkg}", (r, me) -> {
            if (!s.appVersion.get("package").getAsString().equals(r.get("pkg"))) throw new Fail(404, 1001, "app_not_found");
            return Store.obj("versionCode", s.appVersion.get("version_code"));
        });
        routes.on("GET", "/j/app/check_version", (r, me) -> {
            Router.required(r, "app_name");
            int min = s.appVersion.get("version_min").getAsInt();
            boolean old = r.intParam("version", 0) < min;
            return Store.obj("version_min", min, "version_max", s.appVersion.get("version_max"),
                    "r", old ? 1 : 0, "err", old ? "版本过低，请升级到新版本" : null);
        });
    }
}
