/*
 * Stands in for the service's HTTP API server (local stand-in, stubs/server): the routes of the
 * API scopes that no screen calls (lifestream statuses and users), with their state in memory.
 * Router registers them next to its own; replies are the JSON shapes of the scopes' models.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import stubserver.Store.Fail;
import stubserver.Store.User;

final class ScopeRouter {

    interface Routes {
        void on(String method, String pattern, Router.Handler h);
    }

    static final class Status {
        String id, author, text, created, recTitle, recUrl, reshareOf;
        List<String> images = new ArrayList<>();
        LinkedHashSet<String> likers = new LinkedHashSet<>();
        List<Note> comments = new ArrayList<>();
    }

    /** A comment (lifestream, photo, note, discussion): model.Comment's id, content, author. */
    static final class Note {
        String id, author, content, created;
    }

    private final Store s;
    private final Map<String, Status> statuses = new LinkedHashMap<>();
    private final Map<String, List<String>> uploads = new LinkedHashMap<>(); // upload session -> image paths

    ScopeRouter(Store store, Routes routes) {
        this.s = store;
        lifestream(routes);
    }

    private static final JsonObject EMPTY = new JsonObject();

    private static int start(Request r) {
        return r.intParam("start", 0);
    }

    private static int count(Request r) {
        return r.intParam("count", 20);
    }

    /** A model.Comment shape. */
    private JsonObject commentView(Note c) {
        return Store.obj("id", c.id, "content", c.content, "author", s.authorView(s.users.get(c.author)),
                "created_at", c.created, "created", c.created);
    }

    private Note newComment(User author, String content) {
        Note c = new Note();
        c.id = s.newId();
        c.author = author.id;
        c.content = content;
        c.created = Store.now();
        return c;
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

    private String keepImage(byte[] image) {
        String path = "/pics/status/" + s.newId() + ".jpg";
        s.images.put(path, image);
        return path;
    }

    private void lifestream(Routes routes) {
        routes.on("POST", "/v2/lifestream/statuses", (r, me) -> {
            User u = Router.need(me);
            byte[] image = r.files.get("image");
            if (image == null && (r.get("text") == null || r.get("text").isEmpty())) {
                throw new Fail(400, 1002, "missing_args: text");
            }
            Status st = post(u, r.get("text"), image != null ? List.of(keepImage(image)) : List.of());
            st.recTitle = r.get("rec_title");
            st.recUrl = r.get("rec_url");
            return statusView(st, u);
        });
        routes.on("POST", "/v2/lifestream/in/image", (r, me) -> {
            Router.need(me);
            byte[] image = r.files.get("image");
            if (image == null) throw new Fail(400, 1002, "missing_args: image");
            String session = r.get("session_id") != null ? r.get("session_id") : s.randomHex(8);
            String path = keepImage(image);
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
    }
}
