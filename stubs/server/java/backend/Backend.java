// Backend replacement: the app's HTTP JSON API (com.sun.net.httpserver) plus its socket endpoint (Sock.java), all
// state in memory, seeded from stubs/server/data. Contract: ref/server.md. Run: Backend.main([port]); tests: start(0).
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Backend {

    public static final String COOKIE = "SESSID";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final String[] GAMES = {"Would you rather...", "Who am I?", "Crazy Quiz"};
    static final int PAGE = 20;

    public static class User {
        public int id, age, sex;
        public String nick, email, password, status = "", location, fbToken, fp, avatar;
        public Integer emoticon;
        public Double lat, lon;
        public boolean registered, facebook;
        public List<String> speak = new ArrayList<>(List.of("en"));
        public List<Integer> groups = new ArrayList<>();
        public Map<String, Integer> filters = new LinkedHashMap<>();
        public JsonObject ban;
        /** Non-zero: chat invitations to this user fail with that status (3 offline, 4 busy, 6 not accepting). */
        public int refuse;
        public long lastSeen;
    }

    public static class Chat {
        public int id, a, b; // a invited b
        public String state = "pending"; // pending, open, rejected, withdrawn, closed
        public final Set<Integer> left = new HashSet<>();
        public final List<JsonObject> msgs = new ArrayList<>();
        public Game game;
        public final long[] cooldown = new long[3];
        public long last = System.currentTimeMillis();
        public String wallpaper;

        public boolean has(int u) { return u == a || u == b; }

        public int other(int u) { return u == a ? b : a; }
    }

    public static class Game {
        public int id, chatId, type, from, to, status;
        public List<JsonObject> questions = new ArrayList<>();
        public final Map<Integer, JsonObject> answers = new HashMap<>();
    }

    static class Reply extends RuntimeException {
        final int code;
        final JsonObject body;

        Reply(int code, JsonObject body) {
            super(null, null, false, false);
            this.code = code;
            this.body = body;
        }
    }

    final Path data;
    HttpServer http;
    ExecutorService pool;
    Sock sock;
    String base;
    JsonObject locale;
    final Map<Integer, User> users = new TreeMap<>();
    final Map<String, Integer> sessions = new HashMap<>();
    final Map<Integer, Chat> chats = new TreeMap<>();
    final Map<Integer, Game> games = new HashMap<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    final Set<Integer> forcedOnline = new HashSet<>();
    final List<JsonObject> reports = new ArrayList<>();
    final Map<String, JsonObject> pushDevices = new LinkedHashMap<>();
    final List<JsonObject> pushGone = new ArrayList<>();
    final Map<Integer, String> groupNames = new TreeMap<>();
    final List<List<JsonObject>> bank = new ArrayList<>();
    final int[] qNext = new int[3];
    /** get-session `settings`, the app's version gate (test hook; reset() sets 0 and "1.0"). */
    public int minVersionInt, currentVersionInt;
    public String minVersion, currentVersion;
    int nextUser, nextChat, nextGame, nextSeq;
    final SecureRandom rnd = new SecureRandom();

    Backend(Path data) {
        this.data = data;
    }

    public static Backend start(int port) throws IOException {
        Backend b = new Backend(Paths.get(System.getProperty("backend.data", "stubs/server/data")));
        b.sock = new Sock(b);
        b.sock.start();
        try {
            if (!b.sock.up.await(10, TimeUnit.SECONDS)) throw new IOException("socket server did not start");
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        b.http = HttpServer.create(new InetSocketAddress(port), 0);
        b.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-http");
            t.setDaemon(true);
            return t;
        });
        b.http.setExecutor(b.pool);
        b.http.createContext("/", b::handle);
        b.http.start();
        b.base = "http://localhost:" + b.port();
        b.reset();
        return b;
    }

    public static void main(String[] args) throws Exception {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend on " + b.base + " (socket ws://localhost:" + b.sock.getPort() + "), data " + b.data.toAbsolutePath());
        Thread.currentThread().join();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String base() {
        return base;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        try {
            sock.stop(500);
        } catch (InterruptedException ignored) {
        }
    }

    // ---- test hooks ----

    public synchronized void reset() {
        users.clear(); sessions.clear(); chats.clear(); games.clear(); uploads.clear(); forcedOnline.clear();
        reports.clear(); pushDevices.clear(); pushGone.clear(); groupNames.clear(); bank.clear();
        nextUser = 100; nextChat = 1; nextGame = 1; nextSeq = 1;
        Arrays.fill(qNext, 0);
        minVersionInt = currentVersionInt = 0;
        minVersion = currentVersion = "1.0";
        for (JsonElement e : read("users.json").getAsJsonArray()) {
            JsonObject j = e.getAsJsonObject();
            User u = new User();
            u.id = j.get("id").getAsInt();
            u.nick = sv(j, "nick");
            u.email = sv(j, "email");
            u.password = sv(j, "password");
            u.registered = u.email != null;
            u.fbToken = sv(j, "fbToken");
            u.age = iv(j, "age", 0);
            u.sex = iv(j, "sex", 0);
            u.status = j.has("status") ? sv(j, "status") : "";
            u.emoticon = j.has("emoticon") ? j.get("emoticon").getAsInt() : null;
            u.location = sv(j, "location");
            u.lat = j.has("lat") ? j.get("lat").getAsDouble() : null;
            u.lon = j.has("lon") ? j.get("lon").getAsDouble() : null;
            if (j.has("speak")) u.speak = new ArrayList<>(Arrays.asList(GSON.fromJson(j.get("speak"), String[].class)));
            if (j.has("groups")) u.groups = new ArrayList<>(Arrays.asList(GSON.fromJson(j.get("groups"), Integer[].class)));
            u.avatar = base + "/img/avatar/1/" + (j.has("avatar") ? sv(j, "avatar") : "default.png");
            u.filters = defaultFilters();
            users.put(u.id, u);
            if (j.has("online") && j.get("online").getAsBoolean()) forcedOnline.add(u.id);
        }
        for (JsonElement e : read("groups.json").getAsJsonArray())
            groupNames.put(e.getAsJsonObject().get("id").getAsInt(), sv(e.getAsJsonObject(), "name"));
        JsonObject q = read("questions.json").getAsJsonObject();
        for (int t = 0; t < 3; t++) {
            List<JsonObject> l = new ArrayList<>();
            for (JsonElement e : q.getAsJsonArray(String.valueOf(t))) {
                JsonObject j = e.getAsJsonObject().deepCopy();
                if (!j.has("questionTranslations")) j.add("questionTranslations", new JsonObject());
                if (t == 0 && !j.has("answersTranslations")) j.add("answersTranslations", new JsonObject());
                l.add(j);
            }
            bank.add(l);
        }
        locale = buildLocale(read("locale.json").getAsJsonObject());
        if (sock != null) for (WebSocket c : sock.getConnections()) c.close();
    }

    public synchronized void ban(int userId, String message, String adminMessage, String endDate) {
        users.get(userId).ban = o("message", message, "details", o("adminMessage", adminMessage, "endDate", endDate));
    }

    public synchronized void unban(int userId) {
        users.get(userId).ban = null;
    }

    /** Forgets the user's sessions: his next call gets 401. */
    public synchronized void dropSessions(int userId) {
        sessions.values().removeIf(id -> id == userId);
    }

    public synchronized void setOnline(int userId, boolean online) {
        if (online) forcedOnline.add(userId); else forcedOnline.remove(userId);
    }

    public synchronized User user(int id) {
        return users.get(id);
    }

    public synchronized User userByNick(String nick) {
        for (User u : users.values()) if (u.nick.equalsIgnoreCase(nick)) return u;
        return null;
    }

    public synchronized Chat chat(int id) {
        return chats.get(id);
    }

    /** The newest chat between two users, or null. */
    public synchronized Chat chatBetween(int a, int b) {
        Chat r = null;
        for (Chat c : chats.values()) if (c.has(a) && c.has(b)) r = c;
        return r;
    }

    public synchronized Game game(int id) {
        return games.get(id);
    }

    public synchronized List<JsonObject> messages(int chatId) {
        Chat c = chats.get(chatId);
        return c == null ? List.of() : new ArrayList<>(c.msgs);
    }

    public synchronized List<JsonObject> reports() {
        return new ArrayList<>(reports);
    }

    public synchronized List<JsonObject> pushDevices() {
        return new ArrayList<>(pushDevices.values());
    }

    /** The devices removed by clientUnregisterPush, oldest first. */
    public synchronized List<JsonObject> pushUnregistered() {
        return new ArrayList<>(pushGone);
    }

    public synchronized boolean online(int uid) {
        if (forcedOnline.contains(uid)) return true;
        for (WebSocket c : sock.getConnections()) if (Integer.valueOf(uid).equals(c.getAttachment()) && c.isOpen()) return true;
        return false;
    }

    /** Drops the user's socket connections, as a lost network would. */
    public synchronized void dropSockets(int uid) {
        for (WebSocket c : sock.getConnections()) if (Integer.valueOf(uid).equals(c.getAttachment())) c.closeConnection(1006, "dropped");
    }

    // ---- HTTP ----

    void handle(HttpExchange x) throws IOException {
        int code = 200;
        JsonElement r;
        try {
            String path = x.getRequestURI().getPath();
            byte[] body = x.getRequestBody().readAllBytes();
            String[] p = path.substring(1).split("/");
            if (p[0].equals("img")) {
                image(x, p);
                return;
            }
            boolean localePath = p.length == 3 && p[1].equals("api");
            if (localePath && p[2].equals("get-locale")) {
                r = locale;
            } else if (localePath && p[2].equals("get-session")) {
                synchronized (this) {
                    r = getSession(x, p[0]);
                }
            } else if (p[0].equals("api")) {
                synchronized (this) {
                    r = api(x, p, body);
                }
            } else {
                String t = path.length() > 1 ? path.substring(1) : "home";
                send(x, 200, "text/html; charset=utf-8", ("<html><body><h1>" + t + "</h1><p>Placeholder page of the backend replacement.</p></body></html>").getBytes(UTF_8));
                return;
            }
        } catch (Reply e) {
            code = e.code;
            r = e.body;
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            r = o("status", false, "message", String.valueOf(e));
        }
        send(x, code, "application/json; charset=utf-8", GSON.toJson(r).getBytes(UTF_8));
    }

    static void send(HttpExchange x, int code, String type, byte[] b) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(b);
        }
    }

    void image(HttpExchange x, String[] p) throws IOException {
        byte[] b = null;
        if (p.length == 4 && p[1].matches("[\\w-]+") && p[3].matches("[\\w-]+\\.\\w+")) {
            synchronized (this) {
                b = uploads.get(p[3]);
            }
            Path f = data.resolve("img").resolve(p[1]).resolve(p[3]);
            if (b == null && Files.isRegularFile(f)) b = Files.readAllBytes(f);
        }
        if (b == null) send(x, 404, "text/plain", "Not found".getBytes(UTF_8));
        else send(x, 200, b.length > 2 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8 ? "image/jpeg" : "image/png", b);
    }

    static String token(HttpExchange x) {
        List<String> h = x.getRequestHeaders().get("Cookie");
        if (h != null) for (String line : h) for (String c : line.split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(COOKIE)) return kv[1];
        }
        return null;
    }

    User sessionUser(String t) {
        Integer id = t == null ? null : sessions.get(t);
        return id == null ? null : users.get(id);
    }

    static void banCheck(User u) {
        if (u.ban != null) throw new Reply(403, u.ban);
    }

    JsonObject getSession(HttpExchange x, String loc) {
        String t = token(x);
        User u = sessionUser(t);
        if (u == null) {
            byte[] b = new byte[12];
            rnd.nextBytes(b);
            StringBuilder s = new StringBuilder();
            for (byte v : b) s.append(String.format("%02x", v));
            t = s.toString();
            u = anonymous();
            sessions.put(t, u.id);
        }
        banCheck(u);
        u.lastSeen = System.currentTimeMillis();
        x.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + t + "; Path=/");
        return o("session", o("key", COOKIE, "value", t), "userData", userData(u), "urls", urls(loc),
                "settings", o("androidCurrentVersion", currentVersion, "androidMinVersion", minVersion, "androidCurrentVersionInt", currentVersionInt,
                        "androidMinVersionInt", minVersionInt, "uploadEnabled", true),
                "statusEmoticons", locale.get("statusEmoticons"));
    }

    JsonObject urls(String loc) {
        String a = base + "/api/";
        return o("node", List.of("http://localhost:" + sock.getPort()), "frontPage", base + "/",
                "loginOldSchool", a + "login", "loginFacebook", a + "login-facebook/${token}", "logout", a + "logout",
                "ping", a + "ping", "register", a + "register", "remindPassword", base + "/remind",
                "editProfile", a + "edit-profile", "getChats", a + "chats", "getChatArchive", a + "chat/${id}/archive/${hash}",
                "getChatHistory", a + "chat/${id}/history", "chatImageMessage", a + "chat-image",
                "chatInvitation", a + "chat-invitation", "userPublicProfile", base + "/u/${id}",
                "gameInvitation", a + "chat/${chatId}/game/${gameType}", "getChatHistoryGrid", a + "chat-history-grid",
                "getGrid", a + "grid", "checkMismatch", a + "check-mismatch", "abuseUser", a + "abuse/user/${id}",
                "abuseInvite", a + "abuse/invite/${id}", "abuseChat", a + "abuse/chat/${id}", "abuseGroup", a + "abuse/group/${id}",
                "getGroupsByUser", a + "user/${id}/groups", "getGroupsCategory", base + "/groups",
                "getGoupsByCategory", base + "/groups/${id}", "getGroupsGrid", base + "/groups/grid",
                "privacy", base + "/privacy", "regulations", base + "/regulations",
                "getLocale", base + "/" + loc + "/api/get-locale?v=1", "getSession", base + "/" + loc + "/api/get-session");
    }

    JsonElement api(HttpExchange x, String[] p, byte[] body) {
        User u = sessionUser(token(x));
        if (u == null) throw new Reply(401, o("status", false, "message", "Session expired"));
        banCheck(u);
        u.lastSeen = System.currentTimeMillis();
        Map<String, Object> f = fields(x, body);
        switch (p.length > 1 ? p[1] : "") {
            case "ping":
                if (str(f, "fp") != null) u.fp = str(f, "fp");
                return o("status", true);
            case "chats":
            case "check-mismatch":
                JsonObject r = new JsonObject();
                for (Chat c : chats.values()) {
                    int s = statusFor(c, u.id);
                    if (s >= 0) r.add(String.valueOf(c.id), chatJson(c, u.id, s));
                }
                return r;
            case "chat":
                if (p.length > 4 && p[3].equals("archive")) return history(u, num(p[2]), p[4]);
                if (p.length > 3 && p[3].equals("history")) return history(u, num(p[2]), null);
                if (p.length > 4 && p[3].equals("game")) return gameInvitation(u, num(p[2]), num(p[4]));
                break;
            case "chat-image":
                return chatImage(u, f);
            case "chat-invitation":
                return chatInvitation(u, p.length > 3 ? num(p[3]) : -1);
            case "grid":
                return grid(u, f);
            case "chat-history-grid":
                return historyGrid(u, f);
            case "user":
                return groups(p.length > 2 ? num(p[2]) : -1, p.length > 5 ? Math.max(1, num(p[5])) : 1);
            case "edit-profile":
                return editProfile(u, f);
            case "register":
                return register(u, f);
            case "login":
                return login(x, f);
            case "login-facebook":
                return loginFacebook(x, f, p.length > 2 ? dec(p[2]) : "");
            case "logout":
                sessions.put(token(x), anonymous().id);
                return o("status", true, "message", "Logged out");
            case "abuse":
                if (p.length > 3) return abuse(u, p[2], num(p[3]), f);
                break;
            default:
        }
        throw new Reply(404, o("status", false, "message", "Unknown call"));
    }

    // ---- users ----

    User anonymous() {
        User u = new User();
        u.id = nextUser++;
        u.nick = "Guest" + u.id;
        u.avatar = base + "/img/avatar/1/default.png";
        u.filters = defaultFilters();
        users.put(u.id, u);
        return u;
    }

    static Map<String, Integer> defaultFilters() {
        Map<String, Integer> f = new LinkedHashMap<>();
        for (String k : new String[]{"age_from=13", "age_to=99", "sex_male=1", "sex_female=1", "sex_none=1", "userswith_photo=0",
                "userswith_status=0", "distance=0", "languages_en=1"}) {
            String[] kv = k.split("=");
            f.put("filter_" + kv[0], Integer.parseInt(kv[1]));
        }
        return f;
    }

    boolean hasPhoto(User u) {
        return !u.avatar.endsWith("/default.png");
    }

    String emoSrc(User u) {
        return u.emoticon == null ? null : base + "/img/status/20/" + u.emoticon + ".png";
    }

    JsonObject speakJson(User u) {
        JsonObject s = new JsonObject();
        for (int i = 0; i < u.speak.size(); i++) s.addProperty(String.valueOf(i), u.speak.get(i));
        return s;
    }

    JsonObject userData(User u) {
        return o("id", u.id, "user_nick", u.nick, "user_email", u.email, "user_status_emoticon_id", u.emoticon,
                "isRegistered", u.registered, "isFacebook", u.facebook, "user_location", u.location, "user_avatar", u.avatar,
                "user_status_text", u.status, "user_age", u.age, "user_sex", u.sex, "user_filters", u.filters,
                "user_latitude", u.lat, "user_longitude", u.lon, "user_speak", speakJson(u));
    }

    JsonArray groupsJson(List<Integer> ids) {
        JsonArray a = new JsonArray();
        for (Integer g : ids) a.add(o("group_id", g, "group_url", base + "/g/" + g, "group_name", groupNames.get(g)));
        return a;
    }

    /** The user as a grid tile (UserOnGridGson); also the user data of invitations, chats and the history grid.
     *  Its groups stay empty: the client appends the getGroupsByUser pages to them, from page 1. */
    JsonObject grid(User u) {
        return o("userId", u.id, "id", u.id, "nickname", u.nick, "age", u.age > 0 ? u.age : null, "sex", u.sex,
                "avatarGrid", u.avatar, "avatarChat", u.avatar, "statusText", u.status,
                "statusEmoticon", u.emoticon == null ? null : String.valueOf(u.emoticon), "statusEmoticonSrc", emoSrc(u),
                "profileLink", base + "/u/" + u.id, "groups", new JsonArray(), "hasFacebook", u.facebook, "canSubscribe", false);
    }

    JsonObject register(User u, Map<String, Object> f) {
        String email = str(f, "user_email"), pass = str(f, "user_password"), rep = str(f, "user_password_repeat");
        if (u.registered) return o("status", false, "message", "You are already registered");
        JsonObject e = emailError(email == null ? "" : email.trim(), u);
        if (e != null) return e;
        if (pass == null || pass.isEmpty()) return fail("user_password", "isEmpty", "Password cannot be empty");
        if (rep != null && !rep.equals(pass)) return fail("user_password_repeat", "notSame", "Passwords do not match");
        u.email = email.trim();
        u.password = pass;
        u.registered = true;
        return o("status", true, "message", "Account created");
    }

    JsonObject emailError(String email, User self) {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("user_email", "emailInvalid", "Invalid e-mail address");
        for (User o : users.values())
            if (o != self && email.equalsIgnoreCase(o.email)) return fail("user_email", "emailExists", "E-mail already registered");
        return null;
    }

    JsonObject login(HttpExchange x, Map<String, Object> f) {
        String email = str(f, "user_email"), pass = str(f, "user_password");
        for (User m : users.values())
            if (m.registered && email != null && email.trim().equalsIgnoreCase(m.email) && Objects.equals(m.password, pass)) {
                banCheck(m);
                sessions.put(token(x), m.id);
                return o("status", true, "message", "Logged in");
            }
        return o("status", false, "message", "Wrong e-mail or password");
    }

    JsonObject loginFacebook(HttpExchange x, Map<String, Object> f, String pathToken) {
        String t = str(f, "token") != null ? str(f, "token") : pathToken;
        if (t == null || t.isEmpty() || t.equals("${token}")) return o("status", false, "message", "Facebook login failed");
        User m = null;
        for (User o : users.values()) if (t.equals(o.fbToken)) m = o;
        if (m == null) {
            m = anonymous();
            m.nick = "Facebook" + m.id;
            m.fbToken = t;
            m.facebook = m.registered = true;
        }
        banCheck(m);
        sessions.put(token(x), m.id);
        return o("status", true, "message", "Logged in with Facebook");
    }

    JsonObject editProfile(User u, Map<String, Object> f) {
        String nick = str(f, "user_nick"), email = str(f, "user_email"), pass = str(f, "user_password");
        String st = str(f, "user_status_text"), emo = str(f, "user_status_emoticon_id"), loc = str(f, "user_location");
        Integer age = null, sex = null, emoId = null;
        if (nick != null) {
            nick = nick.trim();
            if (nick.isEmpty() || nick.length() > 30) return fail("user_nick", "length", "Nickname must have 1 to 30 characters");
            if (nickTaken(nick, u)) {
                JsonObject r = fail("user_nick", "nickExists", "Nickname is already taken");
                List<String> s = new ArrayList<>();
                for (int i = 1; s.size() < 3; i++) {
                    String c = i % 2 == 1 ? nick + i : nick + "_" + i;
                    if (!nickTaken(c, u)) s.add(c);
                }
                r.add("suggestedNicknames", GSON.toJsonTree(s));
                return r;
            }
        }
        if (f.containsKey("user_age")) {
            age = parse(str(f, "user_age"));
            if (age == null || age != 0 && (age < 13 || age > 99)) return fail("user_age", "range", "Age must be between 13 and 99");
        }
        if (f.containsKey("user_sex")) {
            sex = parse(str(f, "user_sex"));
            if (sex == null || sex < 0 || sex > 2) return fail("user_sex", "invalid", "Invalid sex");
        }
        if (email != null) {
            JsonObject e = emailError(email = email.trim(), u);
            if (e != null) return e;
        }
        if (pass != null && pass.isEmpty()) return fail("user_password", "isEmpty", "Password cannot be empty");
        if (st != null && st.length() > 200) return fail("user_status_text", "length", "Status is too long (200 characters at most)");
        if (emo != null && !emo.isEmpty()) {
            emoId = parse(emo);
            boolean known = false;
            for (JsonElement e : locale.getAsJsonArray("statusEmoticons"))
                known |= emoId != null && e.getAsJsonObject().get("id").getAsInt() == emoId;
            if (!known) return fail("user_status_emoticon_id", "invalid", "Unknown emoticon");
        }
        List<String> speak = null;
        JsonObject langs = locale.getAsJsonObject("userLanguages");
        for (int i = 0; f.containsKey("user_speak[" + i + "]"); i++) {
            String l = str(f, "user_speak[" + i + "]");
            if (!langs.has(l)) return fail("user_speak", "invalid", "Unknown language " + l);
            if (speak == null) speak = new ArrayList<>();
            if (!speak.contains(l)) speak.add(l);
        }
        Object av = f.get("user_avatar_media_id");
        if (av instanceof byte[] && ((byte[]) av).length > 5 << 20) return fail("user_avatar_media_id", "size", "Image is too large");

        // valid: apply, and tell the partners of open chats
        List<Object[]> notes = new ArrayList<>();
        boolean stCh = st != null && !st.equals(u.status), emoCh = emo != null && !Objects.equals(emoId, u.emoticon);
        if (stCh) u.status = st;
        if (emoCh) u.emoticon = emoId;
        String src = emoSrc(u) == null ? "" : emoSrc(u);
        int emoNum = u.emoticon == null ? 0 : u.emoticon;
        if (stCh && emoCh)
            notes.add(note(20, "%1 changed status to {%statuscontent%}.", null, o("statusEmoticon", emoNum, "statusEmoticonSrc", src, "statusText", u.status)));
        else if (stCh) notes.add(note(6, "%1 changed status to {%statustext%}.", null, o("statusText", u.status)));
        else if (emoCh) notes.add(note(8, "%1 changed status emoticon.", null, o("statusEmoticon", emoNum, "statusEmoticonSrc", src)));
        if (nick != null && !nick.equals(u.nick)) {
            notes.add(note(10, "%1 is now known as %2.", List.of(u.nick, nick), o("nickname", nick, "nickuri", nick.toLowerCase(), "profileLink", base + "/u/" + u.id)));
            u.nick = nick;
        }
        if (age != null && age != u.age) notes.add(note(9, "%1 changed age to %2.", List.of(u.nick, String.valueOf(u.age = age)), o("age", age)));
        if (sex != null && sex != u.sex) notes.add(note(11, "%1 changed sex.", null, o("sex", u.sex = sex)));
        if (speak != null) {
            for (String l : speak) if (!u.speak.contains(l)) notes.add(note(13, "%1 now speaks %2.", List.of(u.nick, l), o("language", l)));
            for (String l : u.speak) if (!speak.contains(l)) notes.add(note(14, "%1 no longer speaks %2.", List.of(u.nick, l), o("language", l)));
            u.speak = speak;
        }
        if (loc != null) {
            Double lat = dbl(str(f, "user_latitude")), lon = dbl(str(f, "user_longitude"));
            String nl = loc.trim().isEmpty() ? null : loc.trim();
            if (!Objects.equals(nl, u.location) && nl != null)
                notes.add(note(15, "%1 is now in %2.", List.of(u.nick, nl), o("latitude", lat == null ? 0 : lat.intValue(),
                        "longitude", lon == null ? 0 : lon.intValue(), "localizationName", nl)));
            u.location = nl;
            u.lat = lat;
            u.lon = lon;
        }
        if (email != null) u.email = email;
        if (pass != null) u.password = pass;
        if (av instanceof byte[] && ((byte[]) av).length > 0) {
            String name = "a" + u.id + "x" + nextSeq++ + ext((byte[]) av);
            uploads.put(name, (byte[]) av);
            u.avatar = base + "/img/up/1/" + name;
            notes.add(note(5, "%1 changed avatar.", null, o("mediaUrl", u.avatar, "avatarChat", u.avatar, "avatarChatUser", u.avatar, "avatarToogler", u.avatar)));
        }
        for (Chat c : chats.values()) {
            if (!c.has(u.id) || !c.state.equals("open")) continue;
            for (Object[] n : notes) {
                @SuppressWarnings("unchecked") List<String> params = n[2] == null ? List.of(u.nick) : (List<String>) n[2];
                JsonObject fr = frame(c, (Integer) n[0], u.id, c.other(u.id), (String) n[1], params, (JsonObject) n[3]);
                store(c, fr);
                emit(c.other(u.id), "serverMessage", nested(fr));
            }
        }
        JsonObject r = o("status", true, "message", "Profile saved");
        if (av instanceof byte[]) r.addProperty("user_avatar", u.avatar);
        if (speak != null) r.add("user_speak", speakJson(u));
        return r;
    }

    static Object[] note(int type, String msg, List<String> params, JsonObject data) {
        return new Object[]{type, msg, params, data};
    }

    boolean nickTaken(String nick, User self) {
        for (User o : users.values()) if (o != self && o.nick.equalsIgnoreCase(nick)) return true;
        return false;
    }

    static JsonObject fail(String field, String rule, String msg) {
        return o("status", false, "message", msg, "errors", o(field, o(rule, msg)));
    }

    // ---- grid ----

    JsonObject grid(User u, Map<String, Object> f) {
        Map<String, Integer> filters = new LinkedHashMap<>();
        Set<String> langs = new HashSet<>();
        for (Map.Entry<String, Object> e : f.entrySet()) {
            Integer n = e.getValue() instanceof String ? parse((String) e.getValue()) : null;
            if (!e.getKey().startsWith("filter_") || n == null) continue;
            filters.put(e.getKey(), n);
            if (e.getKey().startsWith("filter_languages_") && n == 1) langs.add(e.getKey().substring(17));
        }
        if (!filters.isEmpty()) u.filters = filters;
        int from = filters.getOrDefault("filter_age_from", 13), to = filters.getOrDefault("filter_age_to", 99);
        int dist = filters.getOrDefault("filter_distance", 0);
        boolean noAge = filters.getOrDefault("filter_age_empty", 1) == 1;
        boolean photo = filters.getOrDefault("filter_userswith_photo", 0) == 1, status = filters.getOrDefault("filter_userswith_status", 0) == 1;
        boolean[] sexes = {filters.getOrDefault("filter_sex_none", 1) == 1, filters.getOrDefault("filter_sex_male", 1) == 1,
                filters.getOrDefault("filter_sex_female", 1) == 1};
        Set<String> omit = new HashSet<>(list(f, "ommited[]"));
        List<User> on = new ArrayList<>(), off = new ArrayList<>();
        for (User x : users.values()) {
            if (x.id == u.id || x.ban != null || omit.contains(String.valueOf(x.id))) continue;
            if (x.age == 0 ? !noAge : x.age < from || x.age > to) continue;
            if (!sexes[x.sex] || photo && !hasPhoto(x) || status && x.status.isEmpty()) continue;
            if (!langs.isEmpty() && Collections.disjoint(langs, x.speak)) continue;
            if (dist > 0 && u.lat != null && u.lon != null && (x.lat == null || x.lon == null || km(u, x) > dist)) continue;
            (online(x.id) ? on : off).add(x);
        }
        JsonArray a = new JsonArray(), b = new JsonArray();
        for (User x : on) if (a.size() < PAGE) a.add(grid(x));
        for (User x : off) if (a.size() + b.size() < PAGE) b.add(grid(x));
        return o("usersOnline", a, "usersOffline", b);
    }

    static double km(User a, User b) {
        double dLat = Math.toRadians(b.lat - a.lat), dLon = Math.toRadians(b.lon - a.lon);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.pow(Math.sin(dLon / 2), 2);
        return 12742 * Math.asin(Math.sqrt(h));
    }

    JsonArray historyGrid(User u, Map<String, Object> f) {
        Set<String> omit = new HashSet<>(list(f, "ommited[]"));
        List<Chat> l = new ArrayList<>();
        for (Chat c : chats.values()) if (c.has(u.id) && !c.state.equals("withdrawn") && !omit.contains(String.valueOf(c.id))) l.add(c);
        l.sort((x, y) -> Long.compare(y.last, x.last));
        SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        JsonArray r = new JsonArray();
        for (Chat c : l.subList(0, Math.min(PAGE, l.size()))) {
            JsonObject j = grid(users.get(c.other(u.id)));
            j.addProperty("chatId", c.id);
            j.addProperty("datetime", d.format(new Date(c.last)));
            r.add(j);
        }
        return r;
    }

    JsonObject groups(int uid, int page) {
        User u = users.get(uid);
        List<Integer> g = u == null ? List.of() : u.groups;
        int per = 2, pages = Math.max(1, (g.size() + per - 1) / per), from = Math.min((page - 1) * per, g.size());
        return o("paging", o("current", page, "first", 1, "last", pages, "next", page < pages ? page + 1 : null,
                "pageCount", pages, "itemCountPerPage", per), "data", groupsJson(g.subList(from, Math.min(from + per, g.size()))));
    }

    JsonObject abuse(User u, String kind, int id, Map<String, Object> f) {
        JsonObject reasons = locale.getAsJsonObject("abuses").getAsJsonObject(kind);
        String reason = str(f, "abuse_message");
        if (reasons == null || reason == null || !reasons.has(reason)) return o("status", false, "message", "Unknown abuse reason");
        boolean ok = kind.equals("chat") ? chats.containsKey(id) && chats.get(id).has(u.id)
                : !kind.equals("user") || users.containsKey(id) && id != u.id;
        if (!ok) return o("status", false, "message", "Nothing to report");
        reports.add(o("reporter", u.id, "kind", kind, "target", id, "reason", Integer.parseInt(reason), "datetime", rfc()));
        return o("status", true, "message", "Abuse reported");
    }

    // ---- chats ----

    int statusFor(Chat c, int v) {
        if (!c.has(v) || c.left.contains(v)) return -1;
        switch (c.state) {
            case "pending":
                return v == c.a ? 0 : 4;
            case "open":
                return 2;
            case "rejected":
                return v == c.a ? 3 : -1;
            case "closed":
                return 3;
            default:
                return -1;
        }
    }

    /** Frames a viewer may see: no profile changes of his own, no answer or "waiting for you" frame for the invitee. */
    List<JsonObject> visible(Chat c, int v) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject m : c.msgs) {
            int t = m.get("type").getAsInt(), from = m.get("from").getAsInt();
            if ((t >= 5 && t <= 17 || t == 20) && from == v || (t == 2 || t == 19) && v != c.a) continue;
            r.add(m);
        }
        return r;
    }

    JsonObject entries(List<JsonObject> frames) {
        JsonObject r = new JsonObject();
        for (JsonObject m : frames) {
            JsonObject e = m.deepCopy();
            JsonElement p = e.remove("messageParams");
            if (p != null) e.add("params", p);
            e.addProperty("nickname", users.get(m.get("from").getAsInt()).nick);
            r.add(m.get("hash").getAsString(), e);
        }
        return r;
    }

    JsonObject chatJson(Chat c, int v, int status) {
        User p = users.get(c.other(v));
        JsonObject j = grid(p);
        j.addProperty("chatId", c.id);
        j.addProperty("chatStatus", status);
        j.addProperty("nickuri", p.nick.toLowerCase());
        j.addProperty("avatarChatUser", p.avatar);
        j.addProperty("isGroupsCommon", !Collections.disjoint(p.groups, users.get(v).groups));
        j.addProperty("chatWallpaper", c.wallpaper);
        List<JsonObject> vis = visible(c, v);
        j.add("chatHistory", entries(vis.subList(Math.max(0, vis.size() - PAGE), vis.size())));
        j.add("game", c.game != null && (c.game.status == 0 || c.game.status == 2) ? gameJson(c.game) : new JsonPrimitive(false));
        if (!vis.isEmpty()) {
            JsonObject m = vis.get(vis.size() - 1);
            j.add("lastMessage", o("message", m.get("message"), "params", m.get("messageParams")));
        }
        return j;
    }

    JsonObject history(User u, int cid, String hash) {
        Chat c = chats.get(cid);
        if (c == null || !c.has(u.id)) return new JsonObject();
        List<JsonObject> vis = visible(c, u.id);
        int end = vis.size();
        if (hash != null) {
            end = -1;
            for (int i = 0; i < vis.size(); i++) if (vis.get(i).get("hash").getAsString().equals(hash)) end = i;
            if (end < 0) return new JsonObject();
        }
        return entries(vis.subList(Math.max(0, end - PAGE), end));
    }

    Chat openChat(int a, int b) {
        for (Chat c : chats.values()) if (c.has(a) && c.has(b) && (c.state.equals("pending") || c.state.equals("open"))) return c;
        return null;
    }

    JsonObject chatInvitation(User u, int bid) {
        User b = users.get(bid);
        String err = b == null ? "User does not exist" : b.id == u.id ? "You cannot invite yourself"
                : b.ban != null ? "User is not available" : openChat(u.id, b.id) != null ? "You already have a chat with this user" : null;
        if (err != null) return o("status", 0, "message", err, "data", o("message", err));
        if (b.refuse > 0) return o("status", b.refuse, "message", "");
        Chat c = new Chat();
        c.id = nextChat++;
        c.a = u.id;
        c.b = b.id;
        c.wallpaper = base + "/img/wallpapers/w" + (1 + c.id % 3) + ".jpg";
        chats.put(c.id, c);
        JsonObject w = frame(c, 19, u.id, b.id, "Waiting for %1 to accept the invitation", List.of(b.nick), null);
        store(c, w);
        emit(b.id, "serverInvitation", nested(o("chatId", c.id, "active", true, "chatWallpaper", c.wallpaper, "userData", grid(u), "datetime", rfc())));
        JsonObject d = chatJson(c, u.id, 0);
        d.add("waitMessage", w);
        d.add("gamesTimeouts", GSON.toJsonTree(new int[]{0, 0, 0}));
        d.addProperty("chatReady", 0);
        d.addProperty("message", "");
        return o("status", 1, "message", "", "data", d);
    }

    JsonObject chatImage(User u, Map<String, Object> f) {
        Integer cid = parse(str(f, "chat_id"));
        Chat c = cid == null ? null : chats.get(cid);
        Object img = f.get("message_media_id");
        if (c == null || !c.has(u.id) || !c.state.equals("open")) return o("status", false, "message", "Chat is not active");
        if (!(img instanceof byte[]) || ((byte[]) img).length == 0) return o("status", false, "message", "No image sent");
        if (((byte[]) img).length > 5 << 20) return o("status", false, "message", "Image is too large");
        String name = "p" + c.id + "x" + nextSeq++ + ext((byte[]) img);
        uploads.put(name, (byte[]) img);
        JsonObject fr = frame(c, 4, u.id, c.other(u.id), "", null,
                o("mediaUrl", base + "/img/photo/0/" + name, "previewUrl", base + "/img/photo/1/" + name));
        store(c, fr);
        emit(c.a, "serverMessage", nested(fr));
        emit(c.b, "serverMessage", nested(fr));
        return o("status", true);
    }

    JsonObject frame(Chat c, int type, int from, int to, String msg, List<String> params, JsonObject data) {
        JsonObject f = o("type", type, "message", msg, "from", from, "to", to, "chatId", c.id,
                "hash", "s" + c.id + "n" + nextSeq++, "datetime", rfc());
        if (params != null) f.add("messageParams", GSON.toJsonTree(params));
        if (data != null) f.add("data", data);
        return f;
    }

    void store(Chat c, JsonObject f) {
        c.msgs.add(f);
        c.last = System.currentTimeMillis();
    }

    // ---- games ----

    JsonObject gameInvitation(User u, int cid, int type) {
        Chat c = chats.get(cid);
        if (c == null || !c.has(u.id) || !c.state.equals("open") || type < 0 || type > 2) return o("status", 0);
        Game g = c.game;
        if (g != null && (g.status == 0 || g.status == 2)) {
            if (g.status == 0 && g.from != u.id && g.type != type) return o("status", 1, "data", o("gameId", g.id, "game", gameJson(g)));
            return o("status", 3);
        }
        long left = c.cooldown[type] - System.currentTimeMillis();
        if (left > 0) return o("status", 1, "data", o("gameId", 0, "limitTimeout", (left + 999) / 1000));
        g = new Game();
        g.id = nextGame++;
        g.chatId = c.id;
        g.type = type;
        g.from = u.id;
        g.to = c.other(u.id);
        games.put(g.id, g);
        c.game = g;
        emit(g.to, "serverGameInvitation", nested(invitation(g, true)));
        return o("status", 1, "data", o("gameId", g.id));
    }

    JsonObject invitation(Game g, boolean active) {
        return o("chatId", g.chatId, "gameId", g.id, "type", g.type, "from", g.from, "to", g.to, "active", active,
                "status", g.status, "datetime", rfc());
    }

    JsonObject gameJson(Game g) {
        JsonObject j = o("gameId", g.id, "type", g.type, "from", g.from, "to", g.to, "status", g.status);
        if (g.status >= 2) j.add("questions", questionsJson(g));
        return j;
    }

    JsonArray questionsJson(Game g) {
        JsonArray a = new JsonArray();
        for (JsonObject q : g.questions) {
            JsonObject j = q.deepCopy();
            JsonObject ans = g.answers.get(q.get("id").getAsInt());
            j.add("userAnswer", ans == null ? new JsonObject() : ans.deepCopy());
            a.add(j);
        }
        return a;
    }

    List<JsonObject> pick(int type) {
        List<JsonObject> b = bank.get(type), r = new ArrayList<>();
        for (int i = 0; i < (type == 1 ? 3 : 1); i++) r.add(b.get(qNext[type]++ % b.size()));
        return r;
    }

    // ---- locale ----

    JsonObject buildLocale(JsonObject src) {
        JsonArray se = new JsonArray();
        for (JsonElement e : src.getAsJsonArray("statusEmoticons")) {
            JsonObject s = e.getAsJsonObject().deepCopy();
            JsonArray g = new JsonArray();
            for (String n : new String[]{"none", "man", "woman"})
                g.add(o("name", n, "filename", base + "/img/status/20/" + s.get("id").getAsInt() + ".png"));
            s.add("genres", g);
            se.add(s);
        }
        JsonObject ce = new JsonObject();
        List<String[]> maps = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : src.getAsJsonObject("chatEmoticons").entrySet()) {
            JsonObject c = e.getValue().getAsJsonObject().deepCopy();
            c.addProperty("src", base + "/img/emot/20/" + e.getKey() + ".png");
            ce.add(e.getKey(), c);
            for (JsonElement m : c.getAsJsonArray("map")) maps.add(new String[]{m.getAsString(), e.getKey()});
        }
        maps.sort((x, y) -> y[0].length() - x[0].length());
        JsonArray ord = new JsonArray();
        StringBuilder re = new StringBuilder();
        for (String[] m : maps) {
            ord.add(o("map", m[0], "id", Integer.parseInt(m[1])));
            re.append(re.length() > 0 ? "|" : "").append(Pattern.quote(m[0]));
        }
        JsonObject msgs = src.getAsJsonObject("messages").deepCopy();
        for (JsonElement t : src.getAsJsonArray("genderedMessages"))
            for (String g : GAMES)
                for (String tag : new String[]{"UNKNOWN", "MAN", "WOMAN"}) {
                    String s = t.getAsString().replace("{game}", g);
                    msgs.addProperty(s.replace("[X]", "[" + tag + "]"), s.replace(" [X]", ""));
                }
        return o("statusEmoticons", se, "chatEmoticons", ce, "chatEmoticonsMapExecOrdered", ord,
                "chatEmoticonsGlobalRegexp", "(" + re + ")", "abuses", src.get("abuses"),
                "userLanguages", src.get("userLanguages"), "messages", msgs);
    }

    // ---- socket output ----

    void emit(int uid, String name, JsonElement args) {
        String s = GSON.toJson(o("name", name, "args", args));
        for (WebSocket c : sock.getConnections()) {
            if (!Integer.valueOf(uid).equals(c.getAttachment())) continue;
            try {
                c.send(s);
            } catch (RuntimeException ignored) {
                // closed meanwhile
            }
        }
    }

    static JsonArray nested(JsonObject o) {
        JsonArray in = new JsonArray(), out = new JsonArray();
        in.add(o);
        out.add(in);
        return out;
    }

    static JsonArray flat(JsonObject o) {
        JsonArray a = new JsonArray();
        a.add(o);
        return a;
    }

    // ---- small helpers ----

    JsonElement read(String name) {
        try {
            return JsonParser.parseString(Files.readString(data.resolve(name)));
        } catch (IOException e) {
            throw new IllegalStateException("seed file " + data.resolve(name).toAbsolutePath(), e);
        }
    }

    static JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i < kv.length; i += 2)
            j.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : GSON.toJsonTree(kv[i + 1]));
        return j;
    }

    static String rfc() {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date());
    }

    static String sv(JsonObject j, String k) {
        JsonElement e = j.get(k);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static int iv(JsonObject j, String k, int def) {
        try {
            return j.get(k).getAsInt();
        } catch (RuntimeException e) {
            return def;
        }
    }

    static Integer parse(String s) {
        try {
            return Integer.valueOf(s.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    static Double dbl(String s) {
        try {
            return Double.valueOf(s.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    static int num(String s) {
        Integer i = parse(s);
        return i == null ? -1 : i;
    }

    static String ext(byte[] b) {
        return b.length > 2 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8 ? ".jpg" : ".png";
    }

    static String dec(String s) {
        try {
            return s.contains("%") ? URLDecoder.decode(s, UTF_8) : s;
        } catch (RuntimeException e) {
            return s;
        }
    }

    static String str(Map<String, Object> f, String k) {
        Object v = f.get(k);
        return v instanceof String ? (String) v : null;
    }

    @SuppressWarnings("unchecked")
    static List<String> list(Map<String, Object> f, String k) {
        Object v = f.get(k);
        return v instanceof List ? (List<String>) v : List.of();
    }

    /** Body fields: urlencoded (lenient, values as sent; "x[]" keys collect into lists) or multipart (files as byte[]). */
    @SuppressWarnings("unchecked")
    static Map<String, Object> fields(HttpExchange x, byte[] body) {
        Map<String, Object> r = new LinkedHashMap<>();
        String ct = x.getRequestHeaders().getFirst("Content-Type");
        if (ct != null && ct.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
            Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
            if (!bm.find()) return r;
            byte[] d = ("--" + bm.group(1)).getBytes(UTF_8);
            int pos = indexOf(body, d, 0);
            while (pos >= 0) {
                int start = pos + d.length;
                if (start + 1 >= body.length || body[start] == '-' && body[start + 1] == '-') break;
                start += 2;
                int next = indexOf(body, d, start), head = indexOf(body, "\r\n\r\n".getBytes(UTF_8), start);
                if (next < 0 || head < 0 || head > next) break;
                String h = new String(body, start, head - start, UTF_8);
                byte[] content = Arrays.copyOfRange(body, head + 4, Math.max(head + 4, next - 2));
                Matcher n = Pattern.compile("(?i)[; ]name=\"([^\"]*)\"").matcher(h);
                if (n.find()) r.put(n.group(1), h.toLowerCase(Locale.ROOT).contains("filename=") ? content : new String(content, UTF_8));
                pos = next;
            }
            return r;
        }
        for (String kv : new String(body, UTF_8).split("&")) {
            if (kv.isEmpty()) continue;
            int e = kv.indexOf('=');
            String k = dec(e < 0 ? kv : kv.substring(0, e)), v = dec(e < 0 ? "" : kv.substring(e + 1));
            if (k.endsWith("[]")) ((List<String>) r.computeIfAbsent(k, z -> new ArrayList<String>())).add(v);
            else r.put(k, v);
        }
        return r;
    }

    static int indexOf(byte[] a, byte[] p, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - p.length; i++) {
            for (int j = 0; j < p.length; j++) if (a[i + j] != p[j]) continue outer;
            return i;
        }
        return -1;
    }
}
