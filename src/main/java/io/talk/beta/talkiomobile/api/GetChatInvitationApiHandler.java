/*
 * Turns a chat invitation response into a result and UI actions, branching on the numeric status
 * from the server. Statuses 3, 4 and 6 take a localized reason from a string array, and 0 and 5
 * use the message sent in the data. Status 1 creates the chat, adds its wait message, sets its
 * game timers and posts events to refresh the list, open the chat and request its archive. Any
 * other status gives OTHER.
 */
package io.talk.beta.talkiomobile.api;

import android.os.Bundle;

import de.greenrobot.event.EventBus;

import io.talk.beta.talkiomobile.Constants;
import io.talk.beta.talkiomobile.R;
import io.talk.beta.talkiomobile.TalkIoApplication;
import io.talk.beta.talkiomobile.events.Events;
import io.talk.beta.talkiomobile.managers.ChatManager;
import io.talk.beta.talkiomobile.model.Chat;
import io.talk.beta.talkiomobile.model.ServerMessageFrameGson;
import io.talk.beta.talkiomobile.utils.LogUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetChatInvitationApiHandler extends AbstractApiHandler {
    private static final String TAG = LogUtils.makeLogTag(GetChatInvitationApiHandler.class);

    @Override
    protected ApiResult handleValidResponse(JSONObject responseJson, JSONArray responseArray, Bundle dataBundle) {
        ChatManager chatManager = TalkIoApplication.getInstance().getChatManager();
        ApiResult result = new ApiResult(ApiResult.ApiStatus.SUCCESS);

        GetChatInvitationResponseGson chatInvitationResponse = GetChatInvitationResponseGson.fromJsonObject(responseJson);

        switch (chatInvitationResponse.status) {
            case 3:
            case 4:
            case 6:
                // pick the failure reason for this status and show it
                String[] msgs = TalkIoApplication.getInstance().getResources().getStringArray(R.array.invitation_failed_reason);
                // The status itself indexes the array, so invitation_failed_reason needs at least
                // seven entries; status 6 reads index 6. The reason also overwrites the response's
                // own message.
                chatInvitationResponse.message = msgs[chatInvitationResponse.status];
                result = new ApiResult(ApiResult.ApiStatus.ERROR_WITH_MESSAGE, chatInvitationResponse.message);
                break;
            case 0:
            case 5:
                // With no data, the result is ERROR_WITH_MESSAGE with an empty message, and
                // getLocalizedMessage returns it as is.
                result = new ApiResult(ApiResult.ApiStatus.ERROR_WITH_MESSAGE, (chatInvitationResponse.data != null ? chatInvitationResponse.data.message : ""));
                break;
            case 1:
                if (chatInvitationResponse.data == null) {
                    // Leaves the switch with OTHER before any chat is created or event posted.
                    result = new ApiResult(ApiResult.ApiStatus.OTHER);
                    break;
                }
                // The invitation data serves directly as the chat description, since its class
                // extends ChatGson.
                Chat chat = chatManager.createChat(chatInvitationResponse.data);
                chat.setChatStatus(Chat.ChatStatus.CHAT_INVITATION);

                ServerMessageFrameGson waitMessage;
                // A wait message with type 0 is treated like a missing one and only logged.
                if ((waitMessage = chatInvitationResponse.data.waitMessage) != null && waitMessage.type != 0) {
                    chatManager.addMessageToChat(waitMessage, false);
                } else {
                    LogUtils.LOGW(TAG, "Missing wait message");
                }

                // Set the game timers
                if (chatInvitationResponse.data.gamesTimeouts != null){
                    // Timeouts arrive in seconds and become absolute times in milliseconds. With
                    // now = 1,000,000 and a timeout of 30, the slot is set to 1,030,000. A null
                    // entry stores 0. Only indexes present in the array are set, and any later
                    // slots keep their values.
                    long now = (new Date()).getTime();

                    for (int i = 0; i < chatInvitationResponse.data.gamesTimeouts.length; i++){
                        if (chatInvitationResponse.data.gamesTimeouts[i] == null){
                            chat.setGameDateAt(i, 0);
                            LogUtils.LOGI(TAG, "(counter)gamesTimeouts[" + i + "]= null");
                        } else {
                            chat.setGameDateAt(i, now + chatInvitationResponse.data.gamesTimeouts[i] * 1000);
                            LogUtils.LOGI(TAG, "(counter)gamesTimeouts[" + i + "]= " + chat.getGameDateAt(i));
                        }
                    }
                }  else {
                    LogUtils.LOGI(TAG, "gamesTimeouts is null. Recreating..");
                    // With no array at all, each of the CHAT_GAME_TIMEOUTS_COUNT slots is reset to
                    // 0.
                    for (int i = 0; i < Constants.CHAT_GAME_TIMEOUTS_COUNT; i++){
                        chat.setGameDateAt(i, 0);
                    }
                }

                // update Chat list
                EventBus.getDefault().post(new Events.RefreshChatListEvent());
                // start #CHAT screen
                EventBus.getDefault().postSticky(new Events.ShowChatStickyUiEvent(chatInvitationResponse.data.chatId));

                EventBus.getDefault().postSticky(new Events.RefreshChatStickyUiEvent(chat.getChatId()));

                // Requests the archive for the new chat, whose handler then adds any messages the
                // chat lacks and refreshes it.
                EventBus.getDefault().post(new Events.StartGetChatArchiveEvent(chat.getChatId(), null, true));
                break;
            default:
                result = new ApiResult(ApiResult.ApiStatus.OTHER);
        }
        return result;
    }



}
