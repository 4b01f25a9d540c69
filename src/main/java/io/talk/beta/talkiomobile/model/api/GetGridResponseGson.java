/*
 * Parses the user grid response into online and offline user lists by reading the JSONObject's
 * text with a default Gson.
 */
package io.talk.beta.talkiomobile.model.api;

import com.google.gson.Gson;

import java.util.List;

import org.json.JSONObject;

public class GetGridResponseGson {
	public List<UserOnGridGson> usersOnline;		// <online>
	public List<UserOnGridGson> usersOffline;	// <offline>

	public static GetGridResponseGson fromJsonObject(JSONObject jsonObject) {
		Gson gson = new Gson();
		return gson.fromJson(jsonObject.toString(), GetGridResponseGson.class);
	}
}
