// Stand-in for android-websockets' SocketIOClient over Java-WebSocket: one text frame per event, {"name":…,"args":[…]},
// both ways; an http/https node URL is dialled as ws/wss. Callbacks run on the socket's own thread.
package com.codebutler.android_websockets;

import android.util.Log;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class SocketIOClient {

    private static final String TAG = "SocketIOClient";
    private static final int CONNECT_TIMEOUT_MS = 15000;

    public static interface Handler {
        void onConnect();

        void on(String event, JSONArray arguments);

        void onDisconnect(int code, String reason);

        void onError(Exception error);
    }

    private final URI mUri;
    private final Handler mHandler;
    private WebSocketClient mClient;
    // Set once the handler got onDisconnect/onError, or the app called disconnect(): nothing is reported after that.
    private volatile boolean mFinished;

    public SocketIOClient(URI uri, Handler handler) {
        mUri = uri;
        mHandler = handler;
    }

    static URI toWebSocketUri(URI uri) {
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme)) {
            return URI.create("ws" + uri.toString().substring(scheme.length()));
        } else if ("https".equalsIgnoreCase(scheme)) {
            return URI.create("wss" + uri.toString().substring(scheme.length()));
        }
        return uri;
    }

    /** Starts connecting on the socket's own thread and returns at once. */
    public synchronized void connect(String userAgent) {
        if (mClient != null || mFinished) {
            return;
        }
        // The URI is dialled straight as a WebSocket, with no heartbeats. The real client first
        // does an HTTP handshake under socket.io/1/ to get a session id, and it answers the
        // server's heartbeats.
        URI target = toWebSocketUri(mUri);
        Map<String, String> headers = new HashMap<String, String>();
        if (userAgent != null) {
            headers.put("User-Agent", userAgent);
        }
        mClient = new WebSocketClient(target, new Draft_6455(), headers, CONNECT_TIMEOUT_MS) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                if (mFinished) {
                    // disconnect() came before the socket opened.
                    close();
                    return;
                }
                try {
                    mHandler.onConnect();
                } catch (RuntimeException e) {
                    Log.e(TAG, "onConnect handler failed", e);
                }
            }

            @Override
            public void onMessage(String message) {
                if (mFinished) {
                    return;
                }
                String name;
                JSONArray args;
                try {
                    JSONObject frame = new JSONObject(message);
                    name = frame.optString("name", "");
                    args = frame.optJSONArray("args");
                } catch (JSONException e) {
                    Log.w(TAG, "not an event frame: " + message);
                    return;
                }
                if (name.length() == 0) {
                    Log.w(TAG, "event without a name: " + message);
                    return;
                }
                try {
                    mHandler.on(name, args != null ? args : new JSONArray());
                } catch (RuntimeException e) {
                    Log.e(TAG, "handler failed on " + name, e);
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                if (finish()) {
                    mHandler.onDisconnect(code, reason);
                }
            }

            @Override
            public void onError(Exception ex) {
                reportError(ex);
            }
        };
        mClient.connect();
    }

    private boolean finish() {
        synchronized (this) {
            if (mFinished) {
                return false;
            }
            mFinished = true;
        }
        return true;
    }

    private void reportError(Exception error) {
        if (finish()) {
            closeQuietly();
            mHandler.onError(error);
        }
    }

    private void closeQuietly() {
        WebSocketClient client;
        synchronized (this) {
            client = mClient;
        }
        if (client != null) {
            try {
                client.close();
            } catch (RuntimeException e) {
                Log.w(TAG, "close failed", e);
            }
        }
    }

    /** Sends one event frame; dropped when the socket is not open (the caller resends). */
    public void emit(String name, JSONArray args) throws JSONException {
        JSONObject frame = new JSONObject();
        frame.put("name", name);
        frame.put("args", args != null ? args : new JSONArray());
        WebSocketClient client;
        synchronized (this) {
            client = mClient;
        }
        if (client == null || mFinished || !client.isOpen()) {
            Log.d(TAG, "not connected, dropped " + name);
            return;
        }
        try {
            client.send(frame.toString());
        } catch (RuntimeException e) {
            Log.d(TAG, "send failed, dropped " + name, e);
        }
    }

    /** Closes the socket in any state; the handler hears nothing more from this client. */
    public void disconnect() throws IOException {
        synchronized (this) {
            mFinished = true;
        }
        closeQuietly();
    }
}
