/*
 * Parses locale data for chat emoticons: emoticons keyed by number, a global regular expression
 * string and a string-to-integer map, all read with a default Gson.
 */
package io.talk.beta.talkiomobile.model.api;

import com.google.gson.Gson;

import java.util.Map;

import org.json.JSONObject;

public class GetLocaleResponseGson {
	/**
	 * Chat emoticons by number
	 */
	public Map<Integer, ChatEmoticonGson> chatEmoticons;
	
	public String chatEmoticonsGlobalRegexp;
	
	public Map<String, Integer> chatEmoticonsMapExecOrdered;
	
    public static GetLocaleResponseGson fromJsonObject(JSONObject jsonObject) {
        Gson gson = new Gson();
        return gson.fromJson(jsonObject.toString(), GetLocaleResponseGson.class);
    }
}
