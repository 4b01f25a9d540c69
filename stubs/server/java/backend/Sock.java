// Backend replacement, socket endpoint: one text frame per event, {"name":…,"args":[…]} both ways (Java-WebSocket).
// Handles the client's events (auth, chat messages, invitation answers, closing, games, push) on Backend's state.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static backend.Backend.flat;
import static backend.Backend.iv;
import static backend.Backend.nested;
import static backend.Backend.o;
import static backend.Backend.rfc;
import static backend.Backend.sv;

class Sock extends WebSocketServer {

    final Backend b;
    final CountDownLatch up = new CountDownLatch(1);

    Sock(Backend b) {
        super(new InetSocketAddress(0));
        this.b = b;
        setReuseAddr(true);
        setDaemon(true);
    }

    @Override
    public void onStart() {
        up.countDown();
    }

    @Override
    public void onOpen(WebSocket c, ClientHandshake h) {
    }

    @Override
    public void onClose(WebSocket c, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket c, Exception e) {
        if (c == null) e.printStackTrace();
    }

    @Override
    public void onMessage(WebSocket c, String text) {
        try {
            JsonObject f = JsonParser.parseString(text).getAsJsonObject();
            JsonArray args = f.has("args") && f.get("args").isJsonArray() ? f.getAsJsonArray("args") : new JsonArray();
            JsonElement a = args.size() > 0 ? args.get(0) : null;
            if (a != null && a.isJsonArray() && a.getAsJsonArray().size() > 0) a = a.getAsJsonArray().get(0);
            on(c, f.get("name").getAsString(), a != null && a.isJsonObject() ? a.getAsJsonObject() : new JsonObject());
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    void on(WebSocket c, String name, JsonObject a) {
        synchronized (b) {
            if (name.equals("clientAuthentication")) {
                Backend.User u = b.sessionUser(sv(a, "token"));
                if (u == null || u.ban != null) return; // no answer: the client resends
                c.setAttachment(u.id);
                c.send(Backend.GSON.toJson(o("name", "serverAuthenticationResponse", "args", flat(o("status", true, "userId", u.id)))));
                return;
            }
            Object att = c.getAttachment();
            Backend.User u = att instanceof Integer ? b.users.get(att) : null;
            if (u == null || u.ban != null) return; // unauthenticated: ignored, the client resends
            u.lastSeen = System.currentTimeMillis();
            switch (name) {
                case "clientMessage": message(u, a); break;
                case "clientInvitationResponse": invitationResponse(u.id, a); break;
                case "clientCloseChat": close(u, a); break;
                case "clientGameInvitationResponse": gameResponse(u.id, a); break;
                case "clientGameAnswer": answer(u.id, a); break;
                case "clientGameCancel": cancel(u.id, a); break;
                case "clientRegisterPush":
                    b.pushDevices.put(sv(a, "deviceId"), o("userId", u.id, "deviceId", sv(a, "deviceId"),
                            "deviceToken", sv(a, "deviceToken"), "deviceLang", sv(a, "deviceLang")));
                    b.emit(u.id, "serverRegisterPushDeliveryStatus", flat(o("status", true)));
                    break;
                case "clientUnregisterPush":
                    JsonObject gone = b.pushDevices.remove(sv(a, "deviceId"));
                    if (gone != null) b.pushGone.add(gone);
                    b.emit(u.id, "serverUnregisterPushDeliveryStatus", flat(o("status", true)));
                    break;
                default:
            }
        }
    }

    void message(Backend.User u, JsonObject a) {
        int cid = iv(a, "chatId", -1), me = u.id;
        String hash = sv(a, "hash"), text = sv(a, "message");
        Backend.Chat c = b.chats.get(cid);
        JsonObject ack = o("chatId", cid, "status", true, "hash", hash, "datetime", rfc());
        Integer err = null;
        if (c == null) err = 7;
        else if (!c.has(me) || iv(a, "from", me) != me) err = 2;
        else if (iv(a, "to", -1) != c.other(me)) err = 3;
        else if (iv(a, "type", 1) != 1) err = 4;
        else if (hash == null || !hash.matches("[A-Za-z0-9]{1,100}")) err = 5;
        else {
            JsonObject old = null;
            for (JsonObject m : c.msgs) if (hash.equals(m.get("hash").getAsString())) old = m;
            if (old != null) ack.add("datetime", old.get("datetime")); // duplicate: ack again
            else if (text == null || text.isEmpty() || text.length() > 2000) err = 6;
            else if (!c.state.equals("open")) err = 7;
            else {
                JsonObject f = o("type", 1, "message", text, "from", me, "to", c.other(me), "chatId", cid, "hash", hash, "datetime", ack.get("datetime"));
                b.store(c, f);
                b.emit(c.other(me), "serverMessage", nested(f));
            }
        }
        if (err != null) {
            ack.addProperty("status", false);
            ack.addProperty("errorCode", err);
        }
        b.emit(me, "serverMessageDeliveryStatus", flat(ack));
    }

    void invitationResponse(int me, JsonObject a) {
        int cid = iv(a, "chatId", -1);
        boolean resp = a.has("response") && a.get("response").getAsBoolean();
        Backend.Chat c = b.chats.get(cid);
        JsonObject ack = o("chatId", cid, "status", true, "response", resp, "datetime", rfc());
        Integer err = c == null ? Integer.valueOf(6) : c.b != me ? Integer.valueOf(5) : !c.state.equals("pending") ? Integer.valueOf(7) : null;
        if (err == null) respond(c, resp);
        else {
            ack.addProperty("status", false);
            ack.addProperty("errorCode", err);
        }
        b.emit(me, "serverInvitationResponseDeliveryStatus", nested(ack));
    }

    /** The invitee accepts or refuses; the inviter gets the type 2 frame that flips his chat. */
    void respond(Backend.Chat c, boolean accept) {
        c.state = accept ? "open" : "rejected";
        if (!accept) c.left.add(c.b);
        JsonObject f = b.frame(c, 2, c.b, c.a, accept ? "%1 accepted your invitation." : "%1 refused your invitation.",
                List.of(b.users.get(c.b).nick), o("response", accept));
        b.store(c, f);
        b.emit(c.a, "serverMessage", nested(f));
    }

    void close(Backend.User u, JsonObject a) {
        int cid = iv(a, "chatId", -1), me = u.id;
        Backend.Chat c = b.chats.get(cid);
        JsonObject ack = o("chatId", cid, "status", true, "datetime", rfc());
        if (c == null || !c.has(me)) {
            ack.addProperty("status", false);
            ack.addProperty("errorCode", 4);
        } else if (c.state.equals("pending")) {
            if (me == c.a) {
                c.state = "withdrawn";
                b.emit(c.b, "serverInvitation", nested(o("chatId", c.id, "active", false, "userData", b.grid(u), "datetime", rfc())));
            } else respond(c, false);
        } else if (c.state.equals("open")) {
            c.state = "closed";
            c.left.add(me);
            if (c.game != null) c.game.status = c.game.status == 0 ? 1 : 4;
            c.game = null;
            JsonObject f = b.frame(c, 3, me, c.other(me), "%1 has left the chat.", List.of(u.nick), null);
            b.store(c, f);
            b.emit(c.other(me), "serverMessage", nested(f));
        } else c.left.add(me);
        b.emit(me, "serverResponseCloseChatDeliveryStatus", nested(ack));
    }

    void gameResponse(int me, JsonObject a) {
        int gid = iv(a, "gameId", -1);
        boolean resp = a.has("response") && a.get("response").getAsBoolean();
        Backend.Game g = b.games.get(gid);
        JsonObject ack = o("chatId", g == null ? iv(a, "chatId", -1) : g.chatId, "gameId", gid, "type", g == null ? null : g.type,
                "status", true, "response", resp, "datetime", rfc());
        Integer err = g == null ? Integer.valueOf(-1) : me != g.to ? Integer.valueOf(4) : null;
        if (err == null) {
            if (g.status == 2 && resp) ack.add("data", b.questionsJson(g)); // duplicate accept
            else if (g.status != 0) err = 8;
            else {
                g.status = resp ? 2 : 1;
                if (resp) {
                    g.questions = b.pick(g.type);
                    ack.add("data", b.questionsJson(g));
                } else b.chats.get(g.chatId).game = null;
                JsonObject r = o("chatId", g.chatId, "gameId", g.id, "type", g.type, "response", resp, "datetime", rfc());
                if (resp) r.add("data", b.questionsJson(g));
                b.emit(g.from, "serverGameInvitationResponse", nested(r));
            }
        }
        if (err != null) {
            ack.addProperty("status", false);
            ack.addProperty("errorCode", err);
        }
        b.emit(me, "serverGameInvitationResponseDeliveryStatus", nested(ack));
    }

    void answer(int me, JsonObject a) {
        int gid = iv(a, "gameId", -1), qid = iv(a, "questionId", -1);
        JsonElement ans = a.get("answer");
        Backend.Game g = b.games.get(gid);
        JsonObject ack = o("chatId", g == null ? iv(a, "chatId", -1) : g.chatId, "gameId", gid, "questionId", qid,
                "answer", ans, "errorCode", 0, "datetime", rfc());
        JsonObject q = null;
        if (g != null) for (JsonObject x : g.questions) if (x.get("id").getAsInt() == qid) q = x;
        String side = g == null ? null : me == g.from ? "from" : me == g.to ? "to" : null;
        int err = 0;
        boolean finished = false;
        if (g == null) err = -1;
        else if (side == null) err = 4;
        else if (q == null) err = 10;
        else {
            JsonObject rec = g.answers.get(qid);
            if (rec != null && rec.has(side)) ack.add("answer", rec.get(side)); // duplicate: ack again
            else if (g.status != 2) err = 8;
            else if (ans == null || ans.isJsonNull()) err = 7;
            else {
                JsonPrimitive v = value(g.type, ans);
                if (v == null) err = 11;
                else {
                    g.answers.computeIfAbsent(qid, k -> new JsonObject()).add(side, v);
                    ack.add("answer", v);
                    finished = true;
                    for (JsonObject x : g.questions) {
                        JsonObject r = g.answers.get(x.get("id").getAsInt());
                        finished &= r != null && r.has("from") && r.has("to");
                    }
                }
            }
        }
        if (err != 0) ack.addProperty("errorCode", err);
        b.emit(me, "serverGameAnswerDeliveryStatus", nested(ack));
        if (finished) finish(g);
    }

    static JsonPrimitive value(int type, JsonElement ans) {
        try {
            if (type == 2) {
                String s = ans.getAsString();
                return s.isEmpty() || s.length() > 500 ? null : new JsonPrimitive(s);
            }
            int v = ans.getAsInt();
            return type == 0 && (v == 1 || v == 2) || type == 1 && (v == 0 || v == 1) ? new JsonPrimitive(v) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Both players answered everything: a result frame to both, and the cooldown for this game type starts. */
    void finish(Backend.Game g) {
        Backend.Chat c = b.chats.get(g.chatId);
        g.status = 3;
        if (c.game == g) c.game = null;
        c.cooldown[g.type] = System.currentTimeMillis() + 30_000;
        String msg = g.type == 1 ? "Who am I? results" : g.questions.get(0).get("question").getAsString();
        JsonObject f = b.frame(c, g.type == 0 ? 22 : g.type == 1 ? 23 : 21, g.from, g.to, msg, null,
                o("gameId", g.id, "questions", b.questionsJson(g)));
        b.store(c, f);
        b.emit(g.from, "serverMessage", nested(f));
        b.emit(g.to, "serverMessage", nested(f));
    }

    void cancel(int me, JsonObject a) {
        int gid = iv(a, "gameId", -1);
        Backend.Game g = b.games.get(gid);
        Backend.Chat c = g == null ? null : b.chats.get(g.chatId);
        JsonObject ack = o("chatId", g == null ? iv(a, "chatId", -1) : g.chatId, "gameId", gid, "errorCode", 0, "datetime", rfc());
        int err = 0;
        if (g == null) err = -1;
        else if (!c.has(me)) err = 4;
        else if (g.status == 0) {
            g.status = 1;
            c.game = null;
            if (me == g.from) b.emit(g.to, "serverGameInvitation", nested(b.invitation(g, false)));
            else b.emit(g.from, "serverGameInvitationResponse", nested(o("chatId", g.chatId, "gameId", g.id, "type", g.type,
                    "response", false, "datetime", rfc())));
        } else if (g.status == 2) {
            g.status = 4;
            c.game = null;
            b.emit(c.other(me), "serverGameCancel", nested(o("chatId", g.chatId, "gameId", g.id, "datetime", rfc())));
        } else err = 8;
        if (err != 0) ack.addProperty("errorCode", err);
        b.emit(me, "serverGameCancelDeliveryStatus", nested(ack));
    }
}
