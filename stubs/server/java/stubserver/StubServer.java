// Stand-in for every server the app talks to: its own API hosts, the payment service, the card vault, the membership service and Stripe's API.
package stubserver;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * One HTTPS server on 127.0.0.1:443 that routes on the path only. The host
 * names reach it through stubs/hosts; its certificate is made by keytool at build time (target/stub-tls). State is
 * in memory ({@link Store}, seeded from stubs/server/seed.json); the routes are in {@link Api} and {@link Payments}.
 */
public final class StubServer {

    static final String STARTED = "stubserver.started";
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    private static byte[] placeholder;

    private StubServer() {
    }

    /**
     * Starts the server once per JVM. Robolectric may load this class in several class loaders, so the guard is a
     * system property plus the bind itself: a port already bound means a server is running.
     */
    public static synchronized void ensureStarted() {
        if (System.getProperty(STARTED) != null) {
            return;
        }
        try {
            start();
            System.setProperty(STARTED, "127.0.0.1:" + port());
        } catch (BindException e) {
            System.setProperty(STARTED, "elsewhere");
        } catch (Exception e) {
            throw new IllegalStateException("stub server did not start", e);
        }
    }

    /** For hand runs (from the project folder): serves until killed. */
    public static void main(String[] args) throws Exception {
        ensureStarted();
        System.out.println("stub server: " + System.getProperty(STARTED));
        Thread.currentThread().join();
    }

    private static int port() {
        return Integer.getInteger("stubserver.port", 443);
    }

    private static void start() throws Exception {
        Store store = new Store(Paths.get(System.getProperty("stubserver.seed", "stubs/server/seed.json")));
        List<Route> routes = Api.routes(store);
        routes.addAll(Payments.routes(store));
        char[] pass = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubserver.keystore", "target/stub-tls/server.p12"))) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, pass);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port()), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> handle(store, routes, exchange));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        Thread starter = new Thread(server::start); // its dispatcher thread inherits the daemon flag
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    private static void handle(Store store, List<Route> routes, HttpExchange ex) throws IOException {
        Res res = Res.error(404, "Not found");
        try {
            Req req = new Req(ex);
            if (store.faults.containsKey(req.path)) throw new Halt(Res.json(store.faults.get(req.path), new JsonObject()));
            for (Route route : routes) {
                Matcher m = route.pattern.matcher(req.path);
                if (m.matches() && !route.method.equals(req.method)) {
                    res = Res.error(405, "Method not allowed");
                } else if (m.matches()) {
                    req.groups = new String[m.groupCount()];
                    for (int i = 0; i < req.groups.length; i++) req.groups[i] = m.group(i + 1);
                    synchronized (store) {
                        res = route.handler.handle(req);
                    }
                    break;
                }
            }
        } catch (Halt h) {
            res = h.res;
        } catch (Exception e) {
            e.printStackTrace();
            res = Res.error(500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", res.type);
        ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(res.body);
        }
    }

    /** A JSON object from key/value pairs; values go through Gson (null becomes JSON null). */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    /** The image served for every image URL in the seed: a small solid-colour PNG. */
    static synchronized byte[] placeholder() throws IOException {
        if (placeholder == null) {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            int[] blue = new int[64 * 64];
            Arrays.fill(blue, 0x03A9F4);
            img.setRGB(0, 0, 64, 64, blue, 0, 64);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            placeholder = out.toByteArray();
        }
        return placeholder;
    }

    interface Handler {
        Res handle(Req req) throws Exception;
    }

    /** A route: "METHOD /path-regex" and its handler. */
    static final class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String spec, Handler handler) {
            this.method = spec.split(" ")[0];
            this.pattern = Pattern.compile(spec.split(" ")[1]);
            this.handler = handler;
        }
    }

    /** One request: method, path, query, body, Authorization, and the path's regex groups. */
    static final class Req {
        final String method, path, rawBody, authorization;
        final Map<String, String> query;
        String[] groups;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            query = form(ex.getRequestURI().getRawQuery());
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            try (InputStream in = ex.getRequestBody()) {
                for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
            }
            rawBody = new String(buf.toByteArray(), StandardCharsets.UTF_8);
            authorization = ex.getRequestHeaders().getFirst("Authorization");
        }

        /** The JSON body; an empty or non-object body is an empty object. */
        JsonObject json() {
            try {
                return new JsonParser().parse(rawBody).getAsJsonObject();
            } catch (RuntimeException e) {
                return new JsonObject();
            }
        }

        /** The object under key in the JSON body, or an empty one. */
        JsonObject json(String key) {
            JsonElement e = json().get(key);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        /** A query string or form body. */
        static Map<String, String> form(String raw) throws UnsupportedEncodingException {
            Map<String, String> m = new HashMap<>();
            for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                m.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length < 2 ? "" : URLDecoder.decode(kv[1], "UTF-8"));
            }
            return m;
        }
    }

    /** One answer: status, content type and body. */
    static final class Res {
        final int status;
        final String type;
        final byte[] body;

        Res(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Res json(int status, Object body) {
            return new Res(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
        }

        static Res ok() {
            return json(200, new JsonObject());
        }

        /** {"errors":[{"message":...}]} */
        static Res error(int status, String message) {
            return json(status, obj("errors", Collections.singletonList(obj("message", message))));
        }

        /** 422 {"errors":{"field":["message"]}} */
        static Res field(String field, String message) {
            return json(422, obj("errors", obj(field, Collections.singletonList(message))));
        }
    }

    /** Ends a handler early with the given answer. */
    @SuppressWarnings("serial")
    static final class Halt extends RuntimeException {
        final Res res;

        Halt(Res res) {
            super(null, null, false, false);
            this.res = res;
        }

        Halt(int status, String message) {
            this(Res.error(status, message));
        }
    }
}
