// Stand-in for the Facebook SDK's Session (sign-in): opening for read goes CREATED -> OPENING -> OPENED with a fixed
// access token (setAccessToken changes it; null makes the login fail), callbacks posted to the main looper; no UI.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Session {

    public static final String DEFAULT_ACCESS_TOKEN = "fb-token-1";
    private static final String KEY_STATE = "com.facebook.Session.state";
    private static final String KEY_TOKEN = "com.facebook.Session.token";
    private static final String KEY_PERMISSIONS = "com.facebook.Session.permissions";

    private static Session sActiveSession;
    private static String sAccessToken = DEFAULT_ACCESS_TOKEN;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        private StatusCallback mCallback;
        private List<String> mPermissions = Collections.emptyList();

        public OpenRequest(Fragment fragment) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            mCallback = callback;
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            mPermissions = permissions;
            return this;
        }
    }

    public static class NewPermissionsRequest {
        private final List<String> mPermissions;

        public NewPermissionsRequest(Fragment fragment, List<String> permissions) {
            mPermissions = permissions;
        }
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();
    private final List<String> mPermissions = new ArrayList<String>();
    private SessionState mState = SessionState.CREATED;
    private String mToken;

    /**
     * The context is ignored here. The SDK's Session reads the application ID from the manifest
     * metadata and fails without one.
     */
    public Session(Context context) {
    }

    /** The token the next login hands out; null makes logins fail. */
    public static void setAccessToken(String token) {
        sAccessToken = token;
    }

    /** Forgets the active session and restores the default token (for tests). */
    public static void reset() {
        sActiveSession = null;
        sAccessToken = DEFAULT_ACCESS_TOKEN;
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    /**
     * Here allowLoginUI is ignored and the session is always made active and opened. The SDK
     * returns null without opening when login UI is not allowed and no cached token exists.
     */
    public static Session openActiveSession(Context context, Fragment fragment, boolean allowLoginUI,
            StatusCallback callback) {
        Session session = new Session(context);
        setActiveSession(session);
        session.openForRead(new OpenRequest(fragment).setCallback(callback));
        return session;
    }

    public static void saveSession(Session session, Bundle bundle) {
        if (session != null && bundle != null) {
            bundle.putString(KEY_STATE, session.mState.name());
            bundle.putString(KEY_TOKEN, session.mToken);
            bundle.putStringArrayList(KEY_PERMISSIONS, new ArrayList<String>(session.mPermissions));
        }
    }

    public static Session restoreSession(Context context, TokenCachingStrategy cachingStrategy, StatusCallback callback,
            Bundle bundle) {
        if (bundle == null || bundle.getString(KEY_STATE) == null) {
            return null;
        }
        Session session = new Session(context);
        session.mState = SessionState.valueOf(bundle.getString(KEY_STATE));
        session.mToken = bundle.getString(KEY_TOKEN);
        List<String> permissions = bundle.getStringArrayList(KEY_PERMISSIONS);
        if (permissions != null) {
            session.mPermissions.addAll(permissions);
        }
        session.addCallback(callback);
        return session;
    }

    public synchronized void addCallback(StatusCallback callback) {
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public synchronized void removeCallback(StatusCallback callback) {
        mCallbacks.remove(callback);
    }

    public void openForRead(OpenRequest request) {
        // A second open while opening or opened is silently ignored here, whereas the SDK throws
        // UnsupportedOperationException.
        if (isOpened() || mState == SessionState.OPENING) {
            return;
        }
        addCallback(request.mCallback);
        setState(SessionState.OPENING, null);
        final List<String> permissions = request.mPermissions;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                String token = sAccessToken;
                if (token == null) {
                    setState(SessionState.CLOSED_LOGIN_FAILED, new Exception("login failed"));
                    return;
                }
                mToken = token;
                mPermissions.clear();
                mPermissions.addAll(permissions);
                setState(SessionState.OPENED, null);
            }
        });
    }

    public void requestNewReadPermissions(NewPermissionsRequest request) {
        // On a session that is not open this returns quietly, unlike the SDK, which throws
        // UnsupportedOperationException.
        if (!isOpened()) {
            return;
        }
        for (String permission : request.mPermissions) {
            if (!mPermissions.contains(permission)) {
                mPermissions.add(permission);
            }
        }
        setState(SessionState.OPENED_TOKEN_UPDATED, null);
    }

    // No login activity is started here, so no result belongs to this session.
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    private void setState(final SessionState state, final Exception exception) {
        mState = state;
        final List<StatusCallback> callbacks;
        synchronized (this) {
            callbacks = new ArrayList<StatusCallback>(mCallbacks);
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (StatusCallback callback : callbacks) {
                    callback.call(Session.this, state, exception);
                }
            }
        });
    }

    public boolean isOpened() {
        return mState == SessionState.OPENED || mState == SessionState.OPENED_TOKEN_UPDATED;
    }

    public boolean isClosed() {
        return mState == SessionState.CLOSED || mState == SessionState.CLOSED_LOGIN_FAILED;
    }

    public String getAccessToken() {
        return mToken;
    }

    public List<String> getPermissions() {
        return Collections.unmodifiableList(new ArrayList<String>(mPermissions));
    }

    @Override
    public String toString() {
        return "Session{state:" + mState + ", token:" + mToken + "}";
    }
}
