/*
 * Processes a chat archive that arrives as a JSON object keyed by entry id. For each entry, a
 * message whose hash the local chat lacks is replayed as a ServerMessageEvent flagged mFakeEvent.
 * Afterwards a sticky refresh is posted for the chat_id given in the data bundle. If any entry
 * names a chat ChatManager does not know, processing stops with WRONG_DATA and no refresh is
 * posted, though events for earlier entries have already gone out.
 */
package io.talk.beta.talkiomobile.api;

import android.os.Bundle;

import de.greenrobot.event.EventBus;

import io.talk.beta.talkiomobile.TalkIoApplication;
import io.talk.beta.talkiomobile.events.Events;
import io.talk.beta.talkiomobile.managers.ChatManager;
import io.talk.beta.talkiomobile.model.Chat;
import io.talk.beta.talkiomobile.model.api.ChatHistoryEntryGson;
import io.talk.beta.talkiomobile.utils.LogUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetChatArchiveApiHandler  extends  AbstractApiHandler{

    private static final String TAG = LogUtils.makeLogTag(GetChatArchiveApiHandler.class);

    @Override
    protected ApiResult handleValidResponse(JSONObject responseJson, JSONArray responseArray, Bundle dataBundle)
            throws JSONException {

        ChatManager chatManager = TalkIoApplication.getInstance().getChatManager();
        ApiResult result = null;

        LogUtils.LOGE(TAG, "" + responseJson);

        // Expects an object body. When the response held only a JSON array, responseJson is null
        // here.
        Iterator<?> keysIt = responseJson.keys();
        // Used only for the closing refresh event, and -1 when the bundle lacks it.
        int chatId = dataBundle.getInt("chat_id", -1);

        while(keysIt.hasNext()){

            String chatEntryId = keysIt.next().toString();


            ChatHistoryEntryGson entry = ChatHistoryEntryGson.fromJsonObject(responseJson.getJSONObject(chatEntryId));

            // Each entry is matched to the chat it names, not to the chat_id from the bundle.
            Chat chat = chatManager.getChat(entry.chatId);

            if (chat == null) {
                result =  new ApiResult(ApiResult.ApiStatus.WRONG_DATA);
                return result;
            } else {
                if (chat.getMessageByHash(entry.hash) == null){
                    // Message was not found in current chat. Add it.
                    // Convert message to JSONArray
                    try {
                        // The entry is nested two arrays deep before being posted, so a single
                        // message goes out as [[entry]].
                        String jsonArrayStr = "[[" + entry.toJsonObject().toString() + "]]";

                        JSONArray jsonArray = new JSONArray(jsonArrayStr);
                        Events.ServerMessageEvent event = new Events.ServerMessageEvent(jsonArray);
                        event.mFakeEvent = true;
                        EventBus.getDefault().post(event);
                    } catch (JSONException e) {
                        // A malformed entry is logged and skipped, and the loop goes on to the
                        // next key.
                        LogUtils.LOGE(TAG, "", e);
                    }
                }
            }
        }

        EventBus.getDefault().postSticky(new Events.RefreshChatStickyUiEvent(chatId));

        result =  new ApiResult(ApiResult.ApiStatus.SUCCESS);
        return result;
    }

}
