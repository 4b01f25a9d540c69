/*
 * Holds four maps from integer key to string, one each for chat, group, invite and user, filled
 * from a JSON object through GsonHelper.
 */
package io.talk.beta.talkiomobile.api;

import io.talk.beta.talkiomobile.utils.GsonHelper;

import java.util.Map;

import org.json.JSONObject;

public class AbusesGson {
    public Map<Integer, String> chat;
    public Map<Integer, String> group;
    public Map<Integer, String> invite;
    public Map<Integer, String> user;

    public static AbusesGson fromJsonObject(JSONObject jsonObject) {
        return GsonHelper.createGsonFromJsonObject(jsonObject, AbusesGson.class);
    }
}
