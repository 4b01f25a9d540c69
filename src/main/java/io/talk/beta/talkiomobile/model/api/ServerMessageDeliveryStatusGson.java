/*
 * Carries the server's delivery status for a chat message. GsonHelper does all the mapping from
 * the org.json object, and toString only formats the fields for logs.
 */
package io.talk.beta.talkiomobile.model.api;

import io.talk.beta.talkiomobile.utils.GsonHelper;

import java.util.Date;

import org.json.JSONObject;

public class ServerMessageDeliveryStatusGson {

    public int chatId;
    public boolean status;
    /**
     * Boxed so that an absent code stays null instead of 0.
     */
    public Integer errorCode;
    public String hash;
    public String messageParams;
    public Date datetime;

    /**
     * Mapping is left to GsonHelper.
     */
    public static ServerMessageDeliveryStatusGson fromJsonObject(JSONObject jObject) {
        return GsonHelper.createGsonFromJsonObject(jObject, ServerMessageDeliveryStatusGson.class);
    }

    @Override
    public String toString() {

        return "chatId=" + chatId + ", Hash=" + hash + ", status=" + status + ", errorCode=" + errorCode
                + ", datetime=" + datetime.toString();
    }
}
