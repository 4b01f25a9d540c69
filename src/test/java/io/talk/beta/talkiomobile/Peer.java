// Test-side second user: speaks the backend replacement's HTTP (session cookie) and socket protocol like a second phone.
package io.talk.beta.talkiomobile;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

/**
 * Stands in for a second phone in tests, talking to the backend over HTTP with a session cookie
 * and over a JSON socket; session() must run before any call that uses url(), and connect() before
 * any emit().
 */
public class Peer {
    /**
     * Shared by every instance; emit() uses it to turn each value into JSON, so numbers, booleans
     * and strings keep their JSON types.
     */
    static final Gson GSON = new Gson();
    /**
     * Counts sends across all Peer instances so two peers sending in the same millisecond still
     * get different hashes.
     */
    static final AtomicInteger SENT = new AtomicInteger();
    /**
     * Root of every HTTP call, always the local machine on the port passed in.
     */
    public final String base;
    /**
     * Both are filled by session(): http() sends the cookie on every later call, and connect()
     * authenticates the socket with the token.
     */
    public String cookie, token;
    /**
     * id is this peer's user id from the session; code is the status of the most recent http()
     * call and is overwritten by each one.
     */
    public int id, code;
    /**
     * Endpoint map from the session answer; url() looks names up here, and connect() takes the
     * first entry of its "node" array.
     */
    public JsonObject urls;
    /** Received socket events, {"name": …, "args": […]}, oldest first; await() takes them out. */
    public final List<JsonObject> events = new ArrayList<>();
    /**
     * Stays null until connect(); emit() calls send on it, so emitting before connect() fails.
     */
    WebSocketClient ws;

    public Peer(int port) {
        base = "http://localhost:" + port;
    }

    public JsonObject session() throws IOException {
        // Runs with whatever cookie is already set, so after a login it picks up the logged-in
        // user's session.
        JsonObject r = http("GET", base + "/en_US/api/get-session", null, null).getAsJsonObject();
        JsonObject s = r.getAsJsonObject("session");
        if (s == null) return r; // 403 banned
        token = s.get("value").getAsString();
        cookie = s.get("key").getAsString() + "=" + token;
        id = r.getAsJsonObject("userData").get("id").getAsInt();
        urls = r.getAsJsonObject("urls");
        return r;
    }

    /**
     * Depends on urls, so session() must have run first.
     */
    public JsonObject register(String email, String pass) throws IOException {
        return form(url("register"), "user_email", email, "user_password", pass, "user_password_repeat", pass, "allow_marketing", "false");
    }

    /** Logs in and reloads the session, as the app does. */
    public JsonObject login(String email, String pass) throws IOException {
        // The form call alone leaves token, id and urls from the anonymous session; the session()
        // call afterwards replaces them with the logged-in user's values.
        JsonObject r = form(url("loginOldSchool"), "user_email", email, "user_password", pass);
        session();
        return r;
    }

    /** Opens the socket and authenticates; returns once the server has answered. */
    public void connect() throws Exception {
        ws = new WebSocketClient(URI.create(urls.getAsJsonArray("node").get(0).getAsString().replaceFirst("^http", "ws"))) {
            public void onOpen(ServerHandshake h) {
            }

            public void onMessage(String m) {
                // Guarded by the same lock that await() waits on, so notifyAll wakes a waiting
                // await() to rescan the list.
                synchronized (events) {
                    events.add(JsonParser.parseString(m).getAsJsonObject());
                    events.notifyAll();
                }
            }

            public void onClose(int c, String r, boolean remote) {
            }

            public void onError(Exception e) {
            }
        };
        if (!ws.connectBlocking()) throw new IOException("socket connect failed");
        // The whole handshake gets at most 10 seconds, shared across the resends.
        long end = System.currentTimeMillis() + 10000;
        for (long left; (left = end - System.currentTimeMillis()) > 0; ) { // resent each second until answered, as the app's SendingMsgCache does
            emit("clientAuthentication", "token", token);
            // Each wait is capped at what is left of the deadline, so the final attempt cannot run
            // past the 10 seconds.
            if (await("serverAuthenticationResponse", Math.min(1000, left)) != null) return;
        }
        throw new IOException("socket auth failed");
    }

    public void disconnect() {
        // Does nothing if connect() never ran.
        if (ws != null) ws.close();
    }

    public JsonObject invite(int userId) throws IOException {
        return http("GET", url("chatInvitation") + "/id/" + userId, null, null).getAsJsonObject();
    }

    public void respond(int chatId, int inviterId, boolean accept) {
        // Sends this peer's id as "from", so session() must have set it.
        emit("clientInvitationResponse", "chatId", chatId, "to", inviterId, "from", id, "response", accept);
    }

    public String send(int chatId, int to, String text) {
        // For chat 5, user 7, recipient 9 and counter 3 the hash is "h5q" + current millis +
        // "79n3"; the counter suffix keeps it distinct when millis, ids and chat repeat.
        String hash = "h" + chatId + "q" + System.currentTimeMillis() + id + to + "n" + SENT.incrementAndGet(); // unique within a millisecond too
        emit("clientMessage", "chatId", chatId, "to", to, "from", id, "response", true, "type", 1, "hash", hash, "message", text);
        return hash;
    }

    public void close(int chatId, int to) {
        emit("clientCloseChat", "chatId", chatId, "to", to, "from", id);
    }

    public JsonObject gameInvite(int chatId, int type) throws IOException {
        // The endpoint URL holds "${chatId}" and "${gameType}" placeholders, which are replaced
        // literally with the numbers.
        return http("GET", url("gameInvitation").replace("${chatId}", "" + chatId).replace("${gameType}", "" + type), null, null).getAsJsonObject();
    }

    public void gameRespond(int chatId, int gameId, int to, boolean accept) {
        emit("clientGameInvitationResponse", "gameId", gameId, "to", to, "from", id, "chatId", chatId, "response", accept);
    }

    public void gameAnswer(int chatId, int gameId, int questionId, Object answer) {
        emit("clientGameAnswer", "chatId", chatId, "gameId", gameId, "questionId", questionId, "answer", answer);
    }

    public void gameCancel(int chatId, int gameId) {
        emit("clientGameCancel", "chatId", chatId, "gameId", gameId);
    }

    /** Uploads a photo into a chat (multipart, as the app does). */
    public JsonObject photo(int chatId, byte[] image) throws IOException {
        // The boundary must not occur in the image bytes; including the nanosecond time makes a
        // repeat unlikely.
        String b = "PeerBoundary" + System.nanoTime();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Writes two parts: a plain chat_id field, then the image field with a PNG content type
        // whose bytes follow directly.
        o.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"chat_id\"\r\n\r\n" + chatId + "\r\n--" + b
                + "\r\nContent-Disposition: form-data; name=\"message_media_id\"; filename=\"p.png\"\r\nContent-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        o.write(image);
        // The closing boundary ends with "--", marking the last part.
        o.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return http("POST", url("chatImageMessage"), "multipart/form-data; boundary=" + b, o.toByteArray()).getAsJsonObject();
    }

    /** Waits up to ms for the first event of that name; removes it and returns its payload object (nested or flat), or null. */
    public JsonObject await(String name, long ms) throws InterruptedException {
        // Accepts every payload, so the first event with that name wins.
        return await(name, p -> true, ms);
    }

    public JsonObject await(String name, Predicate<JsonObject> match, long ms) throws InterruptedException {
        // The deadline is fixed once, so rescans after a wakeup do not extend the total wait.
        long end = System.currentTimeMillis() + ms;
        synchronized (events) {
            while (true) {
                // Scans from the oldest event, so among several matches the earliest one is taken.
                for (JsonObject e : events) {
                    JsonArray args = e.getAsJsonArray("args");
                    // An event with empty args is treated as an empty object, so the predicate
                    // still gets a non-null payload.
                    JsonElement p = args.size() > 0 ? args.get(0) : new JsonObject();
                    // Some events wrap their payload in an inner array; only its first element is
                    // used.
                    if (p.isJsonArray()) p = p.getAsJsonArray().get(0);
                    if (e.get("name").getAsString().equals(name) && match.test(p.getAsJsonObject())) {
                        // Removing the event here is safe because the loop returns at once;
                        // removal means a later await() cannot match the same event.
                        events.remove(e);
                        return p.getAsJsonObject();
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                // Waits at most the remaining time and releases the lock so onMessage can add
                // events; on waking it rescans the whole list.
                events.wait(left);
            }
        }
    }

    public void emit(String name, Object... kv) {
        JsonObject a = new JsonObject();
        // kv alternates field name and value; an odd count throws ArrayIndexOutOfBoundsException
        // on the missing value.
        for (int i = 0; i < kv.length; i += 2) a.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        JsonArray args = new JsonArray();
        args.add(a);
        JsonObject f = new JsonObject();
        f.addProperty("name", name);
        f.add("args", args);
        // Frames use the same {"name", "args"} shape as received events, with the fields in a
        // single object as the only argument.
        ws.send(f.toString());
    }

    public String url(String name) {
        // A name absent from urls makes get return null and the call fail with
        // NullPointerException.
        return urls.get(name).getAsString();
    }

    public JsonObject form(String url, String... kv) throws IOException {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2)
            s.append(i > 0 ? "&" : "").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8").replace("+", "%20"));
        return http("POST", url, "application/x-www-form-urlencoded", s.toString().getBytes(StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** One HTTP call with the session cookie; the status goes to code, the JSON body is returned. */
    public JsonElement http(String method, String url, String type, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        // No cookie is sent until session() has set one, which is how the first session request
        // stays anonymous.
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream o = c.getOutputStream()) {
                o.write(body);
            }
        }
        // Recorded before the body is read, so callers can inspect code even when parsing fails.
        code = c.getResponseCode();
        // Statuses of 400 and up are read from the error stream, so error answers are parsed into
        // JSON too.
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
