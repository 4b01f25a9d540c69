/*
 * Parses a game-invitation response like the delivery-status type, but without the status and
 * error fields. GsonHelper builds the object, and then the transient data field is filled from the
 * "data" array. The question subclass is picked by type, so type must already be set before the
 * switch runs.
 */
package io.talk.beta.talkiomobile.model.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.talk.beta.talkiomobile.Constants;
import io.talk.beta.talkiomobile.model.QuestionGson;
import io.talk.beta.talkiomobile.utils.GsonHelper;

import java.util.Date;

import org.json.JSONObject;

public class ServerGameInvitationResponseGson {

    public int chatId;
    public int gameId;
    public int type;
    /**
     * should contain null or an array of {@link QuestionGson}
     */
    public transient QuestionGson[] data;
    public boolean response;
    public Date datetime;

    public static ServerGameInvitationResponseGson fromJsonObject(JSONObject jObject) {

        ServerGameInvitationResponseGson gameInvitationResponseGson = GsonHelper.createGsonFromJsonObject(jObject,
                ServerGameInvitationResponseGson.class);

        Gson gson = new GsonBuilder().registerTypeAdapter(JsonArrayOrJsonObjectToArray.class,
                new JsonArrayOrJsonObjectToArray.JsonArrayOrJsonObjectToArrayAdapter()).create();

        // Each case calls optJSONArray again and turns the array back into text, because Gson here
        // parses strings, not org.json values.
        if (jObject.optJSONArray("data") != null) {
            // question class depends on the game type
            switch (gameInvitationResponseGson.type) {
                // For example, when type equals Constants.TYPE_WYR, a "data" array of two objects
                // becomes a WYRQuestionGson[] of length 2. Array covariance lets it be stored in
                // the QuestionGson[] field.
                case Constants.TYPE_WYR:
                    gameInvitationResponseGson.data = gson.fromJson(jObject.optJSONArray("data").toString(),
                            WYRQuestionGson[].class);
                    break;
                case Constants.TYPE_WAI:
                    gameInvitationResponseGson.data = gson.fromJson(jObject.optJSONArray("data").toString(),
                            WAIQuestionGson[].class);
                    break;
                case Constants.TYPE_IF:
                    gameInvitationResponseGson.data = gson.fromJson(jObject.optJSONArray("data").toString(),
                            IFQuestionGson[].class);
                    break;
            }
        }
        return gameInvitationResponseGson;
    }

    @Override
    public String toString() {

        return "chatId=" + chatId + ", gameId=" + gameId + ", type=" + type + ", response=" + response + ", datetime="
                + datetime.toString() + ", data=" + data;
    }
}
