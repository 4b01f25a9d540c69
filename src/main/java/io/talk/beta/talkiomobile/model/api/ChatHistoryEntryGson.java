/*
 * One cached chat history entry, converted to and from an org.json JSONObject by passing through a
 * JSON string in both directions. datetime is kept as raw text and data as an untyped map.
 */
package io.talk.beta.talkiomobile.model.api;

import com.google.gson.Gson;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatHistoryEntryGson {
	public int type;
	public String message;
	public int from;
	public int to;
	public int chatId;
	public String hash;
	public String datetime;
	public Map<String,Object> data;
	public String nickname;
	public String[] params;
	
	public JSONObject toJsonObject() throws JSONException {
		Gson gson = new Gson();
		String json = gson.toJson(this);
		
		return new JSONObject(json);
	}
	
	public static ChatHistoryEntryGson fromJsonObject(JSONObject jsonObject) {
		Gson gson = new Gson();
		return gson.fromJson(jsonObject.toString(), ChatHistoryEntryGson.class);
	}
}
