/*
 * Gson model of a game invitation; fromJsonObject hands the org.json object to GsonHelper, which
 * fills the public fields below by name.
 */
package io.talk.beta.talkiomobile.model.api;

import io.talk.beta.talkiomobile.utils.GsonHelper;

import org.json.JSONObject;

/**
 * Payload of serverGameInvitation. active false means the invitation was removed.
 */
public class GameInvitationGson {

    public int chatId;
    public boolean active;
    public int from;
    public int to;
    public int type;
    public int gameId;

    public static GameInvitationGson fromJsonObject(JSONObject jObject) {
        return GsonHelper.createGsonFromJsonObject(jObject, GameInvitationGson.class);
    }
}
