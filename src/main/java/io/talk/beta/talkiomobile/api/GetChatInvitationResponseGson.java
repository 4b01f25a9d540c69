package io.talk.beta.talkiomobile.api;

import io.talk.beta.talkiomobile.utils.GsonHelper;

import org.json.JSONObject;

/**
 * Response wrapper created from the raw response JSON through GsonHelper.
 */
public class GetChatInvitationResponseGson {

    public static GetChatInvitationResponseGson fromJsonObject(JSONObject responseJson) {
        return GsonHelper.createGsonFromJsonObject(responseJson, GetChatInvitationResponseGson.class);
    }

    public int status;
    public String message;
    public GetChatInvitationDataResponseGson data;

}
