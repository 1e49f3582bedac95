// Stand-in for the station API servers (part of the test/run harness, not the app): one local
// server on 127.0.0.1:80 (HTTP) and :443 (HTTPS) that answers for every host in stubs/hosts,
// dispatching on the Host header and the path. All state lives in memory.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StationServer {
    static final String JSON = "application/json; charset=UTF-8";
    private static final Set<String> IMAGE_HOSTS = Set.of("static.music.example", "static.radio-api.example",
            "static.covers.example", "master.static.radio-api.example", "master.static.music.example");
    private static final Object LOCK = new Object();
    private static final Catalogue CATALOGUE = Catalogue.load();
    private static final Accounts ACCOUNTS = new Accounts(CATALOGUE);
    private static boolean started;

    private StationServer() {}

    /** Starts the servers once per JVM; ports already bound by another instance count as started. */
    public static synchronized void start() {
        if (started) return;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer http = null;
        HttpsServer https;
        try {
            http = HttpServer.create(new InetSocketAddress(loopback, 80), 64);
            https = HttpsServer.create(new InetSocketAddress(loopback, 443), 64);
        } catch (BindException e) {
            if (http != null) http.stop(0);
            started = true;
            return;
        } catch (IOException e) {
            throw new IllegalStateException("cannot open ports 80/443", e);
        }
        try {
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext(System.getProperty("stub.keystore", "target/stub/server.jks"))));
        } catch (Exception e) {
            http.stop(0);
            https.stop(0);
            throw new IllegalStateException("cannot load the stand-in TLS key", e);
        }
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        for (HttpServer server : List.of(http, https)) {
            server.createContext("/", StationServer::handle);
            server.setExecutor(pool);
        }
        // Started from a daemon thread so that the servers' dispatcher threads are daemons too
        // and never keep a test JVM alive.
        HttpServer plain = http;
        Thread starter = new Thread(() -> {
            plain.start();
            https.start();
        });
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        started = true;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Station stand-in server: http://127.0.0.1:80 and https://127.0.0.1:443 (Ctrl+C stops it)");
        Thread.currentThread().join();
    }

    /** Test hook: forgets every API session id, so the next call with an old one gets 404. */
    public static void expireApiSessions() {
        synchronized (LOCK) {
            ACCOUNTS.expireApiSessions();
        }
    }

    /** Test hook: the status of a push registration ("1" once registered), or null if unknown. */
    public static String pushStatus(String regId) {
        synchronized (LOCK) {
            return ACCOUNTS.pushStatus(regId);
        }
    }

    private static SSLContext sslContext(String keystore) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance(new File(keystore), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ---- HTTP plumbing ------------------------------------------------------------------------

    static final class Resp {
        final int code;
        final String type;
        final byte[] body;

        Resp(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        static Resp json(Object o) {
            return new Resp(200, JSON, Catalogue.utf8(o.toString()));
        }

        static Resp html(String title, String body) {
            String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head>"
                    + "<body><h1>" + esc(title) + "</h1>" + body + "</body></html>\n";
            return new Resp(200, "text/html; charset=UTF-8", Catalogue.utf8(page));
        }

        static Resp notFound() {
            return new Resp(404, "text/plain; charset=UTF-8", Catalogue.utf8("Not found\n"));
        }
    }

    private static final class Req {
        String method, host, path, query;
        boolean get;
        final Map<String, String> params = new LinkedHashMap<>();
        HttpExchange ex;
        byte[] body;

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            Resp resp;
            try {
                Req r = request(ex);
                synchronized (LOCK) {
                    resp = route(r, ex instanceof HttpsExchange);
                }
            } catch (Exception e) {
                e.printStackTrace();
                resp = new Resp(500, "text/plain; charset=UTF-8", Catalogue.utf8("Stand-in server error: " + e + "\n"));
            }
            ex.getResponseHeaders().set("Content-Type", resp.type);
            boolean head = "HEAD".equals(ex.getRequestMethod());
            ex.sendResponseHeaders(resp.code, head || resp.body.length == 0 ? -1 : resp.body.length);
            if (!head) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(resp.body);
                }
            }
        }
    }

    private static Req request(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.ex = ex;
        r.method = ex.getRequestMethod();
        r.get = r.method.equals("GET") || r.method.equals("HEAD");
        String host = ex.getRequestHeaders().getFirst("Host");
        r.host = host == null ? "" : host.toLowerCase(Locale.ROOT).replaceFirst(":\\d+$", "");
        URI uri = ex.getRequestURI();
        String raw = utf8(uri.getRawPath() == null ? "/" : uri.getRawPath());
        int amp = raw.indexOf('&'); // e.g. /service/_getConfig&format=json&login=...
        if (amp >= 0) {
            parse(raw.substring(amp + 1), r.params);
            raw = raw.substring(0, amp);
        }
        r.query = uri.getRawQuery() == null ? null : utf8(uri.getRawQuery());
        parse(r.query, r.params);
        r.path = decode(raw.replace("+", "%2B"));
        r.body = ex.getRequestBody().readAllBytes();
        String type = r.header("Content-Type");
        if (type != null && type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
            parse(new String(r.body, StandardCharsets.UTF_8), r.params);
        }
        return r;
    }

    /** The request line arrives as ISO-8859-1: unescaped UTF-8 bytes in it are read again as UTF-8. */
    private static String utf8(String raw) {
        return raw.chars().anyMatch(c -> c > 0x7f) && raw.chars().allMatch(c -> c <= 0xff)
                ? new String(raw.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) : raw;
    }

    private static void parse(String query, Map<String, String> into) {
        if (query == null) return;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- dispatch -------------------------------------------------------------------------------

    private static Resp route(Req r, boolean tls) throws JSONException {
        String path = r.path, api = path.startsWith("/api/") ? path.substring(5) : null;
        Map<String, String> p = r.params;
        if (r.host.startsWith("ssl.")) {
            return tls && path.startsWith("/service/") ? ACCOUNTS.service(path.substring(9), p, r.header("Cookie")) : Resp.notFound();
        }
        // Uploads carry the account's session cookie, so they are taken over TLS only.
        if (r.host.startsWith("master.") && r.method.equals("POST")) {
            return tls && (path.equals("/avatar") || path.equals("/cover"))
                    ? Resp.json(ACCOUNTS.upload(path.equals("/avatar"), r.header("Cookie"), r.header("Content-Type"), r.body))
                    : Resp.notFound();
        }
        if (tls) return Resp.notFound();
        switch (r.host) {
            case "music.example":
                if (!r.get) break;
                if (path.equals("/api3/getInfo")) return Resp.json(CATALOGUE.info(p.get("id"), Catalogue.intParam(p, "type", -1)));
                JSONArray list = api == null ? null : CATALOGUE.list(api, p);
                return list != null ? Resp.json(list) : search(r, api, true, true);
            case "webradio.example":
                if (r.method.equals("POST") && path.equals("/adman")) return Resp.json(new JSONObject().put("AdMan", CATALOGUE.adMan));
                if (!r.get) break;
                if (api != null) return search(r, api, true, true);
                return page(path);
            case "api.radio.example":
                return search(r, api, true, false);
            case "radio.example":
            case "radio-api.example":
                return search(r, api, false, true);
            case "static.webradio.example":
                return onStation(r, api);
            case "www.streams.example":
            case "www.stream.example":
                if (!r.get || !path.equals("/stream.pls")) break;
                return new Resp(200, "text/plain; charset=UTF-8", Catalogue.utf8(CATALOGUE.pls(p.get("radio"))));
            case "stream.webradio.example":
                if (!r.get || !path.startsWith("/stream/") || !CATALOGUE.streams.containsKey(path.substring(8))) break;
                return new Resp(200, "audio/mpeg", Media.mp3(32 * 1024));
            case "files.music.example":
            case "aac.music.example":
                String link = path.substring(1) + (r.query == null ? "" : "?" + r.query);
                if (!r.get || !ACCOUNTS.isSongLink(link)) break;
                return new Resp(200, "audio/mpeg", Media.mp3(32 * 1024));
            case "push.music.example":
                if (!r.method.equals("POST") || !path.startsWith("/gcm/")) break;
                parse(new String(r.body, StandardCharsets.UTF_8), p); // a form, whatever the Content-Type says
                return ACCOUNTS.push(path.substring(5), r.header("Authorization"), p);
            default:
                if (IMAGE_HOSTS.contains(r.host)) return images(r, api);
        }
        return Resp.notFound();
    }

    private static Resp search(Req r, String api, boolean stations, boolean artists) throws JSONException {
        if (!r.get || api == null) return Resp.notFound();
        if (stations && api.equals("_cache_autocomplete")) return Resp.json(CATALOGUE.autocomplete(r.params.get("query"), false));
        if (artists && api.equals("_cache_autocompleteArtists")) return Resp.json(CATALOGUE.autocomplete(r.params.get("query"), true));
        return Resp.notFound();
    }

    private static Resp onStation(Req r, String api) throws JSONException {
        if (!r.get || !"_cache_onStation".equals(api)) return Resp.notFound();
        return Resp.json(CATALOGUE.onStation(r.params.get("id")));
    }

    private static Resp images(Req r, String api) throws JSONException {
        String path = r.path;
        if (r.host.equals("static.music.example") && api != null) return onStation(r, api);
        if (!r.get) return Resp.notFound();
        String name = path.substring(path.lastIndexOf('/') + 1);
        byte[] upload = ACCOUNTS.upload(name);
        if (upload != null) return new Resp(200, Media.imageType(upload), upload);
        boolean image = name.toLowerCase(Locale.ROOT).matches(".+\\.(png|jpe?g|gif)")
                || path.startsWith("/avatars/") || path.startsWith("/covers/");
        return image && !name.isEmpty() ? new Resp(200, "image/png", Media.png(r.host + path)) : Resp.notFound();
    }

    /** http://webradio.example/more/<code> and the station pages the app shares links to. */
    private static Resp page(String path) {
        if (path.startsWith("/more/") && path.length() > 6) {
            StringBuilder items = new StringBuilder("<ul>");
            for (Catalogue.Stream s : CATALOGUE.streams.values()) {
                items.append("<li>").append(esc(s.name)).append(" – ").append(esc(s.desc)).append("</li>");
            }
            return Resp.html(path.substring(6), items.append("</ul>").toString());
        }
        String[] parts = path.split("/");
        String title = parts.length == 0 ? "Radio internetowe" : parts[parts.length - 1];
        return Resp.html(title, "<p>Stacja: " + esc(path) + "</p>");
    }
}
