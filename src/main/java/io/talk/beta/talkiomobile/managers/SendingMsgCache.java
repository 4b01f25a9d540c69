/*
 * Keeps outgoing JSON messages sorted by their next due time and re-posts the earliest due one as
 * a ResendMessageEvent on the default EventBus. A single self-rescheduling check runs on the
 * Handler's thread while the running flag is set; each check handles at most the head message and
 * ends the chain once the queue is empty. All state changes go through synchronized methods, and
 * entries leave only through removeFromSendingMsgCache or clear.
 */
package io.talk.beta.talkiomobile.managers;

import android.os.Handler;

import com.google.inject.Singleton;

import de.greenrobot.event.EventBus;

import io.talk.beta.talkiomobile.events.Events;
import io.talk.beta.talkiomobile.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;

/**
 * Queue of outgoing messages, posted again every 7000 ms until removed by key. The queue is checked
 * every 400 ms on the handler's thread.
 */
@Singleton
public class SendingMsgCache {

    /**
     * Ordered ascending by sendingTime, so index 0 of the sorted list is the next message due.
     */
    private class JSONMessage implements Comparable<JSONMessage> {
        public String key;
        public long sendingTime;
        public JSONArray json;
        public String param;

        public JSONMessage(String key, long sendingTime, JSONArray json, String param) {
            this.key = key;
            this.sendingTime = sendingTime;
            this.json = json;
            this.param = param;
        }

        @Override
        public int compareTo(JSONMessage another) {
            return (int) (this.sendingTime - another.sendingTime);
        }
    }

    private static final String TAG = LogUtils.makeLogTag(SendingMsgCache.class);
    private final int RETRYING_SENDING_MESSAGE_DELAY = 7000;
    private final int ANTISPAM_DELAY = 400;
    private ArrayList<JSONMessage> mMessages = new ArrayList<JSONMessage>();
    private boolean running = false;
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * constructs this singleton.
     */
    private Handler mHandler = new Handler();

    public SendingMsgCache()
    {}

    /**
     * Unlike addToSendingMsgCache, the first check runs only after the 400 ms delay.
     */
    public synchronized void startIfNotRunning() {
        if (!running) {
            running = true;
            resendingMsgAfter(ANTISPAM_DELAY);
        }
    }

    private void resendingMsgAfter(int msec)
    {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tryToSendMessages();
            }
        }, msec);
    }

    public synchronized void addToSendingMsgCache(String param, String key, JSONArray jsonMessage) {
        LogUtils.LOGD(TAG, "addToSendingMsgCache");
        // Stamping the time 2 ms in the past makes the message already due, so the immediate
        // tryToSendMessages below posts it at once when no loop is running.
        JSONMessage message = new JSONMessage(key, new Date().getTime() - 2, jsonMessage, param);
        mMessages.add(message);
        Collections.sort(mMessages);

        if (!running) {
            running = true;
            LogUtils.LOGD(TAG, "Sending...");
            tryToSendMessages();
        }
    }

    public synchronized void removeFromSendingMsgCache(String key) {
        Iterator<JSONMessage> iter = mMessages.iterator();

        while (iter.hasNext()) {
            JSONMessage message = iter.next();
            // Only the first message with this key is removed. key must not be null.
            if (key.equals(message.key)) {
                LogUtils.LOGD(TAG, "Remove: " + message.json);
                iter.remove();
                break;
            }
        }
    }

    private synchronized void tryToSendMessages() {
        //checking messages

        if (mMessages.isEmpty()) {
            LogUtils.LOGD(TAG, "resending end.");
            running = false;

        } else {
            LogUtils.LOGD(TAG, "tryToSendMessages...");
            JSONMessage message = mMessages.get(0);
            // If message A (due now) and B (due 3000 ms later) are queued, A is posted and moved
            // to now + 7000, and the sort puts B at the head for the next checks.
            if (message.sendingTime <= new Date().getTime()) {
                EventBus.getDefault().post(new Events.ResendMessageEvent(message.param, message.json));
                message.sendingTime += RETRYING_SENDING_MESSAGE_DELAY;
                Collections.sort(mMessages);
            }
            resendingMsgAfter(ANTISPAM_DELAY);
        }
    }

    /**
     * The running flag stays set until the next check finds the queue empty and ends the loop.
     */
    public synchronized void clear() {
        mMessages.clear();
    }
}
