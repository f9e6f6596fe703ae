package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the publisher's server, which cannot be had here: a plain HTTP server on this
 * machine (loopback only) that serves the data files under stubs/standin/data. A GET of
 * "/a/b" answers the file data/a/b, or data/a/b.json / .xml; "${base}" in a served file is
 * replaced by this server's own address, so that the files can link to each other. Routes that
 * do more than serve a file are added to {@link #ROUTES}.
 *
 * Run: java stubs/standin/StandInServer.java [port]   (the port of the app's baseUrl resource)
 */
public class StandInServer {
    /** Routes by path prefix; the longest matching prefix wins over the data files. */
    static final Map<String, HttpHandler> ROUTES = new TreeMap<>();

    /** The alerts server's locations (JSON) and their subscribed alert codes (a JSON array), by uuid. */
    private static final Map<String, String> ALERT_LOCATIONS = new java.util.concurrent.ConcurrentHashMap<>();
    private static final Map<String, String> ALERT_SUBSCRIPTIONS = new java.util.concurrent.ConcurrentHashMap<>();

    private static HttpServer server;
    private static Path dataDir = Paths.get(System.getProperty("standin.data", "stubs/standin/data"));

    static {
        // The publisher's whiz login (AUTHENTICATION_URL): a POST of the form fields username and
        // password, checked against data/login/users.txt (lines user:password:name:product,...).
        ROUTES.put("/login", exchange -> {
            Map<String, String> form = new TreeMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
            }
            String[] f = user(u -> u[0].equals(form.get("username")) && u[1].equals(form.get("password")));
            if (f != null) {
                send(exchange, 200, "application/json", "{\"result\":1,\"user\":\"" + f[2] + "\",\"products\":[" + products(f[3], "") + "]}");
                return;
            }
            send(exchange, 401, "application/json", "{\"result\":0,\"message\":\"Incorrect username/password. Please try again.\"}");
        });
        // The alerts server of saved weather locations: POST alerts/<uuid> registers a location
        // (its JSON) or updates it, POST alerts/<uuid>/subscriptions sets its subscribed alert
        // codes (a JSON array), DELETE alerts/<uuid> removes it; GET alerts/<uuid> answers what is
        // kept. Unknown locations answer 404.
        ROUTES.put("/alerts/", exchange -> {
            String[] path = exchange.getRequestURI().getPath().substring("/alerts/".length()).split("/");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String method = exchange.getRequestMethod();
            boolean known = ALERT_LOCATIONS.containsKey(path[0]);
            if (path.length == 1 && method.equals("POST")) {
                ALERT_LOCATIONS.put(path[0], body);
                ALERT_SUBSCRIPTIONS.putIfAbsent(path[0], "[]");
            } else if (known && path.length == 2 && path[1].equals("subscriptions") && method.equals("POST")) {
                ALERT_SUBSCRIPTIONS.put(path[0], body);
            } else if (known && path.length == 1 && method.equals("DELETE")) {
                ALERT_LOCATIONS.remove(path[0]);
                ALERT_SUBSCRIPTIONS.remove(path[0]);
            } else if (!known || !method.equals("GET")) {
                send(exchange, 404, "application/json", "{}");
                return;
            }
            send(exchange, 200, "application/json", !ALERT_LOCATIONS.containsKey(path[0]) ? "{}"
                    : "{\"location\":" + ALERT_LOCATIONS.get(path[0]) + ",\"subscriptions\":" + ALERT_SUBSCRIPTIONS.get(path[0]) + "}");
        });
    }

    static {
        // The publisher's authorization (AUTHORIZATION_URL) after a piano login: a POST of JSON
        // {"refresh_token": ...}. The piano login page (data/pages/piano-login.html) hands out
        // "piano-refresh-<user>" for a user of data/login/users.txt; his products, with an expiry
        // a year ahead, are the answer.
        ROUTES.put("/authorize", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String[] f = user(u -> body.contains("\"piano-refresh-" + u[0] + "\""));
            if (f != null) {
                long expiry = System.currentTimeMillis() + 365L * 24 * 3600 * 1000;
                send(exchange, 200, "application/json", "{\"result\":1,\"access_token\":\"piano-access-" + f[0]
                        + "\",\"refresh_token\":\"piano-refresh-" + f[0] + "\",\"response\":[" + products(f[3], ",\"expire_date\":" + expiry) + "]}");
                return;
            }
            send(exchange, 401, "application/json", "{\"result\":0}");
        });
    }

    /** The line of data/login/users.txt (user, password, name, products) that matches, or null. */
    private static String[] user(java.util.function.Predicate<String[]> match) throws IOException {
        for (String line : Files.readAllLines(dataDir.resolve("login/users.txt"))) {
            String[] f = line.split(":", 4);
            if (f.length == 4 && match.test(f)) {
                return f;
            }
        }
        return null;
    }

    /** A user's products (comma-separated codes) as JSON objects, each with the given extra fields. */
    private static String products(String codes, String fields) {
        java.util.StringJoiner list = new java.util.StringJoiner(",");
        for (String code : codes.split(",")) {
            if (!code.isEmpty()) {
                list.add("{\"product_code\":\"" + code + "\"" + fields + "}");
            }
        }
        return list.toString();
    }

    /** The video chat's messages ("user: message"), as the chat page lists them. */
    private static final java.util.List<String> CHAT = new java.util.concurrent.CopyOnWriteArrayList<>();

    static {
        // The video chat's server (a section's video_chat_info): a POST to chat/send/... with the
        // app's Bearer token (the SHA-1 hex of its video API secret) adds the {"user", "message"}
        // it carries, else 401; a GET of chat/page answers the page listing the messages, which
        // reloads itself every 3 seconds, as the live chat page shows new messages by itself.
        ROUTES.put("/chat/", exchange -> {
            if ("POST".equals(exchange.getRequestMethod())) {
                String token;
                try {
                    byte[] sha1 = java.security.MessageDigest.getInstance("SHA-1")
                            .digest("VIDEO_API_SECRET_PLACEHOLDER".getBytes(StandardCharsets.UTF_8));
                    token = "Bearer " + String.format("%040x", new java.math.BigInteger(1, sha1));
                } catch (java.security.NoSuchAlgorithmException e) {
                    throw new IOException(e);
                }
                if (!token.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    send(exchange, 401, "application/json", "{\"status\":\"unauthorized\"}");
                    return;
                }
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                java.util.regex.Matcher user = java.util.regex.Pattern.compile("\"user\":\"([^\"]*)\"").matcher(body);
                java.util.regex.Matcher message = java.util.regex.Pattern.compile("\"message\":\"([^\"]*)\"").matcher(body);
                CHAT.add((user.find() ? user.group(1) : "") + ": " + (message.find() ? message.group(1) : ""));
                send(exchange, 200, "application/json", "{\"status\":\"ok\"}");
            } else if (exchange.getRequestURI().getPath().equals("/chat/page")) {
                StringBuilder page = new StringBuilder("<html><head><meta http-equiv=\"refresh\" content=\"3\"></head><body><h1>Live chat</h1>");
                for (String line : CHAT) {
                    page.append("<p>").append(line.replace("&", "&amp;").replace("<", "&lt;")).append("</p>");
                }
                send(exchange, 200, "text/html", page.append("</body></html>").toString());
            } else {
                send(exchange, 404, "text/plain", "not found");
            }
        });
    }

    /** Starts the server on the port (once per process); returns its base URL. */
    public static synchronized String start(int port) throws IOException {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
            } catch (java.net.BindException e) {
                // Another copy of this server (another test sandbox of the same run) has the port.
                return "http://localhost:" + port + "/";
            }
            server.createContext("/", StandInServer::handle);
            server.start();
        }
        return base();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    static String base() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            HttpHandler route = null;
            String prefix = "";
            for (Map.Entry<String, HttpHandler> entry : ROUTES.entrySet()) {
                if (path.startsWith(entry.getKey()) && entry.getKey().length() > prefix.length()) {
                    prefix = entry.getKey();
                    route = entry.getValue();
                }
            }
            if (route != null) {
                route.handle(exchange);
                return;
            }
            Path file = dataFile(path);
            if (file == null || !"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 404, "text/plain", "not found: " + path);
                return;
            }
            String name = file.getFileName().toString();
            String type = name.endsWith(".json") ? "application/json"
                    : name.endsWith(".xml") ? "application/rss+xml"
                    : name.endsWith(".html") ? "text/html" : "application/octet-stream";
            if (type.equals("application/octet-stream")) {
                send(exchange, 200, type, Files.readAllBytes(file));
            } else {
                send(exchange, 200, type, new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    /** The data file for a request path, or null. */
    static Path dataFile(String path) {
        Path file = dataDir.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(dataDir.normalize())) {
            return null;
        }
        for (String ending : new String[]{"", ".json", ".xml"}) {
            Path candidate = Paths.get(file + ending);
            if (Files.isRegularFile(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        send(exchange, status, type + "; charset=utf-8", text.replace("${base}", base()).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Stand-in server at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8089));
    }
}
