package io.talk.beta.talkiomobile.model.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import io.talk.beta.talkiomobile.Constants;

import java.lang.reflect.Type;
import java.util.Map;

import org.json.JSONObject;

/**
 * One chat window with another user, including an optional game.
 */
public class ChatGson {
	/**
	 * User Id
	 */
	public int userId;
	
	/**
	 * User Nickname
	 */
	public String nickname;
	
	/**
	 * User's Sex
	 */
	public Integer sex;
	
	/**
	 * user status
	 */
	public String statusText;
	
	/**
	 * Avatar filename <strong>(May not exist)</strong>
	 */
	public String avatarChat;
	
	/**
	 * Current chat id
	 */
	public int chatId;
	
	/**
	 * The ID of the status emoticon
	 */
	public String statusEmoticon;

	/**
	 * Emoticon picture filename<br />
	 */
	public String statusEmoticonSrc;
	
	/**
	 * Current chat status
	 */
	public int chatStatus;
	
	/**
	 * The cache of the last chat history<br />
	 */
	public Map<String, ChatHistoryEntryGson> chatHistory;
	
	/**
	 * age
	 */
	public Integer age;
	
	/**
	 * link to profile
	 */
	public String profileLink;
	
	/**
	 * nickname link
	 */
	public String nickuri;
	
	/**
	 * User avatar
	 */
	public String avatarChatUser;
	
	/**
	 * Chat background
	 */
	public String chatWallpaper;
	
	/**
	 * has Facebook
	 */
	public boolean hasFacebook;
	
	/**
	 * Array of common groups
	 */
	public GroupGson[] groups;
	
	/**
	 * groups common
	 */
	public boolean isGroupsCommon;
	
	/**
	 * game
	 */
	public GameGson game;
	
	// Not from GSON
	public transient String lastMessage;
	
	/**
	 * Two passes. The first fills everything, with questions as plain QuestionGson. The second
	 * retypes questions by game type.
	 */
	public static ChatGson fromJsonObject(JSONObject jsonObject) {
		ChatGson chatGson = fromString(jsonObject.toString());
		
		// Convert the "questions" array that can be an array or an json object
		Gson gson = new GsonBuilder().registerTypeAdapter(JsonArrayOrJsonObjectToArray.class, new JsonArrayOrJsonObjectToArray.JsonArrayOrJsonObjectToArrayAdapter()).create();
		
		// The game object is non-null only when "game" was a JSON object, so optJSONObject("game")
		// is present here.
		if (chatGson.game != null && jsonObject.optJSONObject("game").optJSONArray("questions") != null) {
			// Types follow GameGson: 0 WYR, 1 WAI, 2 IF. Any other type keeps the first-pass
			// questions.
			switch (chatGson.game.type) {
			case Constants.TYPE_WYR:
				chatGson.game.questions = gson.fromJson(jsonObject.optJSONObject("game").optJSONArray("questions").toString(), WYRQuestionGson[].class);
				break;
			case Constants.TYPE_WAI:
				chatGson.game.questions = gson.fromJson(jsonObject.optJSONObject("game").optJSONArray("questions").toString(), WAIQuestionGson[].class);
				break;
			case Constants.TYPE_IF:
				chatGson.game.questions = gson.fromJson(jsonObject.optJSONObject("game").optJSONArray("questions").toString(), IFQuestionGson[].class);
				break;
			default:
				break;
			}
		}
		
		return chatGson;
	}
	
	/**
	 * Does not retype questions. Use fromJsonObject when the typed subclasses are needed.
	 */
	public static ChatGson fromString(String chatJson) {
		GsonBuilder gson = new GsonBuilder();
		gson.registerTypeAdapter(GameGson.class, new GameGsonAdapter());
		return gson.create().fromJson(chatJson, ChatGson.class);
	}
	
	// "game" may be sent as false when there is no game
	private static class GameGsonAdapter implements JsonDeserializer<GameGson> {
		@Override
		public GameGson deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {
			// JSON false prints as "false", so only that exact value is matched.
			return "false".equals(je.toString()) ? null : GameGson.fromString(je.toString());
		}
	}
}
