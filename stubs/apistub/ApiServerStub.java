/*
 * Stand-in for the app's own API server (accounts, blocking, profile, push tokens and the movie/series
 * catalogue) and for FCM's send call, neither of which can be reached here. An HTTP server on
 * 127.0.0.1:8787 (the app's resource strings api_base_url and fcm_base_url point at it) that keeps
 * users, blocks and sent pushes in memory, reads the catalogue from stubs/catalogue.json and serves
 * its artwork from stubs/img. API replies are the {status, msg, datas} envelope that YPYResult reads;
 * the status travels in the envelope, the HTTP code is 200 for every known call.
 */
package apistub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class ApiServerStub {
    public static final int PORT = 8787;
    public static final String BASE_URL = "http://127.0.0.1:" + PORT + "/";
    private static final String CATALOGUE = "stubs/catalogue.json";
    /** The catalogue's artwork, served under /img/: plain placeholders, one solid colour each. */
    private static final String IMAGES = "stubs/img";
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Gson GSON = new Gson();
    private static final Object LOCK = new Object();
    /** Guards held: while it is set, calls wait before they are answered. */
    private static final Object GATE = new Object();
    private static boolean held;

    /** A user account as the server stores it. */
    public static final class User {
        public long id;
        public String name, img, email, password, token, pushToken;
        public boolean loggedOut;
    }

    /** A push that the FCM send call accepted. */
    public static final class Push {
        public final String token, title, body;
        public final Map<String, String> data;

        Push(String token, String title, String body, Map<String, String> data) {
            this.token = token;
            this.title = title;
            this.body = body;
            this.data = data;
        }
    }

    private static HttpServer server;
    private static ExecutorService executor;
    private static JsonObject catalogue;
    private static final Map<Long, User> users = new LinkedHashMap<>();
    private static final Set<Long> banned = new HashSet<>();
    /** "userId:friendId" for each block userId made. */
    private static final Set<String> blocks = new HashSet<>();
    private static final List<Push> pushes = new ArrayList<>();
    private static final Map<String, byte[]> uploads = new HashMap<>();
    private static long nextUserId = 1;

    private ApiServerStub() {
    }

    /**
     * Starts the server unless it runs already. While another run on this machine holds the port,
     * waits for that run to end (ten minutes at most).
     */
    public static synchronized void start() {
        if (server != null) return;
        try (Reader reader = new InputStreamReader(Files.newInputStream(Paths.get(CATALOGUE)), UTF_8)) {
            catalogue = JsonParser.parseReader(reader).getAsJsonObject();
            for (int tries = 1; server == null; tries++) {
                try {
                    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
                } catch (BindException e) {
                    if (tries == 1200) throw e;
                    Thread.sleep(500);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", ApiServerStub::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    /** Forgets every user, block, ban, upload and push. */
    public static void reset() {
        synchronized (LOCK) {
            users.clear();
            banned.clear();
            blocks.clear();
            pushes.clear();
            uploads.clear();
            nextUserId = 1;
        }
    }

    /** While held, every call waits to be answered, so that a test sees the app before the server answers. */
    public static void hold(boolean hold) {
        synchronized (GATE) {
            held = hold;
            GATE.notifyAll();
        }
    }

    public static void banUser(long id) {
        synchronized (LOCK) {
            banned.add(id);
        }
    }

    public static User user(long id) {
        synchronized (LOCK) {
            return users.get(id);
        }
    }

    public static List<Push> pushes() {
        synchronized (LOCK) {
            return new ArrayList<>(pushes);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        byte[] reply;
        String type = "application/json; charset=utf-8";
        try {
            synchronized (GATE) {
                while (held) GATE.wait();
            }
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, String> params = new HashMap<>();
            readForm(exchange.getRequestURI().getRawQuery(), params);
            String contentType = Objects.toString(exchange.getRequestHeaders().getFirst("Content-Type"), "");
            byte[] file = null;
            if (contentType.startsWith("multipart/form-data")) {
                file = readMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), params);
            } else if (contentType.startsWith("application/x-www-form-urlencoded")) {
                readForm(new String(body, UTF_8), params);
            }
            String json;
            synchronized (LOCK) {
                if (path.startsWith("/uploads/")) {
                    reply = uploads.get(path);
                    json = null;
                } else if (path.startsWith("/img/")) {
                    Path image = Paths.get(IMAGES, path.substring(5));
                    reply = Files.isRegularFile(image) ? Files.readAllBytes(image) : null;
                    json = null;
                } else {
                    reply = null;
                    json = route(path, params, file, body);
                }
            }
            if (reply != null) {
                type = "image/jpeg";
            } else if (json != null) {
                reply = json.getBytes(UTF_8);
            } else {
                code = 404;
                reply = envelope(404, "Unknown call " + path, null).getBytes(UTF_8);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        } catch (RuntimeException e) {
            code = 500;
            reply = envelope(500, e.toString(), null).getBytes(UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static String route(String path, Map<String, String> p, byte[] file, byte[] body) {
        switch (path) {
            case "/api/signin": return signIn(p);
            case "/api/check-user": return checkUser(p);
            case "/api/update-info": return updateInfo(p);
            case "/api/upload-avatar": return uploadAvatar(p, file);
            case "/api/logout": return logout(p);
            case "/api/push-token": return pushToken(p);
            case "/api/user-info": return userInfo(p);
            case "/api/block": return block(p);
            case "/api/genres": return envelope(200, "", catalogue.getAsJsonArray("genres"));
            case "/api/movies": return movies(p);
            case "/api/series": return series(p);
            case "/api/seasons": return seasons(p);
            case "/fcm/send": return sendPush(new String(body, UTF_8));
            default: return null;
        }
    }

    // ---- accounts ----

    private static String signIn(Map<String, String> p) {
        String email = p.get("email");
        if (isEmpty(email)) return envelope(400, "Email is required", null);
        User user = null;
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email)) user = u;
        }
        if (user == null) {
            user = new User();
            user.id = nextUserId++;
            user.email = email;
            user.password = p.get("password");
            user.token = UUID.randomUUID().toString();
            user.name = p.get("name");
            user.img = p.get("photoUrl");
            users.put(user.id, user);
        } else if (!Objects.equals(user.password, p.get("password"))) {
            return envelope(401, "Wrong password", null);
        }
        if (banned.contains(user.id)) return envelope(402, "Your account has been banned", null);
        if (!isEmpty(p.get("pushToken"))) user.pushToken = p.get("pushToken");
        user.loggedOut = false;
        return envelope(200, "Signed in", one(ownJson(user)));
    }

    /** The reply refusing the caller, or null when the user exists, the token matches and they are not banned. */
    private static String refusal(User user, String token) {
        if (user == null) return envelope(404, "User not found", null);
        if (!user.token.equals(token)) return envelope(401, "Invalid session", null);
        if (banned.contains(user.id)) return envelope(402, "Your account has been banned", null);
        return null;
    }

    private static String checkUser(Map<String, String> p) {
        User user = users.get(number(p, "id"));
        String refusal = refusal(user, p.get("token"));
        return refusal != null ? refusal : envelope(200, "OK", null);
    }

    private static String updateInfo(Map<String, String> p) {
        User user = users.get(number(p, "id"));
        String refusal = refusal(user, p.get("token"));
        if (refusal != null) return refusal;
        String name = Objects.toString(p.get("name"), "").trim();
        if (name.isEmpty()) return envelope(400, "Name is empty", null);
        user.name = name;
        if (!isEmpty(p.get("avatar"))) user.img = p.get("avatar");
        return envelope(200, "Your name has been updated", null);
    }

    private static String uploadAvatar(Map<String, String> p, byte[] file) {
        User user = users.get(number(p, "id"));
        String refusal = refusal(user, p.get("token"));
        if (refusal != null) return refusal;
        if (file == null || file.length == 0) return envelope(400, "No image", null);
        String path = "/uploads/avatar_" + user.id + "_" + (uploads.size() + 1) + ".jpg";
        uploads.put(path, file);
        user.img = BASE_URL + path.substring(1);
        return envelope(200, "Your avatar has been updated", one(ownJson(user)));
    }

    private static String logout(Map<String, String> p) {
        User user = users.get(number(p, "id"));
        String refusal = refusal(user, p.get("token"));
        if (refusal != null) return refusal;
        user.pushToken = null;
        user.loggedOut = true;
        return envelope(200, "Logged out", null);
    }

    private static String pushToken(Map<String, String> p) {
        User user = users.get(number(p, "userId"));
        String refusal = refusal(user, p.get("userCode"));
        if (refusal != null) return refusal;
        if (isEmpty(p.get("token"))) return envelope(400, "Push token is empty", null);
        user.pushToken = p.get("token");
        return envelope(200, "Push token updated", null);
    }

    private static String userInfo(Map<String, String> p) {
        User asker = users.get(number(p, "id"));
        String refusal = refusal(asker, p.get("token"));
        if (refusal != null) return refusal;
        User user = users.get(number(p, "userId"));
        if (user == null) return envelope(404, "User not found", null);
        boolean isBlock = blocks.contains(asker.id + ":" + user.id);
        JsonObject json = new JsonObject();
        json.addProperty("id", user.id);
        json.addProperty("name", user.name);
        json.addProperty("img", user.img);
        json.addProperty("pushToken", Objects.toString(user.pushToken, ""));
        json.addProperty("userStatus", isBlock ? 3 : isEmpty(user.pushToken) ? 0 : 1);
        json.addProperty("isBlock", isBlock ? 1 : 0);
        json.addProperty("isBlocked", blocks.contains(user.id + ":" + asker.id) ? 1 : 0);
        // the action a private chat records for the user: -4 once they logged out, else idle
        json.addProperty("chatUserAction", user.loggedOut ? -4 : 0);
        return envelope(200, "", one(json));
    }

    private static String block(Map<String, String> p) {
        User user = users.get(number(p, "userId"));
        String refusal = refusal(user, p.get("token"));
        if (refusal != null) return refusal;
        User friend = users.get(number(p, "friendId"));
        if (friend == null) return envelope(404, "User not found", null);
        if (number(p, "block") == 1) {
            blocks.add(user.id + ":" + friend.id);
            return envelope(200, friend.name + " has been blocked", null);
        }
        blocks.remove(user.id + ":" + friend.id);
        return envelope(200, friend.name + " has been unblocked", null);
    }

    private static JsonObject ownJson(User user) {
        JsonObject json = new JsonObject();
        json.addProperty("id", user.id);
        json.addProperty("name", user.name);
        json.addProperty("img", user.img);
        json.addProperty("email", user.email);
        json.addProperty("token", user.token);
        json.addProperty("pushToken", user.pushToken);
        return json;
    }

    // ---- catalogue ----

    private static String movies(Map<String, String> p) {
        long type = number(p, "type");
        if (type != 1 && type != 4 && type != 5 && type != 6) return envelope(400, "Unknown page type " + type, null);
        String key = type == 6 ? "genres" : "pages";
        long wanted = type == 6 ? number(p, "genreId") : type;
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : catalogue.getAsJsonArray("movies")) {
            JsonObject movie = e.getAsJsonObject();
            for (JsonElement id : movie.getAsJsonArray(key)) {
                if (id.getAsLong() == wanted) {
                    JsonObject copy = movie.deepCopy();
                    copy.remove("genres");
                    copy.remove("pages");
                    found.add(copy);
                    break;
                }
            }
        }
        return envelope(200, "", page(found, p));
    }

    private static String series(Map<String, String> p) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : catalogue.getAsJsonArray("series")) {
            JsonObject series = e.getAsJsonObject().deepCopy();
            series.addProperty("numSeason", seasonsOf(series.get("id").getAsLong()).size());
            found.add(series);
        }
        return envelope(200, "", page(found, p));
    }

    private static String seasons(Map<String, String> p) {
        return envelope(200, "", page(seasonsOf(number(p, "seriesId")), Collections.emptyMap()));
    }

    private static List<JsonObject> seasonsOf(long seriesId) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : catalogue.getAsJsonArray("seasons")) {
            if (e.getAsJsonObject().get("seriesId").getAsLong() == seriesId) found.add(e.getAsJsonObject());
        }
        return found;
    }

    /** The items from "offset", at most "limit" of them (all when no limit is given). */
    private static JsonArray page(List<JsonObject> items, Map<String, String> p) {
        int from = (int) Math.min(Math.max(number(p, "offset"), 0), items.size());
        long limit = number(p, "limit");
        int to = limit > 0 ? (int) Math.min(from + limit, items.size()) : items.size();
        JsonArray array = new JsonArray();
        items.subList(from, to).forEach(array::add);
        return array;
    }

    // ---- FCM ----

    /** FCM's send call: {to, notification {title, body}, data}; an empty token is refused. */
    private static String sendPush(String body) {
        // Request headers are never checked, so a send without a server key is accepted in this
        // stub, unlike FCM's legacy send endpoint, which answers 401. The reply also holds only
        // success and failure counts, without the multicast_id, canonical_ids and results that FCM
        // returns.
        JsonObject request = JsonParser.parseString(body).getAsJsonObject();
        String token = request.has("to") ? request.get("to").getAsString() : "";
        JsonObject result = new JsonObject();
        if (token.isEmpty()) {
            result.addProperty("success", 0);
            result.addProperty("failure", 1);
            return result.toString();
        }
        JsonObject notification = request.has("notification") ? request.getAsJsonObject("notification") : new JsonObject();
        Map<String, String> data = new LinkedHashMap<>();
        if (request.has("data")) {
            request.getAsJsonObject("data").entrySet().forEach(e -> data.put(e.getKey(), e.getValue().getAsString()));
        }
        pushes.add(new Push(token, text(notification, "title"), text(notification, "body"), data));
        result.addProperty("success", 1);
        result.addProperty("failure", 0);
        return result.toString();
    }

    // ---- reading and writing ----

    private static String envelope(int status, String msg, JsonArray datas) {
        JsonObject json = new JsonObject();
        json.addProperty("status", status);
        json.addProperty("msg", msg);
        if (datas != null) json.add("datas", datas);
        return GSON.toJson(json);
    }

    private static JsonArray one(JsonObject item) {
        JsonArray array = new JsonArray();
        array.add(item);
        return array;
    }

    private static String text(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }

    private static long number(Map<String, String> p, String key) {
        try {
            return Long.parseLong(p.get(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static void readForm(String form, Map<String, String> into) {
        if (isEmpty(form)) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            into.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
    }

    /** Puts the text parts into "into" and returns the bytes of the file part, if any. */
    private static byte[] readMultipart(byte[] body, String boundary, Map<String, String> into) {
        byte[] file = null;
        // ISO-8859-1 maps each byte to one char and back, so the file's bytes survive the split
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + boundary.replace("\"", "")))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
            Matcher name = PART_NAME.matcher(head);
            if (!name.find()) continue;
            if (head.contains("filename=")) file = content.getBytes(ISO_8859_1);
            else into.put(name.group(1), new String(content.getBytes(ISO_8859_1), UTF_8));
        }
        return file;
    }
}
