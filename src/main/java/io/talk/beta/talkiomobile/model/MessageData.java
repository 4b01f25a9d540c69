/*
 * Turns the extra data object of a server message into a typed payload. createFromJSON builds a
 * nested class name from the MessageType constant, loads that class by reflection and lets Gson
 * fill its public fields from the JSON. Each nested class lists the fields one message type
 * carries, and its field names match the JSON keys. The Gson instance registers an adapter for
 * JsonArrayOrJsonObjectToArray, so fields of that type, such as question translations, can arrive
 * as either an array or an object. The optional "plural" key is read again after parsing.
 */
package io.talk.beta.talkiomobile.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import io.talk.beta.talkiomobile.model.api.IFQuestionGson;
import io.talk.beta.talkiomobile.model.api.JsonArrayOrJsonObjectToArray;
import io.talk.beta.talkiomobile.model.api.WAIQuestionGson;
import io.talk.beta.talkiomobile.model.api.WYRQuestionGson;
import io.talk.beta.talkiomobile.utils.LogUtils;

import org.json.JSONObject;

public abstract class MessageData {
	private static final String TAG = LogUtils.makeLogTag(MessageData.class);
	
	public MessageType mMessageType;
	/**
	 * Stays null unless the data has a "plural" key holding an integer other than -1.
	 * createFromJSON sets it after Gson parsing, overwriting whatever Gson put here.
	 */
	public Integer plural = null;
	
	/**
	 * Returns null when data is null or no nested class matches the type. A JsonSyntaxException
	 * from Gson is not caught and reaches the caller.
	 */
	public static MessageData createFromJSON(MessageType messageType, JSONObject data) {
		MessageData messageData = null;
		if (data == null) {
			LogUtils.LOGW(TAG, "createFromJSON: data = null.");
		}
		else {
			// Nested class name is the message type name with the first letter in upper case
			char[] charName = messageType.toString().toCharArray();
			charName[0] = Character.toUpperCase(charName[0]);
			String className = MessageData.class.getName() + "$" + new String(charName);
			try {
				Class<?> c = Class.forName(className);
				
				Gson gson = new GsonBuilder()
					.registerTypeAdapter(JsonArrayOrJsonObjectToArray.class, new JsonArrayOrJsonObjectToArray.JsonArrayOrJsonObjectToArrayAdapter())
					.create();
				
				// Keys absent from the JSON leave fields at their Java defaults, and keys with no
				// matching field are ignored.
				messageData = (MessageData) gson.fromJson(data.toString(), c);
				if (data.has("plural")) {
					// optInt falls back to -1 when the value is not a number. For example,
					// "plural": 2 gives 2, while a sent -1 is also turned into null.
					messageData.plural = data.optInt("plural", -1);
					if (messageData.plural == -1) messageData.plural = null;
				}
			}
			catch(ClassNotFoundException e) {
				// A message type without a matching nested class is logged here, and the method
				// returns null.
				LogUtils.LOGE(TAG, "ClassNotFoundException: " + e.getMessage());
			}
		}
		
		return messageData;
	}

	public static class UserLeaveGroup extends MessageData {
		public int groupId;
		public String groupName;
		public String groupUrl;
	}
	
	public static class UserJoinGroup extends MessageData {
		public int groupId;
		public String groupName;
		public String groupUrl;
	}
	
	public static class UserSetupNewLocalization extends MessageData {
		public Integer latitude;
		public Integer longitude;
		public String localizationName;
	}
	
	public static class UserRemoveSpeakLanguage extends MessageData {
		public String language;
	}
	
	public static class UserAddSpeakLanguage extends MessageData {
		public String language;
	}
	
	@Deprecated
	public static class UserChangeInterfaceLanguage extends MessageData {
	}
	
	public static class UserChangeSex extends MessageData {
		public Integer sex;
	}
	
	public static class UserChangeNickname extends MessageData {
		public String nickname;
		public String nickuri;
		public String profileLink;
	}
	
	public static class UserChangeAge extends MessageData {
		public int age;
	}
	
	public static class UserChangeStatusEmoticon extends MessageData {
		public int statusEmoticon;
		public String statusEmoticonSrc;
	}
	
	@Deprecated
	public static class UserChangeStatusImage extends MessageData {
		public String mediaUrl;
	}
	
	public static class UserChangeStatusText extends MessageData {
		public String statusText;
	}
	
	public static class UserChangeAvatar extends MessageData {
		public String mediaUrl;
		public String avatarChat;
		public String avatarChatUser;
		public String avatarToogler;
	}
	
	public static class ChatMessageImage extends MessageData {
		public String mediaUrl;
		public String previewUrl;
	}
	
	public static class UserCloseChat extends MessageData {
	}
	
	public static class UserInvitationResponse extends MessageData {
		public boolean response;
	}
	
	public static class ChatMessageText extends MessageData {
		public Boolean expectUpdate;
		public JsonObject linkscrapper;
	}

	public static class UserChangeStatusMixed extends MessageData {
		public int statusEmoticon;
		public String statusEmoticonSrc;
		public String statusText;
	}

	public static class GameWYRResultResponse extends MessageData {
		public int gameId;
		public WYRQuestionGson[] questions;
	}

	public static class GameIFResultResponse extends MessageData {
		public int gameId;
		public IFQuestionGson[] questions;
	}

	public static class GameWAIResultResponse extends MessageData {
		public int gameId;
		public WAIQuestionGson[] questions;
	}

	public static class ChatWelcome extends MessageData {
		/**
		 * Returns the binary name with '$', the same form that createFromJSON builds for
		 * chatWelcome.
		 */
		public static String getClassName() {
			return ChatWelcome.class.getName();
		}
	}

	public static class ChatWait extends MessageData {
	}
}
