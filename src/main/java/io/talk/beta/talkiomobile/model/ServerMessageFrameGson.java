package io.talk.beta.talkiomobile.model;

import com.google.gson.Gson;

import io.talk.beta.talkiomobile.model.api.StringOrArrayGson;
import io.talk.beta.talkiomobile.utils.GsonHelper;
import io.talk.beta.talkiomobile.utils.LogUtils;

import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One frame pushed by the server: type holds a MessageType id and data holds the type-specific
 * payload.
 */
public class ServerMessageFrameGson {
	private static final String TAG = LogUtils.makeLogTag(ServerMessageFrameGson.class);
	
	/**
	 * Message type ID
	 */
	public int type;
	
	/**
	 * Message Text
	 */
	public StringOrArrayGson message = new StringOrArrayGson();
	
	/**
	 * Message sender
	 */
	public int from;
	
	/**
	 * Receiver of the message
	 */
	public int to;
	
	/**
	 * Chat Window ID
	 */
	public int chatId;
	
	/**
	 * Hash of the message
	 */
	public String hash;
	
	/**
	 * Message time
	 */
	public Date datetime;
	
	/**
	 * Parameters of the message text
	 */
	public String[] messageParams = null;
	public String[] params = null;
	
	/**
	 * Extra data
	 */
	public Map<?,?> data;
	
	/**
	 * Throws IllegalArgumentException for an unknown type id.
	 */
	public MessageType getMessageType() {
		return MessageType.fromId(type);
	}
	
	/**
	 * The data map goes back to JSON text and into a JSONObject so MessageData can parse it.
	 * Returns null when data is absent, unparseable or unmatched.
	 */
	public MessageData getMessageData() {
		Gson gson = new Gson();
		try {
			if (data != null) {
				String dataJson = gson.toJson(data);
				return MessageData.createFromJSON(getMessageType(), new JSONObject(dataJson));
			}
		} catch (JSONException e) {
			LogUtils.LOGE(TAG, "", e);
		}
		
		return null;
	}
	
	/**
	 * Get the message params. The messageParams contains all params array.
	 * The messageParams parameter is not always filled with
	 * a value. In that case the value is in "params".
	 * That's why we give one function to get all params.
	 */
	public String[] getMessageParams() {
		// messageParams wins when both are set. The result may be null.
		return messageParams == null ? params : messageParams;
	}
	
	public static ServerMessageFrameGson fromJson(JSONObject jsonObject) {
		return GsonHelper.createGsonFromJsonObject(jsonObject, ServerMessageFrameGson.class);
	}
}
