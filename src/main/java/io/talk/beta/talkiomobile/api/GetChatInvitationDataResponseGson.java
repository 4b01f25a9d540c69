/*
 * Invitation payload built from JSON through GsonHelper. It adds to the ChatGson fields the wait
 * message, end date, message, the chatReady value and per-game timeouts in seconds, where an entry
 * may be null.
 */
package io.talk.beta.talkiomobile.api;

import io.talk.beta.talkiomobile.model.ServerMessageFrameGson;
import io.talk.beta.talkiomobile.model.api.ChatGson;
import io.talk.beta.talkiomobile.utils.GsonHelper;

import org.json.JSONObject;

public class GetChatInvitationDataResponseGson extends ChatGson {
    public ServerMessageFrameGson waitMessage;
    public String endDate;
    public String message;
    public Integer[] gamesTimeouts;
    public int chatReady;

    public static GetChatInvitationDataResponseGson fromJsonObject(JSONObject jsonObject) {
        return GsonHelper.createGsonFromJsonObject(jsonObject, GetChatInvitationDataResponseGson.class);
    }
}
