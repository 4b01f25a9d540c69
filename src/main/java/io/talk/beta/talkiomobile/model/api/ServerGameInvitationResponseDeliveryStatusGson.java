/*
 * Parses a game-invitation delivery status in two passes. GsonHelper first builds the object from
 * jObject, which fills the scalar fields. data is transient, which Gson skips by default, so it is
 * filled afterwards. The "data" array is then parsed by a Gson instance that knows the index-array
 * adapter. The element class is chosen by the type already parsed, so the array holds the question
 * subclass for that game.
 */
package io.talk.beta.talkiomobile.model.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.talk.beta.talkiomobile.Constants;
import io.talk.beta.talkiomobile.model.QuestionGson;
import io.talk.beta.talkiomobile.utils.GsonHelper;

import java.util.Date;

import org.json.JSONObject;

public class ServerGameInvitationResponseDeliveryStatusGson {

    public int chatId;
    public int gameId;
    public int type;
    /**
     * should contain null or an array of {@link QuestionGson}
     */
    public transient QuestionGson[] data;
    public boolean status;
    public boolean response;
    public Integer errorCode;
    public Date datetime;

    public static ServerGameInvitationResponseDeliveryStatusGson fromJsonObject(JSONObject jObject) {

        ServerGameInvitationResponseDeliveryStatusGson gameInvitationResponseDeliveryStatusGson = GsonHelper
                .createGsonFromJsonObject(jObject, ServerGameInvitationResponseDeliveryStatusGson.class);

        // The adapter is needed for question classes that hold a JsonArrayOrJsonObjectToArray
        // field, such as the answers of WYRQuestionGson.
        Gson gson = new GsonBuilder().registerTypeAdapter(JsonArrayOrJsonObjectToArray.class,
                new JsonArrayOrJsonObjectToArray.JsonArrayOrJsonObjectToArrayAdapter()).create();

        // optJSONArray gives null when "data" is missing or is not an array. data then stays null,
        // as it also does when type matches none of the cases.
        if (jObject.optJSONArray("data") != null) {
            // question class depends on the game type
            switch (gameInvitationResponseDeliveryStatusGson.type) {
                case Constants.TYPE_WYR:
                    gameInvitationResponseDeliveryStatusGson.data = gson.fromJson(jObject.optJSONArray("data")
                            .toString(), WYRQuestionGson[].class);
                    break;
                case Constants.TYPE_WAI:
                    gameInvitationResponseDeliveryStatusGson.data = gson.fromJson(jObject.optJSONArray("data")
                            .toString(), WAIQuestionGson[].class);
                    break;
                case Constants.TYPE_IF:
                    gameInvitationResponseDeliveryStatusGson.data = gson.fromJson(jObject.optJSONArray("data")
                            .toString(), IFQuestionGson[].class);
                    break;
            }
        }
        return gameInvitationResponseDeliveryStatusGson;
    }

    @Override
    public String toString() {

        return "chatId=" + chatId + ", gameId=" + gameId + ", type=" + type + ", status=" + status + ", response="
                + response + ", errorCode=" + errorCode + ", datetime=" + datetime.toString() + ", data="
                + data;
    }
}
