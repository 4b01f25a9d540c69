/*
 * Parses a chat history page, the users in data plus paging info, by reading the JSONObject's text
 * with a default Gson.
 */
package io.talk.beta.talkiomobile.model.api;

import com.google.gson.Gson;

import java.util.List;

import org.json.JSONObject;

public class GetChatHistoryResponseGson {
	public List<UserOnGridGson> data;
	public PagingGson paging;
	
	public static GetChatHistoryResponseGson fromJsonObject(JSONObject jsonObject) {
		Gson gson = new Gson();
		return gson.fromJson(jsonObject.toString(), GetChatHistoryResponseGson.class);
	}
}
