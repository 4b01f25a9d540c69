/*
 * Keeps one Socket.IO connection from an Android background service to one of several backend
 * nodes and bridges it to the app's EventBus. Each incoming socket event is turned by name into an
 * `Events` object and posted on the bus. The handler methods below update chats and games, or
 * build outgoing frames from app events. Most outgoing frames are queued in `SendingMsgCache`
 * under a string key, and the matching delivery-status handler removes them by that same key.
 * `mConnectionState`, `mNodeId`, `mRetryNumber`, `retryConnection` and `mCheckMismatch` carry the
 * connect, authenticate and reconnect cycle across the socket callbacks and bus events. That cycle
 * is: `ConnectEvent`, then `onConnect`, then `authenticate`, then the auth response; any
 * disconnect or error leads to `retryConnection`.
 */
package io.talk.beta.talkiomobile.services;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import com.codebutler.android_websockets.SocketIOClient;
import com.google.inject.Inject;

import de.greenrobot.event.EventBus;

import io.talk.beta.talkiomobile.Constants;
import io.talk.beta.talkiomobile.R;
import io.talk.beta.talkiomobile.TalkIoApplication;
import io.talk.beta.talkiomobile.api.AbstractApiHandler;
import io.talk.beta.talkiomobile.api.ApiAsyncTask;
import io.talk.beta.talkiomobile.api.ApiResult;
import io.talk.beta.talkiomobile.api.GetCheckMismatchApiHandler;
import io.talk.beta.talkiomobile.api.TalkIoHttpUtils;
import io.talk.beta.talkiomobile.events.Events;
import io.talk.beta.talkiomobile.managers.ChatManager;
import io.talk.beta.talkiomobile.managers.SendingMsgCache;
import io.talk.beta.talkiomobile.managers.SessionManager;
import io.talk.beta.talkiomobile.model.Chat;
import io.talk.beta.talkiomobile.model.FramesMapper;
import io.talk.beta.talkiomobile.model.Message;
import io.talk.beta.talkiomobile.model.QuestionGson;
import io.talk.beta.talkiomobile.model.ServerMessageFrameGson;
import io.talk.beta.talkiomobile.model.User;
import io.talk.beta.talkiomobile.model.api.GameErrorCode;
import io.talk.beta.talkiomobile.model.api.GameGson;
import io.talk.beta.talkiomobile.model.api.GameInvitationGson;
import io.talk.beta.talkiomobile.model.api.IFQuestionGson;
import io.talk.beta.talkiomobile.model.api.ServerErrorsGson;
import io.talk.beta.talkiomobile.model.api.ServerGameInvitationResponseDeliveryStatusGson;
import io.talk.beta.talkiomobile.model.api.ServerGameInvitationResponseGson;
import io.talk.beta.talkiomobile.model.api.ServerMessageDeliveryStatusGson;
import io.talk.beta.talkiomobile.model.api.SessionGson;
import io.talk.beta.talkiomobile.model.api.UserDataGson;
import io.talk.beta.talkiomobile.model.api.UserOnGridGson;
import io.talk.beta.talkiomobile.model.api.WAIQuestionGson;
import io.talk.beta.talkiomobile.model.api.WYRQuestionGson;
import io.talk.beta.talkiomobile.utils.GCMHelper;
import io.talk.beta.talkiomobile.utils.LogUtils;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.service.RoboService;

public class TalkIoService extends RoboService {
    private static final String                 TAG                    = LogUtils.makeLogTag(TalkIoService.class);
    /**
     * Given as the date of a message that this device has just added and is still sending;
     * `Long.MAX_VALUE` milliseconds is the latest date a `Date` can hold.
     */
    public static final Date                    DATE_IN_FUTURE         = new Date(Long.MAX_VALUE);
    /**
     * Gap between pings after the first one, which `onConnect` sends with no delay.
     */
    public static final int                     PING_DELAY_MILLIS      = 300000;   // 5 min
    /**
     * Time `startIdleWait` waits before `mStopIdleRunnable` posts `CloseAllEvent`.
     */
    public static final int                     IDLE_DELAY_MILLIS      = 600000;   // 10 min
    /**
     * Base of the reconnect back-off: delay = 3000 * 4^(mRetryNumber-1). So 750 ms at retry 0,
     * 3000 at 1, 12000 at 2, 48000 at 3 and 192000 at 4.
     */
    public static final int                     SOCKET_RETRY_DELAY_BASE= 3000;
    /**
     * Counts full passes over the node list, not attempts on one node. When `mRetryNumber` reaches
     * this value, `retryConnection` stops the service.
     */
    public static final int                     SOCKET_MAX_RETRY_PER_NODE = 5;
    /**
     * Outgoing frames are added here under a key and removed by the delivery-status handlers using
     * the same key. `onStartCommand` starts it on each service start.
     */
    @Inject
    public SendingMsgCache                      mSendingMsgCache;
    @Inject
    private ChatManager                         mChatManager;
    @Inject
    private SessionManager                      mSessionManager;
    /**
     * Replaced with a new client on every `ConnectEvent` handled while NOT_CONNECTED; null until
     * the first one.
     */
    private SocketIOClient                      mClient;
    /**
     * One callback object, built in `onCreate`, is shared by every client created in the
     * `ConnectEvent` handler.
     */
    private SocketIOClient.Handler              mHandler;
    /**
     * These three `Handler`s are built without a `Looper` argument, so they post to the thread
     * that constructs the service, which for an Android service is the main thread.
     */
    private final Handler                       mPingHandler           = new Handler();
    private final Handler                       mRetryHandler          = new Handler();
    private final Handler                       mStopIdleHandler       = new Handler();
    //node indicates which backend the socket is connected to. It is set to zero again, after reaching last node from nodes gson
    private int                                 mRetryNumber           = 0;
    /**
     * Not reset on a successful connect, so after a later drop the next attempt moves on from the
     * node that last worked.
     */
    private int                                 mNodeId                = 0;
    /**
     * Cleared once all retries fail or on `DisconnectSocketsEvent`; set again only by a fresh
     * `onConnect`. While false, `retryConnection` does nothing.
     */
    private boolean                             retryConnection        = true;
    /**
     * Set by every disconnect or error; the next `ServerAuthenticationResponseEvent` then runs the
     * check-mismatch API call once and clears it. It starts false, so the first connection after
     * `onCreate` skips that call.
     */
    private boolean                             mCheckMismatch         = false;
    /**
     * Moves NOT_CONNECTED to CONNECTED in `onConnect`, then to AUTHORIZED on the authentication
     * response. Any disconnect or error moves it back to NOT_CONNECTED. Only NOT_CONNECTED allows
     * a new client to be created, and the ping chain runs only while it is not NOT_CONNECTED.
     */
    private ConnectionState                     mConnectionState       = ConnectionState.NOT_CONNECTED;

    /**
     * Kept as a field so that `stopIdleWait` can remove exactly the instance that `startIdleWait`
     * posted.
     */
    private Runnable mStopIdleRunnable = new Runnable() {
        @Override
        public void run() {
            EventBus.getDefault().post(new Events.CloseAllEvent());
            Toast.makeText(TalkIoService.this, getString(R.string.connection_lost), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Returning null makes the service start-only; clients cannot bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Each start posts `ConnectEvent`, which the handler ignores unless the state is
     * NOT_CONNECTED, so starting again while connected does not open a second socket.
     * `START_NOT_STICKY` tells Android not to recreate the service after it is killed unless new
     * start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.LOGD(TAG, "onStartCommand:" + intent);
        EventBus.getDefault().post(new Events.ConnectEvent());
        mSendingMsgCache.startIfNotRunning();
        return START_NOT_STICKY;
    }

    /**
     * Creates socket connection handler, registers event bus and starts in foreground.
     */
    @Override
    public void onCreate() {
        // `mHandler` must exist before the first `ConnectEvent` passes it to a new client.
        // Registering on the bus here, before `onStartCommand` runs, lets this service receive the
        // `ConnectEvent` posted there.
        super.onCreate();
        setupSocketConnectionHandler();
        EventBus.getDefault().register(this);
        startWithNotification();
    }

    /**
     * Unregisters event bus
     */
    @Override
    public void onDestroy() {
        // Once unregistered, bus events, including delayed `ConnectEvent`s from `mRetryHandler`,
        // no longer reach this service.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Creates the socket connection callback handler.
     */
    private void setupSocketConnectionHandler() {
        mHandler = new SocketIOClient.Handler() {
            @Override
            public void onConnect() {
                LogUtils.LOGD(TAG, "Connected!");
                // A repeated `onConnect` while CONNECTED or AUTHORIZED is ignored; otherwise a
                // second ping chain would be scheduled next to the first and authentication queued
                // twice.
                if (mConnectionState == ConnectionState.NOT_CONNECTED) {
                    mConnectionState = ConnectionState.CONNECTED;
                    /* we have established connection, we can reset retry number */
                    mRetryNumber = 0;
                    retryConnection = true;
                    // `true` posts the first ping at once; each ping then schedules the next one
                    // `PING_DELAY_MILLIS` later.
                    startPinging(true);
                    authenticate();
                } else {
                    LogUtils.LOGD(TAG, "Already connected! State:" + mConnectionState);
                }
            }

            @Override
            public void on(String event, JSONArray arguments) {
                LogUtils.LOGD(TAG, String.format("Got event %s: %s", event, arguments.toString()));
                translateSocketEventToEBEvent(event, arguments);
            }

            @Override
            public void onDisconnect(int code, String reason) {
                LogUtils.LOGD(TAG, String.format("Disconnected! Code: %d Reason: %s", code, reason));
                // The state must be NOT_CONNECTED before `retryConnection` runs, because that
                // method acts only in that state.
                mConnectionState = ConnectionState.NOT_CONNECTED;
                // Flags that the next successful authentication should run the check-mismatch API
                // call.
                mCheckMismatch = true;
                retryConnection();
            }

            @Override
            public void onError(Exception error) {
                LogUtils.LOGE(TAG, "Error!", error);
                // Handled the same way as a disconnect: mark NOT_CONNECTED, flag the check, and
                // try the next node.
                mConnectionState = ConnectionState.NOT_CONNECTED;
                mCheckMismatch = true;
                retryConnection();
            }
        };
    }

    /**
     * Translates socket io message events to EventBus events, looked up by name as
     * inner classes of Events taking the JSONArray arguments.
     */
    private void translateSocketEventToEBEvent(String event, JSONArray arguments){
        // Upper-cases only the first letter of the socket event name, so "serverMessage" becomes
        // the class name `Events$ServerMessageEvent`. An empty event name makes `c[0]` throw
        // `ArrayIndexOutOfBoundsException`, which none of the catches below handle.
        char c[] = event.toString().toCharArray();
        c[0] = Character.toUpperCase(c[0]);

        // "$" is the JVM binary-name separator for nested classes. The target must be a static
        // nested class of `Events` with a public constructor taking only a `JSONArray`;
        // `getConstructor` finds public constructors only.
        String className = Events.class.getName() + "$"+ new String(c) + "Event";
        try {
            Class<?> eventClass = Class.forName(className);
            Constructor<?> singleParamConstructor = eventClass.getConstructor(JSONArray.class);
            // Posted on the thread that called `on()`. Subscribers named `onEvent` run on that
            // thread, and those named `onEventMainThread` run on the main thread.
            EventBus.getDefault().post(singleParamConstructor.newInstance(arguments));
        } catch (ClassNotFoundException e) {
            LogUtils.LOGE(TAG, "ServerEvent: " + event + "(" + className + ") don't exist in Events.");
            LogUtils.LOGE(TAG, "ClassNotFoundException: " + e.getMessage());
        } catch (NoSuchMethodException e) {
            LogUtils.LOGE(TAG, "ServerEvent: " + "event=" + event + " className=" + className);
            LogUtils.LOGE(TAG, "NoSuchMethodException: " + e.getMessage());
        } catch (IllegalArgumentException e) {
            LogUtils.LOGE(TAG, "ServerEvent: " + "event=" + event + " className=" + className);
            LogUtils.LOGE(TAG, "IllegalArgumentException: " + e.getMessage());
        } catch (InstantiationException e) {
            LogUtils.LOGE(TAG, "ServerEvent: " + "event=" + event + " className=" + className);
            LogUtils.LOGE(TAG, "InstantiationException: " + e.getMessage());
        } catch (IllegalAccessException e) {
            LogUtils.LOGE(TAG, "ServerEvent: " + "event=" + event + " className=" + className);
            LogUtils.LOGE(TAG, "IllegalAccessException: " + e.getMessage());
        } catch (InvocationTargetException e) {
            LogUtils.LOGE(TAG, "ServerEvent: " + "event=" + event + " className=" + className);
            LogUtils.LOGE(TAG, "InvocationTargetException: " + e.getMessage());
        }
    }

    /**
     * Starts TalkIo Service.
     */
    public static void startTalkIoService(Context context, Bundle bundle) {
        Intent service = new Intent(context, TalkIoService.class);
        service.putExtras(bundle);
        context.startService(service);
    }

    /**
     * Sends ping request every PING_DELAY_MILLIS
     * @param forceNow send ping now
     */
    private void startPinging(boolean forceNow) {
        // Each run schedules the next ping before posting `PingEvent`, so the chain continues
        // while connected. Once the state becomes NOT_CONNECTED, the run already pending still
        // posts one last `PingEvent` but schedules no more.
        if (mConnectionState != ConnectionState.NOT_CONNECTED) {
            mPingHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startPinging(false);
                    EventBus.getDefault().post(new Events.PingEvent());
                }
            }, forceNow ? 0 : PING_DELAY_MILLIS);
        }
    }

    /**
     * Closes everything after IDLE_DELAY_MILLIS unless the wait is stopped before.
     */
    private void startIdleWait() {
        // Callers go through `StartIdleWaitEvent`, which first removes any pending run, so only
        // one idle timer is pending at a time.
        mStopIdleHandler.postDelayed(mStopIdleRunnable, IDLE_DELAY_MILLIS);
    }

    /**
     * Stops idle wait
     */
    private void stopIdleWait() {
        // Removes the pending run, if any, so `CloseAllEvent` is not posted.
        mStopIdleHandler.removeCallbacks(mStopIdleRunnable);
    }

    /**
     * Tries to connect to Talk.io sockets until a maximum number of attempts is reached.
     * Number of attempts is reset when there is a sucessful connection.
     * Defaults:
     * - each attempt moves to the next node, after the last node it goes back to node 0;
     * - a full pass over all nodes counts as one retry, after SOCKET_MAX_RETRY_PER_NODE retries the service stops;
     * - exponential wait between attempts, based on SOCKET_RETRY_DELAY_BASE milis;
     */
    private void retryConnection() {
        LogUtils.LOGD(TAG, "Connection state:" + mConnectionState + " retryConnection:" + retryConnection + " mNodeId:" + mNodeId +" retry:" + mRetryNumber);
        // Does nothing while connected, or after giving up, or after `DisconnectSocketsEvent` has
        // cleared `retryConnection`.
        if (mConnectionState == ConnectionState.NOT_CONNECTED && retryConnection) {
            // Each failure first moves to the next node, so the node that just failed is not
            // retried right away.
            mNodeId++;
            // Short-circuit: `mRetryNumber` is raised only when `mNodeId` has run past the last
            // node, so one increment means one full pass. With 2 nodes and starting at node 0,
            // failures go to node 1, then wrap with retry 1, node 1, wrap with retry 2, and so on.
            // At the fifth wrap `mRetryNumber` becomes 5 and the service stops.
            if (mNodeId >= mSessionManager.getUrlsGson().node.length
                    && ++mRetryNumber >= SOCKET_MAX_RETRY_PER_NODE) {
                //event:   all socket connections failed.
                LogUtils.LOGW(TAG, "All retries failed. Service stopped!");
                // All three are reset so that a later `onConnect` (which sets `retryConnection`
                // again) starts from node 0 with a fresh pass count.
                retryConnection = false;
                mRetryNumber = 0;
                mNodeId = 0;
                if (mClient != null) {
                    try {
                        mClient.disconnect();
                    } catch (IOException e) {
                        LogUtils.LOGE(TAG, "", e);
                    }
                }
                // Ends the service after the last pass; nothing reconnects until the service is
                // started again.
                stopSelf();
            } else {
                LogUtils.LOGD(TAG, "Connection state1:" + mConnectionState + " retryConnection:" + retryConnection + " mNodeId:" + mNodeId +" retry:" + mRetryNumber);
                //event:    something has failed on last node. try to resume with a new node.
                //No reset on the retry number as it still has retries available on the new node
                if(mNodeId == mSessionManager.getUrlsGson().node.length){
                    mNodeId = 0;
                }
                LogUtils.LOGD(TAG, "Connection state2:" + mConnectionState + " retryConnection:" + retryConnection + " mNodeId:" + mNodeId +" retry:" + mRetryNumber);

                //event:    something has failed on the new node. wait extra (exponentially) between backend switches
                mRetryHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new Events.ConnectEvent());
                    }
                }, (long) (SOCKET_RETRY_DELAY_BASE*Math.pow(4, mRetryNumber-1)));
            }
        }
    }

    /**
     * Emits straight on the current client instead of going through `SendingMsgCache`, so this
     * frame is not kept for resending. `mClient` must already exist.
     */
    private void acceptOrRejectInvitation(JSONObject jsonObject){
        try {
            JSONArray array = new JSONArray();
            array.put(jsonObject);
            mClient.emit("clientInvitationResponse", array);
        } catch (JSONException e) {
            LogUtils.LOGE(TAG, "", e);
        }
    }

    /**
     * Emits a frame that was queued before, under its original socket event name; this is how
     * `ResendMessageEvent` reaches the socket.
     */
    private void resendMessage(String param, JSONArray json) {
        try {
            LogUtils.LOGD(TAG, "resending:" + param);
            mClient.emit(param, json);
        } catch (JSONException e) {
            LogUtils.LOGE(TAG, "", e);
        }
    }

    /**
     * Sends message to another user.
     * @param chat contains user information and chat id that message will be sent to
     * @param message message to be sent
     */
    private void sendMessage(Chat chat, String message) {
        try {
            // For a chat without a valid user id, nothing is shown or queued; the call is only
            // logged.
            if (chat.getUserId() != Constants.INVALID_USER_ID) {
                int myUserId = TalkIoApplication.getInstance().getSessionManager().getUserData().userId;
                Date date = new Date();
                String hash = FramesMapper.generateHash(chat.getChatId(), myUserId, chat.getUserId(), date);
                JSONObject jsonMessage = new JSONObject();
                jsonMessage.put("chatId", chat.getChatId());
                jsonMessage.put("to", chat.getUserId());
                jsonMessage.put("from", myUserId);
                jsonMessage.put("response", true);
                jsonMessage.put("type", 1);
                jsonMessage.put("hash", hash);
                jsonMessage.put("message", message);
                jsonMessage.put("datetime", Constants.RFC_2822_DATE_FORMAT.format(date));

                ChatManager chatManager = TalkIoApplication.getInstance().getChatManager();
                Message msg = new Message();
                // The local copy is marked as sending and dated `DATE_IN_FUTURE` until a delivery
                // status arrives.
                msg.setDate(DATE_IN_FUTURE);
                msg.setAuthorId(TalkIoApplication.getInstance().getSessionManager().getUserData().userId);
                msg.setHash(hash);
                msg.setMsgType(Message.USER_TXT_MSG);
                msg.setUserTextMsg(message);
                msg.setSending(true);
                msg.setInterlocutorMsg(false);
                // The message is added to the chat before it is queued, so the chat already holds
                // it while the frame waits in the cache.
                chatManager.addMessageSendingToChat(chat.getChatId(), msg);

                JSONArray json = new JSONArray();
                json.put(jsonMessage);
                mSendingMsgCache.addToSendingMsgCache("clientMessage", hash, json);
            } else {
                LogUtils.LOGE(TAG, "No userId for chat:" + chat);
            }
        } catch (JSONException e) {
            LogUtils.LOGE(TAG, "", e);
        }
    }

    /**
     * Queued under "GameCancel" + gameId, for example "GameCancel42" for game 42.
     * `ServerGameCancelDeliveryStatusEvent` removes the entry by that same string.
     */
    private void sendGameCancel(int chatId, int gameId) {
        try {
            Date date = new Date();
            JSONObject jsonMessage = new JSONObject();
            jsonMessage.put("chatId", chatId);
            jsonMessage.put("gameId", gameId);
            jsonMessage.put("datetime", Constants.RFC_2822_DATE_FORMAT.format(date));

            JSONArray json = new JSONArray();
            json.put(jsonMessage);
            mSendingMsgCache.addToSendingMsgCache("clientGameCancel", "GameCancel" + gameId, json);
        } catch (JSONException e) {
            LogUtils.LOGE(TAG, "", e);
        }
    }

    /**
     * The chat must have a game. The cache key is the plain game id, the same key format that
     * `sendGameInvitationResponse` uses for that game. `answer` goes into the JSON as it is given;
     * the status handler later reads it back as an int or a string depending on the game type.
     */
    private void sendGameAnswer(Chat chat, Integer questionId, Object answer) {
        try {
            Date date = new Date();
            JSONObject jsonMessage = new JSONObject();
            jsonMessage.put("chatId", chat.getChatId());
            jsonMessage.put("gameId", chat.getGame().gameId);
            jsonMessage.put("questionId", questionId);
            jsonMessage.put("answer", answer);
            jsonMessage.put("datetime", Constants.RFC_2822_DATE_FORMAT.format(date));

            JSONArray json = new JSONArray();
            json.put(jsonMessage);
            // `ServerGameAnswerDeliveryStatusEvent` removes this entry by
            // `String.valueOf(gameId)`.
            mSendingMsgCache.addToSendingMsgCache("clientGameAnswer", String.valueOf(chat.getGame().gameId), json);
        } catch (JSONException e) {
            LogUtils.LOGE(TAG, "", e);
        }
    }

    /**
     * Converts service into foreground service, so Android is less likely to kill it.
     */
    private void startWithNotification() {
        // `startForeground` shows this notification under `TALK_IO_NOTIFICATION_ID` for as long as
        // the service stays in the foreground.
        Notification notification = TalkIoApplication.getInstance().createNotification();
        startForeground(Constants.TALK_IO_NOTIFICATION_ID, notification);
    }

    //***********************************EVENT HANDLING**************************************************//

    private void registerForPush(String registrationId) {
        LogUtils.LOGD(TAG, "Register for push!");
        try {
            UUID deviceUuid = TalkIoApplication.getInstance().getDeviceUuidFactory().getDeviceUuid();
            JSONObject json = new JSONObject();
            json.put("deviceId", deviceUuid.toString());
            json.put("deviceToken", registrationId);
            json.put("deviceLang", "pl_PL");
            json.put("datetime", Constants.RFC_2822_DATE_FORMAT.format(new Date()));
            JSONArray array = new JSONArray();
            array.put(json);
            mSendingMsgCache.addToSendingMsgCache("clientRegisterPush", "RegisterPush", array);
        } catch (JSONException e) {
            LogUtils.LOGE(TAG, "", e);
        }
    }

    /**
     * Same device UUID as registration, with no token; queued under "UnregisterPush", which
     * `ServerUnregisterPushDeliveryStatusEvent` removes.
     */
    private void unregisterFromPush() {
        LogUtils.LOGD(TAG, "Unregister from push!");
        try {
            UUID deviceUuid = TalkIoApplication.getInstance().getDeviceUuidFactory().getDeviceUuid();
            JSONObject json = new JSONObject();
            json.put("deviceId", deviceUuid.toString());
            json.put("datetime", Constants.RFC_2822_DATE_FORMAT.format(new Date()));
            JSONArray array = new JSONArray();
            array.put(json);
            mSendingMsgCache.addToSendingMsgCache("clientUnregisterPush", "UnregisterPush", array);
        } catch (JSONException e) {
            LogUtils.LOGE(TAG, "", e);
        }
    }

    /**
     * Creates Talk.io Socket Connection.
     */
    public void onEventMainThread(Events.ConnectEvent event) {
        // The state stays NOT_CONNECTED until `onConnect` fires, so this check passes for every
        // `ConnectEvent` handled before the socket connects.
        if(mConnectionState == ConnectionState.NOT_CONNECTED){
            // Without the node URL list nothing happens; the service waits for a later
            // `ConnectEvent`.
            if(mSessionManager.getUrlsGson() != null){
                // `mNodeId` chooses the backend, so the retry logic controls which node is tried
                // by changing that index before posting `ConnectEvent`.
                URI uri = URI.create(mSessionManager.getUrlsGson().node[mNodeId]);
                mClient = new SocketIOClient(uri, mHandler);
                // The HTTP user agent built for API calls is also sent when the socket connects.
                mClient.connect(TalkIoHttpUtils.buildUserAgent(getApplicationContext()));
            }
        }
    }

    public void onEvent(Events.ServerAuthenticationResponseEvent event) {
        // Runs on the posting thread (plain `onEvent`). AUTHORIZED is set only by this server
        // reply, not by `authenticate()` itself.
        mConnectionState = ConnectionState.AUTHORIZED;
        // Push registration is requested again after every successful authentication, including
        // after each reconnect.
        EventBus.getDefault().post(new Events.RegisterForPushEvent());
        // "Authentication" is the key `authenticate()` queued the frame under.
        mSendingMsgCache.removeFromSendingMsgCache("Authentication");
        if (mCheckMismatch) {
            // Runs the check-mismatch HTTP call on an `AsyncTask` worker; `doInBackground` passes
            // the task's own handler and bundle to `TalkIoHttpUtils`.
            ApiAsyncTask checkMismatchAsyncTask = new ApiAsyncTask(new Bundle(), new GetCheckMismatchApiHandler()) {
                @Override
                protected ApiResult doInBackground(Void... args) {
                    return TalkIoHttpUtils.getCheckMismatch(TalkIoApplication.getInstance(), (GetCheckMismatchApiHandler) mApiHandler, mDataBundle);
                }
            };
            checkMismatchAsyncTask.execute();
            // The flag is cleared as soon as the task starts, not when it finishes, so the call
            // runs once per reconnect whatever its result.
            mCheckMismatch = false;
        }
    }

    public void onEvent(Events.ServerGameInvitationEvent event) {
        LogUtils.LOGD(TAG, "ServerGameInvitationEvent:" + event);
        try {
            // The invitation object sits at [0][0] of the socket arguments. If the chat is unknown
            // to `ChatManager`, the event is ignored.
            JSONObject jsonObject = event.mJSONArray.getJSONArray(0).getJSONObject(0);
            GameInvitationGson gameInvitationGson = GameInvitationGson.fromJsonObject(jsonObject);
            Chat chat = mChatManager.getChat(gameInvitationGson.chatId);
            if (chat != null) {
                if (gameInvitationGson.active) {
                    GameGson game = chat.getGame();
                    if (game != null) {
                        // canceled
                        if (game.status == Constants.STATUS_CANCELED) {
                            chat.setGame(null);
                            chat.setGameMessagesCount(0);
                            game = null;
                        }
                    }
                    if (game != null) {
                        // invitation
                        if (game.status == Constants.STATUS_INVITATION) {
                            LogUtils.LOGI(TAG, "event = game.status == Constants.STATUS_INVITATION");
                            game = GameGson.fromString(jsonObject.toString());
                            game.status = Constants.STATUS_INVITATION;
                            chat.setGame(game);
                            EventBus.getDefault().post(new Events.HideGameInformationViewEvent(chat.getChatId(), game.type));
                            EventBus.getDefault().post(new Events.ShowGameInvitationEvent(chat.getChatId()));
                            // This early return skips the `RefreshChatListEvent` posted at the
                            // end.
                            return;
                        }
                        else{
                            //gameInvitationUpdate
                            LogUtils.LOGI(TAG, "event = gameInvitationUpdate");
                        }
                    }
                    else{
                        //gameInvitationShow - new invitation
                        LogUtils.LOGI(TAG, "event = gameInvitationShow");
                    }
                    // Reached for a new invitation, or when the chat holds a game in any status
                    // other than INVITATION or CANCELED; that game is replaced. The message count
                    // starts at 1 for the invitation.
                    GameGson gameGson = new GameGson();
                    gameGson.to = gameInvitationGson.to;
                    gameGson.from = gameInvitationGson.from;
                    gameGson.type = gameInvitationGson.type;
                    gameGson.gameId = gameInvitationGson.gameId;
                    gameGson.status = Constants.STATUS_INVITATION;
                    chat.setGame(gameGson);
                    chat.setGameMessagesCount(1);
                    EventBus.getDefault().post(new Events.HideGameInformationViewEvent(chat.getChatId(), gameGson.type));
                    EventBus.getDefault().post(new Events.ShowGameInvitationEvent(chat.getChatId()));
                }else{
                    //gameInvitationRemove - cancel invitation
                    LogUtils.LOGI(TAG, "event = gameInvitationRemove");
                    // An inactive invitation means it was withdrawn. The chat must still have a
                    // game here, and its type is read for the revoke event before the game is
                    // cleared.
                    chat.getGame().status = Constants.STATUS_INVITATION_REVOKED;
                    EventBus.getDefault().post(new Events.RevokeGameInvitationEvent(chat.getChatId(), chat.getGame().type));
                    chat.setGame(null);
                    chat.setGameMessagesCount(0);
                }
                EventBus.getDefault().post(new Events.RefreshChatListEvent());
            }
        } catch (JSONException e) {
            LogUtils.LOGE(TAG, "", e);
        }
    }

    public void onEventMainThread(Events.ServerGameAnswerDeliveryStatusEvent event) {
        try {
            // Uses opt getters, so a missing array or object gives null instead of a
            // `JSONException`.
            JSONObject json = event.mJSONArray.optJSONArray(0).optJSONObject(0);
            LogUtils.LOGV(TAG, "Got " + "ServerRegisterPushDeliveryStatusEvent" + ": " + json.toString());
            // A missing gameId becomes -1, which is only logged.
            int gameId = json.optInt("gameId", -1);
            int chatId;
            if(gameId != -1){
                // An error code other than 0 still drops the cached answer, so a rejected answer
                // is not resent; only the log records it.
                int errorCode = json.optInt("errorCode", 0);
                if(errorCode != 0){
                    GameErrorCode error = GameErrorCode.fromId(errorCode);
                    LogUtils.LOGE(TAG, "ServerGameAnswerDeliveryStatusEvent: errorCode= " + error.toString() + " (" + String.valueOf(errorCode) + ")");
                    mSendingMsgCache.removeFromSendingMsgCache(String.valueOf(gameId));
                }else{
                    mSendingMsgCache.removeFromSendingMsgCache(String.valueOf(gameId));
                    // `getInt` throws `JSONException` when "chatId" is missing, which ends the
                    // handler in the catch below. The chat must exist, because `getGame()` is
                    // called on it further down.
                    chatId = json.getInt("chatId");
                    Chat chat = mChatManager.getChat(chatId);
                    if(chatId == -1){
                        LogUtils.LOGE(TAG, "can't find chatId!!");
                    }else{
                        GameGson gameGson = chat.getGame();
                        if (gameGson != null) {
                            // Answers are recorded only while the game is in neither a CANCELED
                            // nor a FINISHED state.
                            if (!hasNoLiveGame(chat)) {
                                SessionManager sessionManager = TalkIoApplication.getInstance().getSessionManager();
                                UserDataGson userDataGson = sessionManager.getUserData();
                                if(userDataGson != null) {
                                    String userIndex;
                                    // userIndex names this user's side of the game: "to" when the game was
                                    // sent to this user, otherwise "from". Answers are stored
                                    // under that key and isGameFinished is asked about the same
                                    // side.
                                    if(gameGson.to == userDataGson.userId){
                                        userIndex = "to";
                                    }else{
                                        userIndex = "from";
                                    }
                                    // where am I
                                    if(gameGson.type == Constants.TYPE_WAI){
                                        // `questionId` is read from the JSON on every pass, and
                                        // each question with a matching id receives the answer,
                                        // not only the first one.
                                        for(QuestionGson q : gameGson.questions){
                                            if(q.id.intValue() == json.getInt("questionId")){
                                                ((WAIQuestionGson)q).userAnswer.put(userIndex, json.getInt("answer"));
                                            }
                                        }
                                    // would you rather
                                    }else if(gameGson.type == Constants.TYPE_WYR){
                                        for(QuestionGson q : gameGson.questions){
                                            if(q.id.intValue() == json.getInt("questionId")){
                                                ((WYRQuestionGson)q).userAnswer.put(userIndex, json.getInt("answer"));
                                            }
                                        }
                                    // in fact
                                    }else if(gameGson.type == Constants.TYPE_IF){
                                        ((IFQuestionGson)gameGson.questions[0]).userAnswer.put(userIndex, json.getString("answer"));
                                    }
                                    // Runs for every game type, including types matching none of
                                    // the three branches above. Whether this user's side is
                                    // complete decides between the waiting view and the next
                                    // question.
                                    if (chat.isGameFinished(userIndex)) {
                                        //game ended by user
                                        LogUtils.LOGI(TAG, "event = gameWaiting");
                                        EventBus.getDefault().post(new Events.WaitForInterlocutorEvent(chatId));
                                    } else {
                                        LogUtils.LOGI(TAG, "event = gameShowQuestion");
                                        EventBus.getDefault().post(new Events.ShowGameQuestionEvent(chatId));
                                    }
                                }
                            }
                        }
                    }
                }
            }else{
                LogUtils.LOGE(TAG, "can't find gameId!!");
            }
        } catch (JSONException e) {
            LogUtils.LOGE(TAG, "", e);
        }
    }

    public void onEventMainThread(Events.SendGameCancelEvent event) {
        // Only queues the cancel frame; the local game stays as it is until the cancel delivery
        // status arrives.
        sendGameCancel(event.chatId, event.gameId);
    }

    public void onEventMainThread(Events.ServerGameCancelEvent event) {
        try {
            // The chatId defaults to -1 when it is missing. For a present id the chat must exist,
            // because `hasNoLiveGame` reads it.
            JSONObject json = event.mJSONArray.getJSONArray(0).getJSONObject(0);
            int chatId = json.optInt("chatId", -1);
            if (chatId == -1) {
                LogUtils.LOGE(TAG, "can't find chatId!!");
            } else {
                Chat chat = mChatManager.getChat(chatId);
                if (!hasNoLiveGame(chat)) {
                    // The game is marked CANCELED instead of removed, so later invitation events
                    // in this chat discard it and invitation responses for it are ignored.
                    chat.getGame().status = Constants.STATUS_CANCELED;
                    EventBus.getDefault().post(new Events.GameCancelEvent(chatId));
                }
            }
        } catch (JSONException e) {
            LogUtils.LOGE(TAG, "", e);
        }
    }

    /**
     * Handles the other user's reply to an invitation this user sent.
     */
    public void onEventMainThread(Events.ServerGameInvitationResponseEvent event) {
        try {
            JSONObject json = event.mJSONArray.getJSONArray(0).getJSONObject(0);
            ServerGameInvitationResponseGson giResponseGson = ServerGameInvitationResponseGson.fromJsonObject(json);
            LogUtils.LOGV(TAG, "Got " + "ServerGameInvitationResponseEvent" + ": " + giResponseGson.toString());
            Chat chat = mChatManager.getChat(giResponseGson.chatId);
            // On an accept when the chat has no game, an empty `GameGson` is put in so that the
            // branch below still runs.
            if(chat.getGame() == null && giResponseGson.response) {
                chat.setGame(new GameGson());
            }
            if (chat.getGame() != null) {
                // Replies arriving after a cancel are ignored.
                if (chat.getGame().status != Constants.STATUS_CANCELED) {
                    if (!giResponseGson.response) {
                        LogUtils.LOGI(TAG, "gameInvitationWaitHide - reject");
                        // The rejected game's type is read before the game is cleared.
                        EventBus.getDefault().post(new Events.ShowGameInformationViewEvent(giResponseGson.chatId, chat.getGame().type, 1));
                        chat.setGame(null);
                    } else {
                        LogUtils.LOGI(TAG, "gameInvitationWaitHide - accept");
                        GameGson oldGame = chat.getGame();
                        GameGson game = new GameGson();
                        game.gameId = giResponseGson.gameId;
                        game.type = giResponseGson.type;
                        // This user is "from" and the chat partner is "to", so the answer status
                        // handler later picks "from" as this user's side of the game.
                        game.from = mSessionManager.getUserData().userId;
                        game.to = chat.getUserId();
                        game.questions = giResponseGson.data;
                        chat.setGame(game);
                        chat.updateGameQuestion(giResponseGson.data);
                        game.status = Constants.STATUS_IN_PROGRESS;
                        // Unlike the response delivery-status handler, which sets the count to 0,
                        // the inviter's game starts at 1.
                        chat.setGameMessagesCount(1);
                        EventBus.getDefault().post(new Events.HideGameWaitViewEvent(giResponseGson.chatId));
                        EventBus.getDefault().post(new Events.ShowGameQuestionEvent(giResponseGson.chatId));
                    }
                }
            }
        } catch (JSONException e) {
            LogUtils.LOGE(TAG, "", e);
        }
    }

    /**
     * Authenticates user in Talk.io backend using session cookie.
     * Sent message is stored in the cache until the response has been received.
     */
    private void authenticate() {
        LogUtils.LOGD(TAG, "Authenticate!");
        try {
            SessionGson sessionGson = mSessionManager.getSession();
            if(sessionGson != null){
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("token", sessionGson.value);
                jsonObject.put("datetime", Constants.RFC_2822_DATE_FORMAT.format(new Date()));

                JSONArray json = new JSONArray();
                json.put(jsonObject);
                mSendingMsgCache.addToSendingMsgCache("clientAuthentication", "Authentication", json);
            }else{
                LogUtils.LOGE(TAG, "Cookie missing!");

            }
        } catch (JSONException e) {
            LogUtils.LOGE(TAG, "", e);
        }
    }

    /**
     * The key is the game id as a string; `ServerGameInvitationResponseDeliveryStatusEvent`
     * removes it using the game id the server returns.
     */
    private void sendGameInvitationResponse(Chat chat, int gameId, boolean response) {
        try {
            if (chat.getUserId() != Constants.INVALID_USER_ID) {
                int myUserId = TalkIoApplication.getInstance().getSessionManager().getUserData().userId;
                Date date = new Date();

                JSONObject jsonMessage = new JSONObject();
                jsonMessage.put("gameId", gameId);
                jsonMessage.put("to", chat.getUserId());
                jsonMessage.put("from", myUserId);
                jsonMessage.put("datetime", Constants.RFC_2822_DATE_FORMAT.format(date));
                jsonMessage.put("chatId", chat.getChatId());
                jsonMessage.put("response", response);

                JSONArray json = new JSONArray();
                json.put(jsonMessage);
                mSendingMsgCache.addToSendingMsgCache("clientGameInvitationResponse", String.valueOf(gameId), json);
            } else {
                LogUtils.LOGE(TAG, "No userId for chat:" + chat);
            }
        } catch (JSONException e) {
            LogUtils.LOGE(TAG, "", e);
        }
    }

    public void onEventMainThread(Events.ServerInvitationEvent event) {
        try {
            // The chat invitation sits at [0][0], with the sender's data under "userData".
            // `getInt("chatId")` throws if the id is missing, which ends the handler in the catch
            // below.
            JSONObject json = event.mJSONArray.getJSONArray(0).getJSONObject(0);
            JSONObject jsonUserData = json.getJSONObject("userData");
            UserOnGridGson userDataGson = UserOnGridGson.fromJsonObject(jsonUserData);
            User user = new User(userDataGson);
            int chatId = json.getInt("chatId");
            // Only an explicit `"active": false` counts as a withdrawal; a payload without
            // "active" is treated as a live invitation.
            if (json.has("active") && !json.getBoolean("active")) {
                String userNick = jsonUserData.optString("nickname");
                if (!TextUtils.isEmpty(userNick)){
                    Toast.makeText(getApplicationContext(), String.format(getString(R.string.chat_cancel_invitation), userNick), Toast.LENGTH_LONG).show();
                }
                mChatManager.deleteChat(chatId);
                // Marking the chat id lets `shouldInvitationBeShown` suppress later invitations
                // for this chat.
                mChatManager.markChatIdNotToShowInvitation(chatId);
                EventBus.getDefault().post(new Events.RefreshChatListEvent());
                return;
            }
            Chat chat = mChatManager.getChat(chatId);
            // A chat is created only when none exists and `ChatManager` allows it, so repeated
            // invitations for an existing chat change nothing.
            if (chat == null && mChatManager.shouldInvitationBeShown(chatId)) {
                String chatWallpaper = json.optString("chatWallpaper");
                chat = mChatManager.createChat(chatId, user, chatWallpaper);
                chat.setChatStatus(Chat.ChatStatus.CHAT_INVITATION_INCOMING);
                EventBus.getDefault().post(new Events.RefreshChatListEvent());
                EventBus.getDefault().post(new Events.ShowInvitationEvent(chat));
            }
        } catch (JSONException ex) {
            LogUtils.LOGE(TAG, "", ex);
        }
    }

    /**
     * Send registered for push command if device id (from GCM) is registered
     */
    public void onEventMainThread(Events.RegisterForPushEvent event) {
        // Posted after each authentication response. Without a stored GCM registration id, nothing
        // is sent.
        String registrationId = GCMHelper.getRegistrationId(this);
        if(!TextUtils.isEmpty(registrationId)){
            registerForPush(registrationId);
        }
    }

    public void onEventMainThread(Events.ServerUnregisterPushDeliveryStatusEvent event) {
        // This status is read as an object at index 0 directly, whereas the game status handlers
        // read [0][0].
        JSONObject json = event.mJSONArray.optJSONObject(0);
        LogUtils.LOGV(TAG, "Got " + "ServerRegisterPushDeliveryStatusEvent" + ": " + json.toString());
        if (json.optInt("errorCode", 0) != 0) {
            LogUtils.LOGE(TAG, "ServerRegisterPushDeliveryStatusEvent: errorCode=" + json.optInt("errorCode", 0));
        }
        // The entry is removed whether or not the server returned an error code, so unregistration
        // is not retried.
        mSendingMsgCache.removeFromSendingMsgCache("UnregisterPush");
    }

    public void onEventMainThread(Events.UnregisterPushEvent event) {
        // Queues the unregister frame, which `ServerUnregisterPushDeliveryStatusEvent` later
        // clears.
        unregisterFromPush();
    }

    public void onEventMainThread(Events.SendGameAnswerEvent event) {
        // Forwards the chat, the question id and the raw answer object to the queueing code.
        sendGameAnswer(event.mChat, event.mCurrentQuestionId, event.mAnswer);
    }

    public void onEventMainThread(Events.ServerGameCancelDeliveryStatusEvent event) {
        // No try/catch is needed here because the opt getters do not throw `JSONException`.
        JSONObject json = event.mJSONArray.optJSONArray(0).optJSONObject(0);
        LogUtils.LOGV(TAG, "Got " + "ServerGameCancelDeliveryStatusEvent" + ": " + json.toString());
        int gameId = json.optInt("gameId", -1);
        int chatId;
        if(gameId != -1){
            int errorCode = json.optInt("errorCode", 0);
            if(errorCode != 0){
                GameErrorCode error = GameErrorCode.fromId(errorCode);
                LogUtils.LOGE(TAG, "ServerGameCancelDeliveryStatusEvent: errorCode= " + error.toString() + " (" + String.valueOf(errorCode) + ")");
                // The key matches `sendGameCancel`'s "GameCancel" + gameId, and is removed on both
                // the error and the success path.
                mSendingMsgCache.removeFromSendingMsgCache("GameCancel" + gameId);
            }else{
                mSendingMsgCache.removeFromSendingMsgCache("GameCancel" + gameId);
                chatId = json.optInt("chatId", -1);
                if(chatId == -1){
                    LogUtils.LOGE(TAG, "can't find chatId!!");
                }else{
                    // On success the chat and its game must both exist; the game type is read for
                    // the event before the game is cleared.
                    EventBus.getDefault().post(new Events.CancelInvitationGameEvent(chatId, mChatManager.getChat(chatId).getGame().type));
                    mChatManager.getChat(chatId).setGame(null);
                }
            }
        }else{
            LogUtils.LOGE(TAG, "can't find gameId!!");
        }
    }

    /**
     * @return true if the chat has no game, or its game is canceled or finished
     */
    private boolean hasNoLiveGame(Chat chat) {
        if (chat.getGame() == null) {
            LogUtils.LOGE(TAG, "game is null!");
        } else if (chat.getGame().status == Constants.STATUS_CANCELED) {
            LogUtils.LOGE(TAG, "game is CANCELED!");
        } else if (chat.getGame().status == Constants.STATUS_FINISHED) {
            LogUtils.LOGE(TAG, "game is FINISHED!");
        } else {
            return false;
        }
        return true;
    }

    public void onEvent(Events.ServerMessageEvent event) {
        try {
            // Entry 0 of the arguments is an array of message frames, and each one is added in
            // turn. A `JSONException` on one entry ends the loop, so the entries after it in that
            // batch are not added.
            JSONArray jsonArray = event.mJSONArray.getJSONArray(0);
            for (int index = 0; index < jsonArray.length(); index++) {
                JSONObject json = jsonArray.getJSONObject(index);
                ServerMessageFrameGson messageGson = ServerMessageFrameGson.fromJson(json);
                LogUtils.LOGD(TAG, "ServerMessageEvent: json: " + json.toString());
                LogUtils.LOGW(TAG, event.mJSONArray.toString());
                LogUtils.LOGW(TAG, json.toString());
                // The `mFakeEvent` flag set on the event is passed through to `ChatManager` with
                // each message.
                mChatManager.addMessageToChat(messageGson, event.mFakeEvent);
            }
        } catch (JSONException e) {
            LogUtils.LOGE(TAG, "", e);
        }
    }

    public void onEvent(Events.ServerMessageUpdateEvent event) {
        LogUtils.LOGW(TAG, "Got Events.ServerMessageUpdateEvent, but it isn't implemented!");
    }

    public void onEvent(Events.ServerMessageDeliveryStatusEvent event) {
        // The status sits as an object at index 0, and a null `errorCode` means the send
        // succeeded.
        ServerMessageDeliveryStatusGson mdsGson = ServerMessageDeliveryStatusGson.fromJsonObject(event.mJSONArray.optJSONObject(0));
        LogUtils.LOGV(TAG, "Got " + "ServerMessageDeliveryStatusEvent" + ": " + mdsGson.toString());
        if (mdsGson.errorCode == null) {
            LogUtils.LOGD(TAG, "ServerMessageDeliveryStatusEvent: OK");
        } else {
            LogUtils.LOGE(TAG, "ServerMessageDeliveryStatusEvent: Error from server: "+ LogUtils.ServerError.GetMDSError(mdsGson.errorCode.intValue()));
        }
        // The hash is the key `sendMessage` used, and the entry is removed on both success and
        // error.
        mSendingMsgCache.removeFromSendingMsgCache(mdsGson.hash);
        //sending is now finished
        EventBus.getDefault().post(new Events.MessageDeliveredStickyEvent(mdsGson.chatId, mdsGson.hash, mdsGson.datetime));
    }

    public void onEvent(Events.ServerRegisterPushDeliveryStatusEvent event) {
        JSONObject json = event.mJSONArray.optJSONObject(0);
        LogUtils.LOGV(TAG, "Got " + "ServerRegisterPushDeliveryStatusEvent" + ": " + json.toString());
        if (json.optInt("errorCode", 0) != 0) {
            LogUtils.LOGE(TAG, "ServerRegisterPushDeliveryStatusEvent: errorCode=" + json.optInt("errorCode", 0));
        }
        // "RegisterPush" is removed whatever the error code, so registration is not retried until
        // the next authentication posts `RegisterForPushEvent` again.
        mSendingMsgCache.removeFromSendingMsgCache("RegisterPush");
    }

    /**
     * Acknowledges this user's reply to a game invitation; the entry was cached under the game id
     * by `sendGameInvitationResponse`.
     */
    public void onEvent(Events.ServerGameInvitationResponseDeliveryStatusEvent event) {
        ServerGameInvitationResponseDeliveryStatusGson serverIRDSGson = ServerGameInvitationResponseDeliveryStatusGson.fromJsonObject(event.mJSONArray.optJSONArray(0).optJSONObject(0));
        LogUtils.LOGV(TAG, "Got " + "ServerGameInvitationResponseDeliveryStatusEvent" + ": " + serverIRDSGson.toString());
        if (serverIRDSGson.errorCode == null) {
            LogUtils.LOGD(TAG, "ServerGameInvitationResponseDeliveryStatusEvent: OK");
            mSendingMsgCache.removeFromSendingMsgCache(String.valueOf(serverIRDSGson.gameId));
            Chat chat = mChatManager.getChat(serverIRDSGson.chatId);
            if (chat.getGame() == null) {
            }
            // The server's game id overwrites the local one before the game's questions or status
            // are changed.
            if(!hasNoLiveGame(chat)){
                chat.getGame().gameId = serverIRDSGson.gameId;
                // An accept that carries question data moves a game in INVITATION to IN_PROGRESS
                // and opens the first question. A reject, or an accept without data, removes a
                // game still in INVITATION.
                if (serverIRDSGson.response && serverIRDSGson.data != null) {
                    chat.updateGameQuestion(serverIRDSGson.data);
                    if (chat.getGame().status == Constants.STATUS_INVITATION) {
                        chat.getGame().status = Constants.STATUS_IN_PROGRESS;
                        LogUtils.LOGI(TAG, "event = gameInvitationRemove, show question");
                        EventBus.getDefault().post(new Events.HideGameInvitationEvent(chat.getChatId()));
                        chat.setGameMessagesCount(0);
                        EventBus.getDefault().post(new Events.ShowGameQuestionEvent(chat.getChatId()));
                    }
                } else {
                    if (chat.getGame().status == Constants.STATUS_INVITATION) {
                        LogUtils.LOGI(TAG, "event = gameInvitationRemove");
                        EventBus.getDefault().post(new Events.CancelInvitationGameEvent(chat.getChatId(), chat.getGame().type));
                        chat.setGame(null);
                    }
                }
            }
        } else {
            GameErrorCode error = GameErrorCode.fromId(serverIRDSGson.errorCode);
            LogUtils.LOGE(TAG, "ServerGameInvitationResponseDeliveryStatusEvent: Error from server: " + error.toString() + " (" + serverIRDSGson.errorCode + ")");
            // On a server error the entry is still dropped, so the reply is not resent, and the
            // game keeps its status.
            mSendingMsgCache.removeFromSendingMsgCache(String.valueOf(serverIRDSGson.gameId));
        }
    }

    public void onEvent(Events.ServerInvitationResponseDeliveryStatusEvent event) {
        ServerErrorsGson.ServerIRDSErrorGson serverIRDSErrorGson = ServerErrorsGson.ServerIRDSErrorGson.fromJsonObject(event.mJSONArray.optJSONArray(0).optJSONObject(0));
        // A null result is only logged; no UI event is posted.
        if(serverIRDSErrorGson == null){
            LogUtils.LOGE(TAG, "serverIRDSErrorGson is null");
        }else {
            LogUtils.LOGV(TAG, "Got " + "ServerInvitationResponseDeliveryStatusEvent" + ": " + serverIRDSErrorGson.toString());
            if (serverIRDSErrorGson.errorCode == null) {
                LogUtils.LOGD(TAG, "ServerInvitationResponseDeliveryStatusEvent: OK");
            } else {
                LogUtils.LOGE(TAG, "ServerInvitationResponseDeliveryStatusEvent: Error from server: "+ LogUtils.ServerError.GetIRDSError(serverIRDSErrorGson.errorCode.intValue()));
            }
            // Posted with the chat id and response in both the OK and the error case. Nothing is
            // removed from the cache here, since `acceptOrRejectInvitation` emits its frame
            // directly and never caches it.
            EventBus.getDefault().post(new Events.InvitationDeliveryStatusUIEvent(serverIRDSErrorGson.chatId, serverIRDSErrorGson.response));
        }
    }

    public void onEvent(Events.ServerResponseCloseChatDeliveryStatusEvent event) {
        ServerErrorsGson.ServerRCCDSErrorGson serverRCCDSGson = ServerErrorsGson.ServerRCCDSErrorGson.fromJsonObject(event.mJSONArray.optJSONArray(0).optJSONObject(0));
        LogUtils.LOGV(TAG, "Got " + "ServerResponseCloseChatDeliveryStatusEvent" + ": " + serverRCCDSGson.toString());
        if (serverRCCDSGson.errorCode == null) {
            LogUtils.LOGD(TAG, "ServerResponseCloseChatDeliveryStatusEvent: OK");
        } else {
            LogUtils.LOGE(TAG, "ServerResponseCloseChatDeliveryStatusEvent: Error from server: "+ LogUtils.ServerError.GetIRDSError(serverRCCDSGson.errorCode.intValue()));
        }
        // The chat id string is the key `CloseChatEvent` queued the close frame under.
        mSendingMsgCache.removeFromSendingMsgCache(Integer.toString(serverRCCDSGson.chatId));
        Chat chat = mChatManager.getChat(serverRCCDSGson.chatId);
        if(chat != null) {
            LogUtils.LOGD(TAG, "Chat: " + chat.getChatId() + " is closed now.");
            // The fragment is told to close before the chat is removed from `ChatManager`. If the
            // chat is already gone, only the list refresh follows.
            EventBus.getDefault().post(new Events.CloseChatFragmentEvent(serverRCCDSGson.chatId));
            mChatManager.deleteChat(chat.getChatId());
        }else{
            LogUtils.LOGD(TAG, "Chat: " + serverRCCDSGson.chatId + " was closed before.");
        }
        EventBus.getDefault().post(new Events.RefreshChatListEvent());
    }

    public void onEvent(Events.ServerSubscribeOnlineEvent event) {
        LogUtils.LOGW(TAG, "Got Events.ServerSubscribeOnlineEvent, but it isn't implemented!");
    }

    /**
     * Sends message to another user.
     */
    public void onEvent(Events.SendMessageEvent event) {
        // `getChat` must find the chat, since `sendMessage` reads its user id without a null
        // check.
        Chat chat = mChatManager.getChat(event.mChatId);
        sendMessage(chat, event.mMessage);
    }

    public void onEvent(Events.SendGameInvitationResponseEvent event) {
        // Forwards the chat, game id and accept flag to the queueing code.
        sendGameInvitationResponse(event.chat, event.gameId, event.response);
    }

    public void onEvent(Events.StartIdleWaitEvent event) {
        // Removing first means a repeated start pushes the deadline back, instead of adding a
        // second pending close.
        stopIdleWait();
        startIdleWait();
    }

    public void onEvent(Events.StopIdleWaitEvent event) {
        stopIdleWait();
    }

    public void onEvent(Events.ResendMessageEvent event) {
        // Posted with a frame taken from the sending cache; the event name and arguments are
        // emitted again unchanged.
        resendMessage(event.param, event.json);
    }

    public void onEvent(Events.InvitationAcceptedOrRejectedEvent event) {
        try {
            // The chat becomes CHAT_IN_PROGRESS whether the invitation was accepted or rejected,
            // before the reply is emitted.
            event.mChat.setChatStatus(Chat.ChatStatus.CHAT_IN_PROGRESS);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("chatId", event.mChat.getChatId());
            jsonObject.put("to", event.mChat.getUserId());
            jsonObject.put("from", TalkIoApplication.getInstance().getSessionManager().getUserData().userId);
            jsonObject.put("response", event.mIfAccepted);
            jsonObject.put("datetime", Constants.RFC_2822_DATE_FORMAT.format(new Date()));
            acceptOrRejectInvitation(jsonObject);
        } catch (JSONException e) {
            LogUtils.LOGE(TAG, "", e);
        }
    }

    public void onEvent(Events.CloseChatEvent event) {
        try {
            Date date = new Date();
            Chat chat = mChatManager.getChat(event.mChatId);
            // The chat is marked CHAT_CLOSING even when it has no valid user id and no frame gets
            // queued.
            chat.setChatStatus(Chat.ChatStatus.CHAT_CLOSING);
            if (chat.getUserId() != Constants.INVALID_USER_ID) {
                JSONObject json = new JSONObject();
                json.put("chatId", chat.getChatId());
                json.put("to", chat.getUserId());
                json.put("from", TalkIoApplication.getInstance().getSessionManager().getUserData().userId);
                json.put("datetime", Constants.RFC_2822_DATE_FORMAT.format(date));

                JSONArray jsonArray = new JSONArray();
                jsonArray.put(json);
                // Keyed by the chat id string, which `ServerResponseCloseChatDeliveryStatusEvent`
                // removes once the server confirms the close.
                mSendingMsgCache.addToSendingMsgCache("clientCloseChat", Integer.toString(chat.getChatId()), jsonArray);
            } else {
                LogUtils.LOGE(TAG, "No userId for chat:" + chat);
            }
        } catch (JSONException e) {
            LogUtils.LOGE(TAG, "", e);
        }
    }

    public void onEvent(Events.DisconnectSocketsEvent event) {
        // NOT_CONNECTED is set before disconnecting, which stops the ping chain from rescheduling.
        // When already NOT_CONNECTED, the client is left as it is.
        if (mConnectionState != ConnectionState.NOT_CONNECTED) {
            try {
                mConnectionState = ConnectionState.NOT_CONNECTED;
                mClient.disconnect();
            } catch (IOException e) {
                LogUtils.LOGE(TAG, "Error during disconnect!", e);
            }
        }
        // Clearing the flag keeps `retryConnection` from scheduling another attempt, and
        // `stopSelf` then ends the service.
        retryConnection = false;
        stopSelf();
    }

    /**
     * Runs on a background thread, because `getPing` makes an HTTP request, which Android does not
     * allow on the main thread.
     */
    public void onEventBackgroundThread(Events.PingEvent event) {
        AbstractApiHandler getPingApiHandler = new AbstractApiHandler() {
            @Override
            protected ApiResult handleValidResponse(JSONObject responseJson, JSONArray jsonArray, Bundle dataBundle)
                    throws JSONException {
                // Any valid ping response maps to SUCCESS.
                return new ApiResult(ApiResult.ApiStatus.SUCCESS);
            }
        };
        ApiResult result = TalkIoHttpUtils.getPing(TalkIoApplication.getInstance(), getPingApiHandler, new Bundle());
        // The result is posted as sticky, so a subscriber that registers later still receives the
        // last ping result.
        EventBus.getDefault().postSticky(new Events.AfterTaskStickyEvent(result, null));
    }

    /*************** Stuff related to connection ***************/
    public enum ConnectionState {
        /**
         * The order follows the connection cycle: socket opened (CONNECTED), then server accepted
         * authentication (AUTHORIZED). Any disconnect or error returns to NOT_CONNECTED.
         */
        NOT_CONNECTED, CONNECTED, AUTHORIZED
    }
}
