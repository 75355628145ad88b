/*
 * Stands in for the service's HTTP API server (local stand-in, stubs/server): starts the
 * replacement API on 127.0.0.1. Tests call LocalServer.start(0) and point the app's base-URL
 * setting (System property talderex.base_url) at baseUrl(); main(port) runs it on its own.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public final class LocalServer {

    private final HttpServer http;
    private final ExecutorService executor;
    private final Store store;

    private LocalServer(HttpServer http, ExecutorService executor, Store store) {
        this.http = http;
        this.executor = executor;
        this.store = store;
    }

    /** Starts a server with fresh seeded state on the given port (0 = any free port). */
    public static LocalServer start(int port) {
        try {
            Store store = new Store();
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            ExecutorService executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stubserver");
                t.setDaemon(true);
                return t;
            });
            http.createContext("/", new Router(store));
            http.setExecutor(executor);
            http.start();
            LocalServer server = new LocalServer(http, executor, store);
            store.base = server.baseUrl();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** The confirm code last sent to the phone (the text message it stands in for), or null. */
    public String confirmCode(String phone) {
        return store.phoneCodes.get(phone);
    }

    /** The MQTT client id that the push API gave a device, or null. */
    public String pushClientId(String deviceId) {
        synchronized (store) { return store.pushClients.get(deviceId); }
    }

    /** The user id that a push device is registered to, or null. */
    public String pushDeviceUser(String deviceId) {
        synchronized (store) { return store.devices.get(deviceId); }
    }

    /** What the app reported, oldest first, of one kind: push_feedback, push_report, stats, ad_stat or feedback. */
    public List<Map<String, String>> records(String kind) {
        synchronized (store) {
            return store.records.stream().filter(r -> kind.equals(r.get("_kind"))).collect(Collectors.toList());
        }
    }

    /**
     * Places the launch ads that the ad API serves, as the service's ad console would
     * ({"sleep_time", "show", "ads"}); each ad's ad_content_url path serves a plain picture.
     */
    public void placeAds(String json) {
        JsonObject ads = JsonParser.parseString(json).getAsJsonObject();
        synchronized (store) {
            for (JsonElement ad : ads.getAsJsonArray("ads")) {
                store.images.put(URI.create(ad.getAsJsonObject().get("ad_content_url").getAsString()).getPath(), Store.PLACEHOLDER);
            }
            store.ads.entrySet().clear();
            ads.entrySet().forEach(e -> store.ads.add(e.getKey(), e.getValue()));
        }
    }

    /** The answer of the captcha issued under the token (the digits its picture shows), or null. */
    public String captchaAnswer(String token) {
        return store.captchas.get(token);
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        LocalServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("[stubserver] listening on " + server.baseUrl());
    }
}
