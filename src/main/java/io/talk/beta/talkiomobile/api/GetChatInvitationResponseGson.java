package io.talk.beta.talkiomobile.api;

import io.talk.beta.talkiomobile.utils.GsonHelper;

import org.json.JSONObject;

/**
 * Response wrapper created from the raw response JSON through GsonHelper; the cast assumes
 * GsonHelper returns this class.
 */
public class GetChatInvitationResponseGson {

    public static GetChatInvitationResponseGson fromJsonObject(JSONObject responseJson) {
        return (GetChatInvitationResponseGson) GsonHelper.createGsonFromJsonObject(responseJson, GetChatInvitationResponseGson.class);
    }

    public int status;
    public String message;
    public GetChatInvitationDataResponseGson data;

}
