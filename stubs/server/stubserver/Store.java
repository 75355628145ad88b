/*
 * Stands in for the service's HTTP API server (local stand-in, stubs/server): the in-memory state.
 * Seeded from the class-path resource /stubserver/data.json; every change a call makes is kept
 * here, so later calls return it. Views build the JSON shapes the app's models read.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Loads the seed data from data.json into insertion-ordered maps and lists when constructed, and
 * keeps all later changes in those same collections, so every view reads the current state.
 * Lookups such as user, group and topic either return the entity or throw Fail, which carries the
 * HTTP status and error code that the reply uses. View methods build JSON objects from entities
 * and nest other views inside them, so a topic view includes its author and group views. Picture
 * paths are prefixed with base, which starts empty, so URLs stay relative until base is set.
 * Notifications and other new records take ids from one shared counter that starts after 10000.
 */
final class Store {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** An API error: HTTP status plus the body {"code","msg","request"}. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final int code;
        final JsonObject extra = new JsonObject(); // more members of the body

        Fail(int status, int code, String msg) {
            super(msg);
            this.status = status;
            this.code = code;
        }
    }

    // ---- entities; field names follow data.json ----

    static final class User {
        String id, uid, name, email, phone, password, created, loc_name, desc, avatar, pinyin_quan, pinyin_jian;
        LinkedHashSet<String> following = new LinkedHashSet<>();
        LinkedHashSet<String> blocking = new LinkedHashSet<>();
        LinkedHashMap<String, String> liked = new LinkedHashMap<>();
        List<String> recommended = new ArrayList<>();
        Set<String> muted = new LinkedHashSet<>();
        JsonObject pushSetting;
    }

    static final class Group {
        String id, name, desc, created, join_type, owner, avatar, member_role_name, admin_role_name;
        List<String> admins = new ArrayList<>();
        List<String> members = new ArrayList<>();
        List<String> tags = new ArrayList<>();
        Set<String> banned = new LinkedHashSet<>();
        Map<String, String> requests = new LinkedHashMap<>();
    }

    static final class Topic {
        String id, group, author, title, content, created, updated;
        boolean locked;
        List<Comment> comments = new ArrayList<>();
        List<JsonObject> photos = new ArrayList<>();
    }

    static final class Comment {
        String id, author, text, time, quote;
        LinkedHashSet<String> votes = new LinkedHashSet<>();
    }

    static final class Channel {
        String name, nameCN, datetime;
        List<String> topics = new ArrayList<>();
        List<String> groups = new ArrayList<>();
    }

    static final class Mail {
        int id;
        String sender, receiver, title, content, published, status;
        Set<String> deletedFor = new LinkedHashSet<>();
    }

    static final class Notif {
        String id, user, kind, topic, group, comment, time;
        int start, count = 1;
        boolean read;
    }

    static final class Album {
        String id, author, title, desc, created, updated, privacy, order;
        boolean reply_limit, need_watermark;
        LinkedHashSet<String> liked_by = new LinkedHashSet<>();
    }

    static final class Photo {
        String id, album, desc, created, author;
        LinkedHashSet<String> liked_by = new LinkedHashSet<>();
        List<Comment> comments = new ArrayList<>();
    }

    private static final class Seed {
        List<User> users;
        List<Group> groups;
        List<Topic> topics;
        List<Channel> channels;
        List<Mail> mails;
        List<Notif> notifications;
        List<Album> albums;
        List<Photo> photos;
        JsonObject theme, reasons, ads, app_version;
        JsonArray group_tags;
        List<String> ban_words;
    }

    // ---- state ----

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Group> groups = new LinkedHashMap<>();
    final Map<String, Topic> topics = new LinkedHashMap<>();
    final Map<String, Channel> channels = new LinkedHashMap<>();
    final List<Mail> mails = new ArrayList<>();
    final List<Notif> notifs = new ArrayList<>();
    final Map<String, Album> albums = new LinkedHashMap<>();
    final Map<String, Photo> photos = new LinkedHashMap<>();
    final JsonObject theme, reasons, ads, appVersion;
    final JsonArray groupTags;
    final List<String> banWords;

    final Map<String, String> tokens = new HashMap<>();       // access token -> user id
    final Map<String, String> loginCodes = new HashMap<>();   // login code -> user id
    final Map<String, String> phoneCodes = new HashMap<>();   // phone -> confirm code
    final Map<String, String> captchas = new HashMap<>();     // captcha token -> answer
    final Map<String, String> devices = new HashMap<>();      // push device id -> user id
    final Map<String, String> pushClients = new HashMap<>();  // push device id -> client id
    final Map<String, byte[]> images = new HashMap<>();       // served path -> bytes
    final List<Map<String, String>> records = new ArrayList<>(); // reports, push feedback, stats, ad stats, feedback, pictures served

    private final SecureRandom random = new SecureRandom();
    private int lastId = 10000;
    String base = "";

    Store() {
        Seed seed;
        try (Reader in = new InputStreamReader(Store.class.getResourceAsStream("/stubserver/data.json"), StandardCharsets.UTF_8)) {
            seed = GSON.fromJson(in, Seed.class);
        } catch (Exception e) {
            throw new IllegalStateException("cannot read /stubserver/data.json", e);
        }
        seed.users.forEach(u -> users.put(u.id, u));
        seed.groups.forEach(g -> groups.put(g.id, g));
        seed.topics.forEach(t -> topics.put(t.id, t));
        seed.channels.forEach(c -> channels.put(c.name, c));
        mails.addAll(seed.mails);
        notifs.addAll(seed.notifications);
        seed.albums.forEach(a -> albums.put(a.id, a));
        seed.photos.forEach(p -> photos.put(p.id, p));
        theme = seed.theme;
        reasons = seed.reasons;
        ads = seed.ads;
        appVersion = seed.app_version;
        groupTags = seed.group_tags;
        banWords = seed.ban_words;
    }

    // ---- helpers ----

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    String newId() {
        return String.valueOf(++lastId);
    }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static final java.util.regex.Pattern PICTURE = java.util.regex.Pattern.compile("/pics/(avatar|group|photo)/(\\w+)\\.jpg");
    static final byte[] PLACEHOLDER = placeholderPng();

    /** A small solid grey PNG: the plain picture that each picture URL of the data shows. */
    private static byte[] placeholderPng() {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(160, 120, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, 0xBBBBBB);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(img, "png", out);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** The bytes served at a picture path: an upload as uploaded, the placeholder for a picture the data names, else null. */
    byte[] picture(String path) {
        if (images.containsKey(path)) return images.get(path);
        java.util.regex.Matcher m = PICTURE.matcher(path);
        boolean named = m.matches() ? (m.group(1).equals("avatar") ? users : m.group(1).equals("group") ? groups : photos).containsKey(m.group(2))
                : theme.has("banner") && path.equals(theme.get("banner").getAsString());
        return named ? PLACEHOLDER : null;
    }

    /** A path of this server ("/pics/...") made absolute under the base URL. */
    String abs(String path) {
        return path != null && path.startsWith("/") ? base + path : path;
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
        }
        return o;
    }

    static JsonArray arr(List<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        items.forEach(a::add);
        return a;
    }

    static <T> List<T> page(List<T> list, int start, int count) {
        int from = Math.min(Math.max(start, 0), list.size());
        return list.subList(from, Math.min(list.size(), from + Math.max(count, 0)));
    }

    static boolean contains(String text, String q) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(q.toLowerCase(Locale.ROOT));
    }

    // ---- lookups ----

    User user(String id, User me) {
        if ("~me".equals(id) && me != null) return me;
        User u = users.get(id);
        if (u == null) u = users.values().stream().filter(x -> id.equals(x.uid)).findFirst().orElse(null);
        if (u == null) throw new Fail(404, 4023, "user_not_found");
        return u;
    }

    Group group(String id) {
        Group g = groups.get(id);
        if (g == null) throw new Fail(404, 4001, "group_not_found");
        return g;
    }

    Topic topic(String id) {
        Topic t = topics.get(id);
        if (t == null) throw new Fail(404, 4005, "topic_not_found");
        return t;
    }

    Comment comment(Topic t, String id) {
        for (Comment c : t.comments) if (c.id.equals(id)) return c;
        return null;
    }

    boolean isMember(Group g, User u) {
        return u != null && (g.members.contains(u.id) || g.admins.contains(u.id));
    }

    boolean isAdmin(Group g, User u) {
        return u != null && g.admins.contains(u.id);
    }

    List<Topic> topicsWhere(Predicate<Topic> p, Comparator<Topic> order) {
        return topics.values().stream().filter(p).sorted(order).collect(Collectors.toList());
    }

    static final Comparator<Topic> BY_UPDATED = Comparator.comparing((Topic t) -> t.updated).reversed();
    static final Comparator<Topic> BY_CREATED = Comparator.comparing((Topic t) -> t.created).reversed();

    // ---- views (JSON keys as the app's models read them) ----

    JsonObject userView(User u) {
        String avatar = abs(u.avatar != null ? u.avatar : "/pics/avatar/" + u.id + ".jpg");
        return obj("id", u.id, "uid", u.uid, "name", u.name, "alt", base + "/people/" + u.uid + "/",
                "avatar", avatar, "large_avatar", avatar, "created", u.created, "loc_name", u.loc_name);
    }

    /** model.User / Author shape (albums and photos). */
    JsonObject authorView(User u) {
        JsonObject o = userView(u);
        o.addProperty("type", "user");
        o.addProperty("desc", u.desc);
        o.addProperty("is_suicide", false);
        return o;
    }

    /** lifestream.User: the user plus the viewer's follow and block state. */
    JsonObject lifestreamUserView(User u, User me) {
        JsonObject o = authorView(u);
        o.addProperty("created_at", u.created);
        o.addProperty("city", u.loc_name);
        o.addProperty("is_following", me != null && me.following.contains(u.id));
        o.addProperty("is_blocking", me != null && me.blocking.contains(u.id));
        return o;
    }

    JsonObject contactView(User u) {
        JsonObject o = userView(u);
        o.addProperty("pinyin_quan", u.pinyin_quan != null ? u.pinyin_quan : u.name.toLowerCase(Locale.ROOT).replace(" ", ""));
        o.addProperty("pinyin_jian", u.pinyin_jian != null ? u.pinyin_jian : u.name.substring(0, 1).toLowerCase(Locale.ROOT));
        return o;
    }

    JsonObject groupView(Group g, User me) {
        String role = isAdmin(g, me) ? "1002" : isMember(g, me) ? "1001" : "1000";
        String avatar = abs(g.avatar != null ? g.avatar : "/pics/group/" + g.id + ".jpg");
        long nTopic = topics.values().stream().filter(t -> t.group.equals(g.id)).count();
        return obj("id", g.id, "name", g.name, "owner", userView(users.get(g.owner)),
                "admins", arr(g.admins.stream().map(a -> userView(users.get(a))).collect(Collectors.toList())),
                "member_count", memberIds(g).size(), "created", g.created, "avatar", avatar, "large_avatar", avatar,
                "desc", g.desc, "is_member", isMember(g, me), "join_type", g.join_type, "n_topic", nTopic,
                "member_role", role, "domain", g.id, "alt", base + "/group/" + g.id + "/",
                "member_role_name", g.member_role_name, "admin_role_name", g.admin_role_name);
    }

    List<String> memberIds(Group g) {
        LinkedHashSet<String> ids = new LinkedHashSet<>(g.admins);
        ids.addAll(g.members);
        return new ArrayList<>(ids);
    }

    JsonObject groupsView(List<Group> list, int start, int count, User me) {
        return obj("total", list.size(), "groups",
                arr(page(list, start, count).stream().map(g -> groupView(g, me)).collect(Collectors.toList())));
    }

    JsonObject topicView(Topic t, User me) {
        long unread = me == null ? 0 : notifs.stream()
                .filter(n -> !n.read && n.user.equals(me.id) && t.id.equals(n.topic)).count();
        return obj("id", t.id, "liked", me != null && me.liked.containsKey(t.id),
                "liked_time", me != null ? me.liked.get(t.id) : null, "author", userView(users.get(t.author)),
                "comments_count", t.comments.size(), "updated", t.updated, "created", t.created,
                "content", t.content, "title", t.title, "photos", arr(t.photos), "alt", base + "/group/topic/" + t.id + "/",
                "group", groupView(groups.get(t.group), me), "n_notifications", unread, "locked", t.locked);
    }

    JsonObject topicsView(List<Topic> list, int start, int count, User me) {
        return obj("total", list.size(), "has_more", Math.max(start, 0) + count < list.size(), "topics",
                arr(page(list, start, count).stream().map(t -> topicView(t, me)).collect(Collectors.toList())));
    }

    long likeCount(String topicId) {
        return users.values().stream().filter(u -> u.liked.containsKey(topicId)).count();
    }

    JsonObject commentView(Topic t, Comment c, boolean withQuote) {
        JsonObject o = obj("id", c.id, "author", userView(users.get(c.author)), "text", c.text, "time", c.time,
                "vote_count", String.valueOf(c.votes.size()));
        Comment q = withQuote && c.quote != null ? comment(t, c.quote) : null;
        if (q != null) o.add("quote_comment", commentView(t, q, false));
        return o;
    }

    JsonObject commentsView(Topic t, List<Comment> list, int start, int count) {
        List<JsonObject> popular = start > 0 ? List.of() : t.comments.stream().filter(c -> !c.votes.isEmpty())
                .sorted(Comparator.comparingInt((Comment c) -> c.votes.size()).reversed()).limit(3)
                .map(c -> commentView(t, c, true)).collect(Collectors.toList());
        return obj("total", list.size(), "comments",
                arr(page(list, start, count).stream().map(c -> commentView(t, c, true)).collect(Collectors.toList())),
                "popular_comments", arr(popular));
    }

    JsonObject notifView(Notif n, User me) {
        Topic t = n.topic != null ? topics.get(n.topic) : null;
        Group g = n.group != null ? groups.get(n.group) : null;
        Comment c = t != null && n.comment != null ? comment(t, n.comment) : null;
        return obj("id", n.id, "count", String.valueOf(n.count), "kind", n.kind, "time", n.time, "start", n.start,
                "topic", t != null ? topicView(t, me) : null, "group", g != null ? groupView(g, me) : null,
                "comment", c != null ? commentView(t, c, false) : null);
    }

    JsonObject mailView(Mail m) {
        return obj("id", String.valueOf(m.id), "status", m.status, "sender", userView(users.get(m.sender)),
                "receiver", userView(users.get(m.receiver)), "title", m.title != null ? m.title : "",
                "published", m.published, "content", m.content, "sendStatus", 0, "type", 0,
                "sender_id", m.sender, "receiver_id", m.receiver);
    }

    JsonObject albumView(Album a, User me) {
        List<Photo> ps = albumPhotos(a);
        String cover = ps.isEmpty() ? null : abs("/pics/photo/" + ps.get(0).id + ".jpg");
        return obj("id", a.id, "alt", base + "/photos/album/" + a.id + "/", "title", a.title, "desc", a.desc,
                "privacy", a.privacy, "created", a.created, "updated", a.updated, "size", ps.size(),
                "recs_count", 0, "liked_count", a.liked_by.size(), "liked", me != null && a.liked_by.contains(me.id),
                "icon", cover, "thumb", cover, "cover", cover, "image", cover, "author", authorView(users.get(a.author)),
                "need_watermark", a.need_watermark, "reply_limit", a.reply_limit, "photo_order", a.order != null ? a.order : "asc");
    }

    List<Photo> albumPhotos(Album a) {
        return photos.values().stream().filter(p -> p.album.equals(a.id)).collect(Collectors.toList());
    }

    JsonObject photoView(Photo p, User me) {
        Album a = albums.get(p.album);
        List<Photo> ps = albumPhotos(a);
        int pos = ps.indexOf(p);
        String url = abs("/pics/photo/" + p.id + ".jpg");
        return obj("id", p.id, "alt", base + "/photos/photo/" + p.id + "/", "desc", p.desc, "privacy", a.privacy,
                "created", p.created, "recs_count", 0, "liked_count", p.liked_by.size(), "comments_count", p.comments.size(),
                "icon", url, "thumb", url, "cover", url, "image", url, "large", url, "position", pos,
                "prev_photo", ps.get((pos - 1 + ps.size()) % ps.size()).id, "next_photo", ps.get((pos + 1) % ps.size()).id,
                "liked", me != null && p.liked_by.contains(me.id), "album_id", a.id, "album_title", a.title,
                "author", authorView(users.get(p.author != null ? p.author : a.author)),
                "comments", arr(p.comments.stream().map(this::plainCommentView).collect(Collectors.toList())));
    }

    /** model.Comment shape (photos, notes, discussions, statuses): id, content, author. */
    JsonObject plainCommentView(Comment c) {
        return obj("id", c.id, "content", c.text, "author", authorView(users.get(c.author)), "created", c.time);
    }

    // ---- changes that make notifications ----

    void notify(String userId, String kind, String topicId, String groupId, String commentId, int start) {
        if (topicId != null && users.get(userId).muted.contains(topicId)) return;
        if ("b".equals(kind)) {
            for (Notif n : notifs) {
                if (!n.read && n.user.equals(userId) && "b".equals(n.kind) && topicId.equals(n.topic)) {
                    n.count++;
                    n.time = now();
                    return;
                }
            }
        }
        Notif n = new Notif();
        n.id = newId();
        n.user = userId;
        n.kind = kind;
        n.topic = topicId;
        n.group = groupId;
        n.comment = commentId;
        n.start = start;
        n.time = now();
        notifs.add(n);
    }

    void removeTopic(Topic t) {
        topics.remove(t.id);
        channels.values().forEach(c -> c.topics.remove(t.id));
        users.values().forEach(u -> u.liked.remove(t.id));
        notifs.removeIf(n -> t.id.equals(n.topic));
    }

    /** Issues a session for the user: the token reply of the sign-in path. */
    JsonObject session(User u) {
        String token = randomHex(16);
        tokens.put(token, u.id);
        return obj("access_token", token, "douban_user_id", Long.parseLong(u.id), "expires_in", 604800,
                "refresh_token", randomHex(16));
    }

    void record(String kind, Map<String, String> params) {
        Map<String, String> r = new LinkedHashMap<>(params);
        r.put("_kind", kind);
        r.put("_time", now());
        records.add(r);
    }
}
