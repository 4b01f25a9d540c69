/*
 * Handles incoming Google Cloud Messaging broadcasts by sorting each intent into one of four cases
 * and handing it to the application singleton or the registration helper. Send errors and
 * server-side deletions become plain notifications that carry the raw extras. A registration
 * intent stores its new id through GCMHelper. Anything else is treated as a regular push: it is
 * counted by its "event" extra and then shown. Every branch ends by setting RESULT_OK.
 */
package io.talk.beta.talkiomobile.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import io.talk.beta.talkiomobile.R;
import io.talk.beta.talkiomobile.TalkIoApplication;
import io.talk.beta.talkiomobile.utils.GCMHelper;
import io.talk.beta.talkiomobile.utils.LogUtils;

public class GcmBroadcastReceiver extends BroadcastReceiver {
    static final String TAG = LogUtils.makeLogTag(GcmBroadcastReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.LOGD(TAG, "GCM:" + intent);
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // The message-type checks run before the action check, so a registration intent is only
        // reached when GCM reports neither a send error nor a deletion.
        if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            TalkIoApplication.getInstance().showNotificationWithTextAndIcon("Send error: " + intent.getExtras().toString(), R.drawable.ic_launcher, false);
        } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            TalkIoApplication.getInstance().showNotificationWithTextAndIcon("Deleted messages on server: " + intent.getExtras().toString(), R.drawable.ic_launcher, false);
        } else if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
            String newRegistrationId = intent.getExtras().getString("registration_id");
            // A missing or empty id is ignored, which keeps any id stored earlier.
            if (newRegistrationId != null && !newRegistrationId.equals("")) {
                GCMHelper.setRegistrationId(context, newRegistrationId);
            }
        } else {
            // Regular push: count it by event type and show the notification
            TalkIoApplication app = TalkIoApplication.getInstance();
            String event = intent.getStringExtra("event");
            // Text and image messages share one counter. A missing or unknown event increments
            // nothing but still shows the notification.
            if ("messageText".equals(event) || "messageImage".equals(event)) {
                app.incrementMessagesFromPushCount();
            } else if ("invitation".equals(event)) {
                app.incrementInvitationsFromPushCount();
            }
            app.showNotificationForPush();
        }
        // Reported whichever branch ran, including when a registration id was skipped.
        setResultCode(Activity.RESULT_OK);
    }
}
