/*
 * Parses a JSON string holding a chatEmoticons array into ChatEmoticonGson objects with a default
 * Gson.
 */
package io.talk.beta.talkiomobile.model.api;

import com.google.gson.GsonBuilder;

public class ChatEmoticonsGson {
	public ChatEmoticonGson[] chatEmoticons;
	
	public static ChatEmoticonsGson fromJson(String jsonObject) {
		GsonBuilder builder = new GsonBuilder();
		return builder.create().fromJson(jsonObject, ChatEmoticonsGson.class);
	}
}
