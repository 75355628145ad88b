/*
 * Stands in for the service's HTTP API server (local stand-in, stubs/server): starts the
 * replacement API on 127.0.0.1. Tests call LocalServer.start(0) and point the app's base-URL
 * setting (System property talderex.base_url) at baseUrl(); main(port) runs it on its own.
 */
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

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

    /** The calls of one kind that the server recorded (reports, feedback, stats), oldest first. */
    public java.util.List<java.util.Map<String, String>> records(String kind) {
        synchronized (store) {
            return store.records.stream().filter(r -> kind.equals(r.get("_kind"))).collect(java.util.stream.Collectors.toList());
        }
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
