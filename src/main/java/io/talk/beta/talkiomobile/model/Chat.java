/*
 * Keeps the client-side state of one chat: ids, a stored status code, wallpaper, last message, the
 * current game with its answers, an in-memory message list and unread counters. Gson turns the
 * non-transient fields into JSON and back through toJsonObject and fromJsonObject. updateFromGson
 * refreshes the server fields in place. The message list, fill flag and counters are read and
 * written under the instance lock. The game helpers assume every question in the array has the
 * type of the first one.
 */
package io.talk.beta.talkiomobile.model;

import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import io.talk.beta.talkiomobile.Constants;
import io.talk.beta.talkiomobile.events.Events;
import io.talk.beta.talkiomobile.model.api.ChatGson;
import io.talk.beta.talkiomobile.model.api.GameGson;
import io.talk.beta.talkiomobile.model.api.IFQuestionGson;
import io.talk.beta.talkiomobile.model.api.WAIQuestionGson;
import io.talk.beta.talkiomobile.model.api.WYRQuestionGson;
import io.talk.beta.talkiomobile.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Chat {
    private static final String TAG = LogUtils.makeLogTag(Chat.class);

    /**
     * Each constant carries the int code that is stored in chatStatus.
     */
    public static enum ChatStatus { 
        
        CHAT_INVITATION(0), 
        
        CHAT_REVOKED(1), 
        
        CHAT_IN_PROGRESS(2),
        
        CHAT_CLOSED(3),
        
        CHAT_INVITATION_INCOMING(4),
        
        CHAT_CLOSING(5);

        private int mStatusCode;

        private ChatStatus(int statusCode) {
            mStatusCode = statusCode;
        }
        
        /**
         * Scans every constant and returns the one with a matching code, or null for any other
         * code, e.g. 6 gives null.
         */
        public static ChatStatus fromCode(int code) {
            for (ChatStatus status : ChatStatus.values()) {
                if (status.mStatusCode == code) {
                    return status;
                }
            }
            return null;
        }

        public int getStatusCode() {
            return mStatusCode;
        }
    }
    /**
     * Holds one unblock time per game slot, indexed from 0 up to the constant minus one. Gson
     * serializes it with the other non-transient fields.
     */
    private long[] gameUnblockAt = new long[Constants.CHAT_GAME_TIMEOUTS_COUNT];

    private int userId;
    private int chatId;
    private int chatStatus;
    private String chatWallpaper;
    private String lastMessage;
    private GameGson mGame;
    /**
     * Transient, so Gson leaves out the messages and the fill flag in both directions. A chat
     * parsed from JSON starts with an empty list and is marked unfilled.
     */
    private transient List<Message> mMessages = new ArrayList<Message>();
    private transient boolean mChatFilled = false;
    private int mNewMessagesCount = 0;
    private int mGameMessagesCount = 0;

    public String getChatWallpaper() {
        return chatWallpaper;
    }

    public void setChatWallpaper(String chatWallpaper) {
        LogUtils.LOGD(TAG, "chatWallpaper = " + chatWallpaper + "  -->  chatWallpaper " + chatWallpaper);
        this.chatWallpaper = chatWallpaper;
    }

    private boolean isActive = false;

    /**
     * Gson can call this no-argument constructor, so the field initializers run and the message
     * list exists after parsing.
     */
    public Chat() {
    }

    public Chat(int chatId, int userId) {
        super();
        this.chatId = chatId;
        this.userId = userId;

    }

    public static Chat fromJsonObject(JSONObject jsonObj) {
        Gson gson = new Gson();
        return gson.fromJson(jsonObj.toString(), Chat.class);
    }

    /**
     * Resets the fill flag together with the list, so isChatFilled reports false until
     * setChatFilled(true) is called again.
     */
    public synchronized void clearMessages() {
        mMessages.clear();
        mChatFilled = false;
    }

    public synchronized boolean isChatFilled() {
        return mChatFilled;
    }

    public synchronized void setChatFilled(boolean chatFilled) {
        this.mChatFilled = chatFilled;
    }

    public synchronized void incrementMessageCount() {
        mNewMessagesCount++;
    }

    public synchronized void decrementMessageCount() {
        mNewMessagesCount--;
    }

    /**
     * Sums the plain and game counts, e.g. 3 new messages and 2 game messages give 5.
     */
    public synchronized int getNewMessagesCount() {
        return mNewMessagesCount + mGameMessagesCount;
    }

    public GameGson getGame() {
        return mGame;
    }

    public void setGame(GameGson mGame) {
        this.mGame = mGame;
    }

    /**
     * Overwrites only the six server fields. Messages, counters, the active flag and unblock times
     * are kept.
     */
    public synchronized void updateFromGson(ChatGson chatGson) {
        LogUtils.LOGD(TAG, "chatWallpaper = " + this.chatWallpaper + "  -->  chatGson.chatWallpaper " + chatGson.chatWallpaper);
        this.chatId = chatGson.chatId;
        this.userId = chatGson.userId;
        this.chatStatus = chatGson.chatStatus;
        this.chatWallpaper = chatGson.chatWallpaper;
        this.mGame = chatGson.game;
        this.lastMessage = chatGson.lastMessage;
    }

    /**
     * A linear scan that returns the first message whose hash equals the argument, or null. The
     * argument must be non-null, because equals is called on it.
     */
    public synchronized Message getMessageByHash(String hash) {
        for (Message message : this.mMessages) {
            if (hash.equals(message.getHash())) {
                return message;
            }
        }
        return null;
    }

    public synchronized ChatStatus getChatStatus() {
        return ChatStatus.fromCode(chatStatus);
    }

    public void setChatStatus(ChatStatus status) {
        // Posted outside the lock: subscribers lock the ChatManager, which may be waiting for this chat.
        synchronized (this) {
            this.chatStatus = status.getStatusCode();
        }
        EventBus.getDefault().postSticky(new Events.RefreshGridStickyUiEvent(false));
    }

    public synchronized void addMessage(Message message) {
        this.mMessages.add(message);
    }

    public synchronized Message get(int i) {
        return this.mMessages.get(i);
    }

    /**
     * Returns the live list rather than a copy, so callers see the chat's own messages.
     */
    public synchronized List<Message> getMessages() {
        return this.mMessages;
    }

    public synchronized boolean isEmpty() {
        return this.mMessages.isEmpty();
    }

    public synchronized int size() {
        return this.mMessages.size();
    }

    public synchronized int getUserId() {
        return userId;
    }

    public synchronized void setUserId(int userId) {
        this.userId = userId;
    }

    public synchronized int getChatId() {
        return chatId;
    }

    public synchronized JSONObject toJsonObject() throws JSONException {
        Gson gson = new Gson();
        return new JSONObject(gson.toJson(this));
    }

    public synchronized boolean isActive() {
        return isActive;
    }

    public synchronized void setActive(boolean isActive) {
        this.isActive = isActive;
    }

    public synchronized int getGameMessagesCount() {
        return mGameMessagesCount;
    }

    public void setGameMessagesCount(int count) {
        // Posted outside the lock, as in setChatStatus.
        synchronized (this) {
            this.mGameMessagesCount = count;
        }
        EventBus.getDefault().post(new Events.RefreshChatListEvent());
    }

    /**
     * Replaces the questions and gives each one a fresh, empty answer map. The cast for every
     * element is chosen from data[0], so data must be non-empty and of one type, and mGame must
     * already be set.
     */
    public void updateGameQuestion(QuestionGson[] data) {
        mGame.questions = data;
        if (data[0] instanceof WAIQuestionGson) {
            for (QuestionGson w : mGame.questions)
                ((WAIQuestionGson) w).userAnswer = new HashMap<>();

        } else if (data[0] instanceof WYRQuestionGson) {
            for (QuestionGson w : mGame.questions)
                ((WYRQuestionGson) w).userAnswer = new HashMap<>();

        } else if (data[0] instanceof IFQuestionGson) {
            for (QuestionGson w : mGame.questions)
                ((IFQuestionGson) w).userAnswer = new HashMap<>();
        }

    }

    /**
     * An IF game counts as finished once its first question holds an answer for myId. Any other
     * game counts as finished when all questions are answered, e.g. with 3 questions answered at 0
     * and 1 the next index is 2, not 3, so the result is false.
     */
    public boolean isGameFinished(String myId) {
        if (mGame != null) {
            if (mGame.questions[0] instanceof IFQuestionGson)
                return ((IFQuestionGson) mGame.questions[0]).userAnswer.get(myId) != null ? true : false;
            else
                return getNextNotAnsweredQuestion(myId) == mGame.questions.length ? true : false;
        } else {
            return false;
        }

    }

    /**
     * Returns -1 when there is no game or the type is unrecognised, and 0 for IF games. For WAI or
     * WYR it returns the first index without an answer for myId, which equals questions.length
     * once all are answered.
     */
    public int getNextNotAnsweredQuestion(String myId) {
        if (mGame == null)
            return -1;
        int counter = -1;
        if (mGame.questions[0] instanceof WAIQuestionGson) {
            counter = 0;
            while (counter < mGame.questions.length
                    && ((WAIQuestionGson) mGame.questions[counter]).userAnswer.get(myId) != null)
                counter++;
        } else if (mGame.questions[0] instanceof WYRQuestionGson) {
            counter = 0;
            while (counter < mGame.questions.length
                    && ((WYRQuestionGson) mGame.questions[counter]).userAnswer.get(myId) != null)
                counter++;
        } else if (mGame.questions[0] instanceof IFQuestionGson) {
            counter = 0;
        }

        return counter;

    }

    /**
     * Returns the backing array, so writes made through it change this chat's unblock times.
     */
    public long[] getGameDates() {
        return gameUnblockAt;
    }

    public long getGameDateAt(int i) {
        return gameUnblockAt[i];
    }

    /**
     * The index must be below the array length, otherwise Java throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setGameDateAt(int i, long date) {
        gameUnblockAt[i] = date;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

}
