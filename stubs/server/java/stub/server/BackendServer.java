// Stand-in for the app's backend: the HTTP server, request decoding and the endpoint table.
package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Clock;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

/**
 * A small stand-in for the app's backend. It answers the app's form POSTs under {@code /api/v1/},
 * serves the catalog's images, clip and programme guide, and offers the tester hooks under
 * {@code /stub/}. See stubs/server/README.md.
 */
public final class BackendServer {

    static final String API_PATH = "/api/v1/";
    private static final String API_SECRET = "API_SECRET_PLACEHOLDER";

    private final HttpServer http;
    private final ExecutorService executor;
    private final Path dataDir;
    private final Map<String, Function<Call, JsonObject>> routes = new LinkedHashMap<>();
    private volatile Clock clock = Clock.systemUTC();

    final JsonObject settings;
    final Catalog catalog;
    final Users users;
    final Payments payments;

    private BackendServer(int port, Path dataDir) throws IOException {
        this.dataDir = dataDir;
        this.settings = Json.read(dataDir.resolve("settings.json")).getAsJsonObject();
        this.users = new Users(this, dataDir);
        this.catalog = new Catalog(this, dataDir);
        this.payments = new Payments(this, dataDir);
        registerRoutes();

        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the stand-in on 127.0.0.1; port 0 picks any free port. */
    public static BackendServer start(int port) throws IOException {
        String dataProperty = System.getProperty("stub.data");
        Path dataDir = dataProperty != null && !dataProperty.trim().isEmpty()
                ? Paths.get(dataProperty.trim())
                : Paths.get("stubs", "server", "data");
        return new BackendServer(port, dataDir.toAbsolutePath());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Only a test may hand in another billing; the stand-in itself keeps {@link UnpaidBilling}. */
    public void setBilling(Billing billing) {
        payments.setBilling(billing);
    }

    /** Lets a test move the stand-in's time (plan expiry, code and QR expiry, programme guide). */
    public void setClock(Clock clock) {
        this.clock = clock;
    }

    long now() {
        return clock.millis();
    }

    int setting(String key, int defaultValue) {
        return Json.i(settings, key, defaultValue);
    }

    String image(String name) {
        return name == null || name.isEmpty() ? "" : baseUrl() + "images/" + name;
    }

    String link(String path) {
        if (path == null || path.isEmpty()) {
            return "";
        }
        return path.startsWith("http://") || path.startsWith("https://") ? path : baseUrl() + path;
    }

    static void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer server = start(port);
        log("[stub] backend stand-in listening on " + server.baseUrl() + " (data: " + server.dataDir + ")");
        log("[stub] set -Dserver.url=" + server.baseUrl() + " for the app");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------------------------------
    // Endpoint table: each name is the snake_case tail of a Constant.*_URL

    private void registerRoutes() {
        routes.put("app_details", users::appDetails);
        routes.put("player_settings", call -> Json.inObject(Json.obj("player_settings", Json.o(settings, "player_settings"))));

        routes.put("home", catalog::home);
        routes.put("home_more", catalog::homeMore);
        routes.put("recently_watched", call -> Json.inList(catalog.recentlyWatched(call.userId())));
        routes.put("movies", catalog::movies);
        routes.put("shows", catalog::shows);
        routes.put("movie_details", catalog::movieDetails);
        routes.put("show_details", catalog::showDetails);
        routes.put("episode_list", catalog::episodeList);
        routes.put("sport_details", catalog::sportDetails);
        routes.put("tv_details", catalog::tvDetails);
        routes.put("tv_category", catalog::tvCategories);
        routes.put("tv_by_category", catalog::tvByCategory);
        routes.put("tv_filter", catalog::tvFilter);
        routes.put("sport_filter", catalog::sportFilter);
        routes.put("genre", catalog::genres);
        routes.put("movie_by_genre", catalog::movieByGenre);
        routes.put("show_by_genre", catalog::showByGenre);
        routes.put("search", catalog::search);
        routes.put("actor_details", call -> catalog.personDetails(call, "actor"));
        routes.put("director_details", call -> catalog.personDetails(call, "director"));
        routes.put("page", catalog::page);
        routes.put("playback_progress_save", users::saveProgress);
        routes.put("live_chat_messages", users::chatMessages);
        routes.put("live_chat_send", users::chatSend);

        routes.put("login", users::login);
        routes.put("signup", users::signup);
        routes.put("logout", users::logout);
        routes.put("profile", users::profile);
        routes.put("profile_update", users::profileUpdate);
        routes.put("dashboard", payments::dashboard);
        routes.put("device_list", users::deviceList);
        routes.put("device_remove", users::deviceRemove);
        routes.put("prepare_password_reset", users::preparePasswordReset);
        routes.put("request_password_reset_code", users::requestPasswordResetCode);
        routes.put("reset_password_by_phone", users::resetPasswordByPhone);
        routes.put("request_account_verification_code", users::requestAccountVerificationCode);
        routes.put("verify_account_code", users::verifyAccountCode);
        routes.put("qr_login_init", users::qrInit);
        routes.put("qr_login_status", users::qrStatus);

        routes.put("watchlist", users::watchlist);
        routes.put("watchlist_add", call -> users.watchlistChange(call, true));
        routes.put("watchlist_remove", call -> users.watchlistChange(call, false));

        routes.put("plan_list", payments::planList);
        routes.put("transaction_list", payments::transactionList);
        routes.put("transaction_add", payments::transactionAdd);
        routes.put("coupon_check", payments::couponRefused);
        routes.put("apply_coupon", payments::couponRefused);
        // The gift-code screen also tries these names after the main ones
        for (String name : new String[]{"gift_code_verify", "gift_code_check", "gift_code_validate",
                "gift_code_redeem", "gift_code_apply", "gift_code_activate"}) {
            routes.put(name, payments::giftCodeRefused);
        }
        routes.put("pag_hiper_payment", call -> payments.create(call, "paghiper"));
        routes.put("pag_hiper_payment_status", call -> payments.status(call, "paghiper"));
        routes.put("pix_go_payment", call -> payments.create(call, "pixgo"));
        routes.put("pix_go_payment_status", call -> payments.status(call, "pixgo"));
    }

    /** The endpoint names, for the README and the index page. */
    TreeSet<String> endpointNames() {
        return new TreeSet<>(routes.keySet());
    }

    // ---------------------------------------------------------------------------------------
    // HTTP plumbing

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith(API_PATH)) {
                handleApi(exchange, path.substring(API_PATH.length()));
            } else if (path.startsWith("/images/") || path.startsWith("/media/") || path.startsWith("/files/")) {
                serveFile(exchange, path.substring(1));
            } else if (path.startsWith("/live/") && path.endsWith(".m3u8")) {
                String playlist = catalog.livePlaylist(path.substring("/live/".length(), path.length() - ".m3u8".length()));
                if (playlist == null) {
                    send(exchange, 404, "text/plain", "Unknown channel".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "application/vnd.apple.mpegurl", playlist.getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.startsWith("/epg/") && path.endsWith(".json")) {
                String channelId = path.substring("/epg/".length(), path.length() - ".json".length());
                JsonObject guide;
                synchronized (this) {
                    guide = catalog.programmeGuide(channelId);
                }
                sendJson(exchange, guide == null ? 404 : 200, guide == null ? Json.obj("msg", "Unknown channel") : guide);
            } else if (path.startsWith("/paghiper/") || path.startsWith("/pixgo/")) {
                String html;
                synchronized (this) {
                    html = payments.checkoutPage(path, query(exchange.getRequestURI()));
                }
                send(exchange, html == null ? 404 : 200, "text/html; charset=utf-8",
                        (html == null ? "<html><body>Unknown payment</body></html>" : html).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/stub/")) {
                handleTesterHook(exchange, path.substring("/stub/".length()));
            } else if ("/".equals(path)) {
                String index = "Stand-in for the app's backend.\nAPI base: " + baseUrl() + API_PATH.substring(1)
                        + "\nEndpoints: " + endpointNames() + "\n";
                send(exchange, 200, "text/plain; charset=utf-8", index.getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            log("[stub] error on " + exchange.getRequestURI() + ": " + e);
            e.printStackTrace();
            sendJson(exchange, 500, Json.reply(false, "Internal error"));
        } finally {
            exchange.close();
        }
    }

    private void handleApi(HttpExchange exchange, String endpoint) throws IOException {
        Function<Call, JsonObject> route = routes.get(endpoint);
        if (route == null) {
            log("[api] " + endpoint + " -> 404");
            sendJson(exchange, 404, Json.reply(false, "Invalid endpoint: not found"));
            return;
        }

        Map<String, String> form = query(exchange.getRequestURI());
        if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            form.putAll(parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        }

        JsonObject data;
        try {
            String encoded = form.getOrDefault("data", "").trim().replace(' ', '+');
            data = JsonParser.parseString(new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            log("[api] " + endpoint + " -> 400 (no readable data field)");
            sendJson(exchange, 400, Json.reply(false, "Missing or unreadable data"));
            return;
        }

        String salt = Json.s(data, "salt");
        String sign = Json.s(data, "sign");
        if (salt.isEmpty() || !md5(API_SECRET + salt).equalsIgnoreCase(sign)) {
            log("[api] " + endpoint + " -> 401 (bad sign)");
            sendJson(exchange, 401, Json.reply(false, "Invalid API sign"));
            return;
        }

        Call call = new Call(endpoint, data, form);
        JsonObject reply;
        synchronized (this) {
            reply = route.apply(call);
        }
        log("[api] " + endpoint + (call.userId().isEmpty() ? "" : " user=" + call.userId()) + " -> 200");
        sendJson(exchange, 200, reply);
    }

    private void handleTesterHook(HttpExchange exchange, String hook) throws IOException {
        Map<String, String> params = query(exchange.getRequestURI());
        if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            params.putAll(parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        }
        JsonObject reply;
        synchronized (this) {
            switch (hook) {
                case "qr_scan":
                    reply = users.qrPhoneScan(params.getOrDefault("token", ""), params.getOrDefault("key", ""),
                            params.getOrDefault("email", ""), params.getOrDefault("phone", ""));
                    break;
                case "qr_confirm":
                    reply = users.qrPhoneConfirm(params.getOrDefault("token", ""), params.getOrDefault("key", ""),
                            params.getOrDefault("code", ""));
                    break;
                default:
                    reply = null;
            }
        }
        if (reply == null) {
            sendJson(exchange, 404, Json.obj("success", 0, "msg", "Unknown hook"));
            return;
        }
        sendJson(exchange, Json.i(reply, "success", 0) == 1 ? 200 : 409, reply);
    }

    private void serveFile(HttpExchange exchange, String relative) throws IOException {
        Path folder = dataDir.resolve(relative.substring(0, relative.indexOf('/')));
        Path file = dataDir.resolve(relative).normalize();
        if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] content = Files.readAllBytes(file);
        String type = contentType(file.getFileName().toString());
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");

        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && content.length > 0) {
            String[] bounds = range.substring("bytes=".length()).split("-", 2);
            try {
                long start = bounds[0].isEmpty() ? Math.max(0, content.length - Long.parseLong(bounds[1])) : Long.parseLong(bounds[0]);
                long end = bounds.length < 2 || bounds[1].isEmpty() || bounds[0].isEmpty()
                        ? content.length - 1
                        : Math.min(Long.parseLong(bounds[1]), content.length - 1);
                if (start > end || start >= content.length) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + content.length);
                    send(exchange, 416, type, new byte[0]);
                    return;
                }
                byte[] part = new byte[(int) (end - start + 1)];
                System.arraycopy(content, (int) start, part, 0, part.length);
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + content.length);
                send(exchange, 206, type, part);
                return;
            } catch (NumberFormatException ignored) {
                // An unreadable range is answered with the whole file
            }
        }
        send(exchange, 200, type, content);
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase(Locale.US);
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".mp4")) return "video/mp4";
        if (lower.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        if (lower.endsWith(".ts")) return "video/mp2t";
        if (lower.endsWith(".vtt")) return "text/vtt; charset=utf-8";
        if (lower.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    private static void sendJson(HttpExchange exchange, int status, JsonElement body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", Json.GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        while ((read = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, read);
        }
        return buffer.toByteArray();
    }

    private static Map<String, String> query(URI uri) {
        return parseForm(uri.getRawQuery() == null ? "" : uri.getRawQuery());
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> values = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    static String md5(String input) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** One decoded API call: the JSON keys of the data field, plus the other form fields. */
    static final class Call {
        final String endpoint;
        final JsonObject data;
        final Map<String, String> form;

        Call(String endpoint, JsonObject data, Map<String, String> form) {
            this.endpoint = endpoint;
            this.data = data;
            this.form = form;
        }

        String s(String key) {
            if (data.has(key)) {
                return Json.s(data, key).trim();
            }
            String value = form.get(key);
            return value == null ? "" : value.trim();
        }

        /** The first non-empty value among the keys. */
        String first(String... keys) {
            for (String key : keys) {
                String value = s(key);
                if (!value.isEmpty()) {
                    return value;
                }
            }
            return "";
        }

        int i(String key, int defaultValue) {
            try {
                String value = s(key);
                return value.isEmpty() ? defaultValue : (int) Double.parseDouble(value);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }

        long l(String key, long defaultValue) {
            try {
                String value = s(key);
                return value.isEmpty() ? defaultValue : (long) Double.parseDouble(value);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }

        boolean has(String key) {
            return data.has(key) || form.containsKey(key);
        }

        int page() {
            return Math.max(1, i("page", 1));
        }

        String userId() {
            return s("user_id");
        }
    }
}
