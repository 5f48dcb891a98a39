/*
 * Stands in for the app's backend servers, which are not part of the project: the API gateway
 * (EventsConnectionManager.fwsUrl) with its sign-in server (OIDC discovery, authorization and token
 * endpoints under /authentication/v1), the portal (toplinkUrl) and the content host
 * (ToplinkConnectionManager.ciUrl). It keeps its data in memory, loaded from seed.json beside it,
 * changes it on writes and computes every answer from what it holds.
 *
 * The app reaches it through the JVM proxy settings: it listens on 127.0.0.1 as an HTTPS proxy,
 * answers CONNECT and serves TLS on the tunnel with a certificate for the app's host names, made
 * with keytool (see Tls). Settings (system properties):
 *   standin.port       proxy port (default: a free one); start() sets https.proxyHost/https.proxyPort
 *   standin.seed       seed file (default stubs/server/seed.json)
 *   standin.keystore   PKCS12 key store with the server certificate (default target/standin/server.p12)
 *   standin.storepass  its password (default changeit)
 *   standin.hosts      extra host names for the certificate when start() has to make it
 * Client credentials and the x-api-key are checked against the settings the native "keys"
 * stand-in answers (getNativeProdClientId, getNativeProdClientSecret, getNativePRODXApiKey) when
 * those are set.
 */
package com.galnotro.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class StandInServer {

    private static StandInServer running;

    public final int port;
    final Store store;
    private final Api api;
    private final ServerSocket proxy;
    private final HttpServer http;
    private final SSLContext tls;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stand-in");
        // A dropped connection is the client's business: it is logged, and never reaches the app's
        // default handler (the analytics SDK's, which ends the process).
        t.setUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
        t.setDaemon(true);
        return t;
    });

    private StandInServer(int port, File seed, File keyStore, char[] storePass) throws Exception {
        store = new Store(seed);
        api = new Api(store);
        tls = sslContext(keyStore, storePass);
        // Sets up the JDK's TLS tables now, before Robolectric puts Conscrypt first among the security
        // providers: the JDK's server side cannot build them from Conscrypt's EC parameters.
        tls.createSSLEngine();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 64);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
        proxy = new ServerSocket(port, 64, InetAddress.getLoopbackAddress());
        this.port = proxy.getLocalPort();
        Thread acceptor = new Thread(this::accept, "stand-in proxy");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts the stand-in once per JVM and points the JVM's HTTPS proxy settings at it. */
    public static synchronized StandInServer start() throws Exception {
        if (running == null) {
            File keyStore = new File(System.getProperty("standin.keystore", "target/standin/server.p12"));
            char[] pass = System.getProperty("standin.storepass", "changeit").toCharArray();
            if (!keyStore.exists()) Tls.makeKeyStores(keyStore, pass);
            File trustStore = new File(keyStore.getAbsoluteFile().getParentFile(), "truststore.p12");
            if (System.getProperty("javax.net.ssl.trustStore") == null && trustStore.exists()) {
                System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
                System.setProperty("javax.net.ssl.trustStorePassword", new String(pass));
            }
            running = new StandInServer(Integer.getInteger("standin.port", 0),
                    new File(System.getProperty("standin.seed", "stubs/server/seed.json")), keyStore, pass);
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(running.port));
        }
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            try {
                running.proxy.close();
            } catch (IOException ignored) {
            }
            running.pool.shutdownNow();
            running = null;
        }
    }

    /** The last message the server "mailed" to the user (passcode, sign-in link, password reset), as JSON; null if none. */
    public static synchronized String lastMessageTo(String userId) {
        if (running == null) return null;
        synchronized (running.store) {
            List<com.google.gson.JsonObject> mails = running.store.where("outbox", m -> userId.equals(Store.str(m, "userId")));
            return mails.isEmpty() ? null : mails.get(mails.size() - 1).toString();
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start();
        System.out.println("stand-in server: proxy 127.0.0.1:" + server.port);
        Thread.currentThread().join();
    }

    private static SSLContext sslContext(File keyStore, char[] pass) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    // ---------------------------------------------------------------- proxy

    private void accept() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                pool.execute(() -> tunnel(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * Answers CONNECT, ends TLS on the tunnel and passes its requests to the HTTP server; anything
     * else gets 405. Request lines are passed with the characters a URI may not hold (OkHttp sends
     * "|" as is) percent-encoded.
     */
    private void tunnel(Socket client) {
        try {
            String head = readHead(client.getInputStream());
            OutputStream out = client.getOutputStream();
            if (!head.startsWith("CONNECT ")) {
                // A general HTTP proxy would also forward plain requests sent with an absolute
                // URI. Here only CONNECT is served, so any plain-HTTP call through this proxy gets
                // 405 and the connection is closed.
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.ISO_8859_1));
                client.close();
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            String target = head.split(" ")[1];
            // A forwarding HTTPS proxy would open a TCP connection to the CONNECT target and relay
            // the encrypted bytes unchanged. This tunnel instead ends TLS itself and then sends
            // the decrypted requests to its own HttpServer, so every host name is served here. The
            // target's port is dropped, and only its host name is passed to the SSL socket.
            SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(client, target.replaceFirst(":\\d+$", ""), 443, true);
            ssl.setUseClientMode(false);
            ssl.startHandshake();
            Socket server = new Socket(InetAddress.getLoopbackAddress(), http.getAddress().getPort());
            pool.execute(() -> pipe(server, ssl));
            forwardRequests(ssl, server);
        } catch (IOException e) {
            closeQuietly(client);
        }
    }

    private static void forwardRequests(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            while (true) {
                String head = readHead(in);
                if (head.isEmpty()) break;
                int eol = head.indexOf("\r\n");
                String[] line = head.substring(0, eol).split(" ", 3);
                if (line.length == 3) line[1] = line[1].replace("|", "%7C").replace("{", "%7B").replace("}", "%7D").replace("^", "%5E").replace("`", "%60");
                out.write((String.join(" ", line) + head.substring(eol)).getBytes(StandardCharsets.ISO_8859_1));
                String lower = head.toLowerCase();
                int cl = lower.indexOf("\r\ncontent-length:");
                if (lower.contains("\r\ntransfer-encoding: chunked")) {
                    while (true) {
                        String size = readLine(in);
                        out.write((size + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                        int n = Integer.parseInt(size.split(";")[0].trim(), 16);
                        if (n == 0) {
                            String trailer;
                            do {
                                trailer = readLine(in);
                                out.write((trailer + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                            } while (!trailer.isEmpty());
                            break;
                        }
                        out.write(in.readNBytes(n + 2));
                    }
                } else if (cl >= 0) {
                    int end = lower.indexOf("\r\n", cl + 2);
                    out.write(in.readNBytes(Integer.parseInt(head.substring(cl + 17, end).trim())));
                }
                out.flush();
            }
        } catch (IOException | RuntimeException ignored) {
        } finally {
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') if (b != '\r') line.write(b);
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int state = 0;
        int b;
        while (state < 4 && (b = in.read()) != -1) {
            head.write(b);
            state = (b == '\r' && (state == 0 || state == 2)) || (b == '\n' && (state == 1 || state == 3)) ? state + 1 : 0;
        }
        return head.toString(StandardCharsets.ISO_8859_1);
    }

    private static void pipe(Socket from, Socket to) {
        byte[] buffer = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        Req req = new Req();
        req.method = exchange.getRequestMethod();
        String host = exchange.getRequestHeaders().getFirst("Host");
        req.host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
        req.path = exchange.getRequestURI().getRawPath();
        req.query = parseQuery(exchange.getRequestURI().getRawQuery());
        req.rawQuery = exchange.getRequestURI().getRawQuery();
        req.headers = exchange.getRequestHeaders();
        req.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        req.body = exchange.getRequestBody().readAllBytes();
        req.base = "https://" + (host == null ? "" : host);
        Res res;
        try {
            res = api.dispatch(req);
        } catch (Exception e) {
            e.printStackTrace();
            res = Res.error(500, String.valueOf(e));
        }
        res.headers.forEach((k, v) -> exchange.getResponseHeaders().add(k, v));
        exchange.getResponseHeaders().set("Content-Type", res.contentType);
        byte[] body = res.bytes != null ? res.bytes : res.body == null ? new byte[0] : res.body.getBytes(StandardCharsets.UTF_8);
        if (res.code == 204 || res.code == 302 || body.length == 0 || req.method.equals("HEAD")) {
            exchange.sendResponseHeaders(res.code, -1);
        } else {
            exchange.sendResponseHeaders(res.code, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return query;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            query.merge(key, value, (a, b) -> a + "," + b);
        }
        return query;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            return s;
        }
    }

    /** One request, as the router and handlers see it. */
    static final class Req {
        String method;
        String host;
        String path;
        String rawQuery;
        String base;
        String contentType;
        Map<String, String> query;
        Map<String, String> vars = new HashMap<>();
        com.sun.net.httpserver.Headers headers;
        byte[] body;
        JsonObject user;

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        JsonObject json() {
            try {
                JsonElement e = JsonParser.parseString(text());
                return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } catch (Exception e) {
                return new JsonObject();
            }
        }

        /** The body as form fields (application/x-www-form-urlencoded) or, failing that, JSON members. */
        Map<String, String> form() {
            if (contentType != null && contentType.contains("x-www-form-urlencoded")) return parseQuery(text());
            Map<String, String> map = new LinkedHashMap<>();
            json().entrySet().forEach(e -> map.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString()));
            return map;
        }

        String q(String key) {
            return query.get(key);
        }

        int qi(String key, int fallback) {
            try {
                return Integer.parseInt(query.get(key).trim());
            } catch (Exception e) {
                return fallback;
            }
        }

        String v(String key) {
            return vars.get(key);
        }

        String userId() {
            return user == null ? null : Store.str(user, "id");
        }
    }

    /** One answer. */
    static final class Res {
        int code = 200;
        String body;
        byte[] bytes;
        String contentType = "application/json; charset=utf-8";
        Map<String, String> headers = new LinkedHashMap<>();

        static final Gson GSON = new GsonBuilder().create();

        static Res json(JsonElement element) {
            Res res = new Res();
            res.body = GSON.toJson(element == null ? JsonNull.INSTANCE : element);
            return res;
        }

        static Res json(int code, JsonElement element) {
            Res res = json(element);
            res.code = code;
            return res;
        }

        static Res text(String text) {
            Res res = new Res();
            res.body = text;
            return res;
        }

        static Res empty(int code) {
            Res res = new Res();
            res.code = code;
            return res;
        }

        static Res error(int code, String message) {
            JsonObject o = new JsonObject();
            o.addProperty("code", code);
            o.addProperty("message", message);
            o.addProperty("error", message);
            return json(code, o);
        }

        static Res redirect(String location) {
            Res res = empty(302);
            res.headers.put("Location", location);
            return res;
        }
    }

    /** JWT pieces: header and payload Base64url-encoded, empty signature (alg none). */
    static String jwt(JsonObject claims) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // The tokens are unsigned (alg none), so their third part is empty. An OpenID Connect
        // provider normally signs its tokens with keys that a client can fetch.
        return b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".";
    }

    static JsonObject jwtClaims(String token) {
        try {
            String[] parts = token.split("\\.");
            if (parts.length < 2) return null;
            return JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
    }

    static JsonArray array(Iterable<? extends JsonElement> items) {
        JsonArray array = new JsonArray();
        items.forEach(array::add);
        return array;
    }

    static JsonPrimitive p(String s) {
        return new JsonPrimitive(s);
    }

    static List<String> split(String s) {
        List<String> out = new ArrayList<>();
        if (s == null) return out;
        for (String part : s.split(",|\\|\\|")) if (!part.trim().isEmpty()) out.add(part.trim());
        return out;
    }
}
