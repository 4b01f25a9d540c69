/*
 * Parses the session response in one pass with a default Gson into status emoticons, session,
 * settings, URLs and user data. Keys missing from the JSON leave their fields null.
 */
package io.talk.beta.talkiomobile.model.api;

import com.google.gson.Gson;

import java.util.List;

import org.json.JSONObject;

public class GetSessionResponseGson {
	public List<StatusEmoticonGson> statusEmoticons;
	
	public SessionGson session;

	public SettingsGson settings;
	
	public UrlsGson urls;
	
	public UserDataGson userData;

	public static GetSessionResponseGson fromJsonObject(JSONObject jsonObject) {
		Gson gson = new Gson();
		return gson.fromJson(jsonObject.toString(), GetSessionResponseGson.class);
	}
}
