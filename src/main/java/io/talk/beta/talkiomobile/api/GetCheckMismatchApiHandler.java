/*
 * Reconciles the server's chat object with the chats held by ChatManager. Each top-level key is
 * parsed into a ChatGson, and its last message is localised through the i18n plural and strargs
 * helpers. Unknown chats are then created, while known ones get the new last message. For known
 * chats, history entries with hashes missing locally are replayed as fake ServerMessageEvents, or
 * the local messages are cleared when too many are missing. A sweep inside the loop deletes local
 * chats whose ids are no longer response keys, and a RefreshChatListEvent is posted at the end.
 */
package io.talk.beta.talkiomobile.api;

import android.os.Bundle;
import android.util.SparseArray;

import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import io.talk.beta.talkiomobile.TalkIoApplication;
import io.talk.beta.talkiomobile.events.Events;
import io.talk.beta.talkiomobile.managers.ChatManager;
import io.talk.beta.talkiomobile.model.Chat;
import io.talk.beta.talkiomobile.model.api.ChatGson;
import io.talk.beta.talkiomobile.model.api.ChatHistoryEntryGson;
import io.talk.beta.talkiomobile.utils.LogUtils;
import io.talk.beta.talkiomobile.utils.i18nFromJavaScript;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCheckMismatchApiHandler extends AbstractApiHandler {

    private static final String TAG = LogUtils.makeLogTag(GetCheckMismatchApiHandler.class);

    @Override
    protected ApiResult handleValidResponse(JSONObject responseJson, JSONArray jsonArray, Bundle dataBundle) throws JSONException {
        ApiResult apiResult;

        // An empty JSON array means no chats, so success is returned before ChatManager is
        // touched: no deletion sweep and no RefreshChatListEvent happen.
        if (jsonArray != null && jsonArray.length() == 0) {
            apiResult = new ApiResult(ApiResult.ApiStatus.SUCCESS);
            return apiResult;
        }

        ChatManager chatManager = TalkIoApplication.getInstance().getChatManager();


        // Each top-level key is one chat, and the same keys are matched against local chat ids in
        // the deletion sweep below.
        Iterator<?> keys = responseJson.keys();
        while (keys.hasNext()) {
            // add chat to chat list
            String key = (String) keys.next();

            ChatGson chatGson = ChatGson.fromJsonObject(responseJson.getJSONObject(key));

            // may be null
            JSONObject lastMessageJSONObject = responseJson.getJSONObject(key).optJSONObject("lastMessage");
            if (lastMessageJSONObject != null) {
                chatGson.lastMessage = lastMessageJSONObject.optString("message");

                String[] pluralForms = null;
                // -1 stands for no plural, whether data is missing or has no plural field.
                // Example: data {plural: 3} gives plural 3, and the message text is then parsed as
                // a JSON array of form strings; otherwise plural becomes null and no forms are
                // parsed.
                Integer plural = lastMessageJSONObject.optJSONObject("data") == null ? -1 : lastMessageJSONObject.optJSONObject("data").optInt("plural", -1);
                if (plural != -1) {
                    pluralForms = new Gson().fromJson(chatGson.lastMessage, String[].class);
                } else {
                    plural = null;
                }
                String[] params = null;
                JSONArray paramsJSONArray = lastMessageJSONObject.optJSONArray("params");
                if (paramsJSONArray != null) {
                    params = new Gson().fromJson(paramsJSONArray.toString(), String[].class);
                }

                // Plural selection runs first, so strargs substitutes the params into the string
                // that plural returned.
                chatGson.lastMessage = chatManager.getI18n().plural(chatGson.lastMessage, pluralForms, plural);
                chatGson.lastMessage = i18nFromJavaScript.strargs(chatGson.lastMessage, params);
            }

            Chat chat = chatManager.getChat(chatGson.chatId);
            if (chat == null) {
                // no such chat
                chatManager.createChat(chatGson);
                EventBus.getDefault().postSticky(new Events.RefreshChatStickyUiEvent(chatGson.chatId));
            } else {
                // chat exists locally
                chat.setLastMessage(chatGson.lastMessage);

                if (chatGson.chatHistory == null) {
                    // With no history there is nothing to compare, and continue also skips the
                    // deletion sweep below for this key.
                    continue;
                }

                // find mismatched messages
                ArrayList<ChatHistoryEntryGson> mismatchedMessages = new ArrayList<>();
                for (ChatHistoryEntryGson chatHistoryEntryGson : chatGson.chatHistory.values()) {
                    // An entry counts as missing when no local message has its hash.
                    if (chat.getMessageByHash(chatHistoryEntryGson.hash) == null) {
                        mismatchedMessages.add(chatHistoryEntryGson);
                    }
                }
                // 10 or more missing entries clear the local messages without replaying anything
                // or posting a refresh; 9 or fewer are replayed. Example: 3 missing entries post 3
                // ServerMessageEvents, then one RefreshChatStickyUiEvent.
                if (mismatchedMessages.size() > 9) {
                    // too many missing messages, drop the local ones
                    chat.clearMessages();
                } else {
                    for (ChatHistoryEntryGson chatHistoryEntryGson : mismatchedMessages) {
                            try {
                                // Each entry is wrapped in a doubly nested array before being
                                // handed to ServerMessageEvent; a JSONException logs and skips
                                // just that entry.
                                final JSONArray jsonArrayForMessage = new JSONArray("[[" + chatHistoryEntryGson.toJsonObject().toString() + "]]");
                                Events.ServerMessageEvent messageEvent = new Events.ServerMessageEvent(jsonArrayForMessage);
                                messageEvent.mFakeEvent = true; // we need to indicate that this message should not trigger any ui refresh, but just processing of the data
                                EventBus.getDefault().post(messageEvent);
                            } catch (JSONException e) {
                                LogUtils.LOGE(TAG, "", e);
                            }
                    }
                    // refresh chat ui once
                    EventBus.getDefault().postSticky(new Events.RefreshChatStickyUiEvent(chatGson.chatId));
                }
            }

            // it may happen that some chats have been removed
            SparseArray<Chat> chatSparseArray = chatManager.getCopyOfChats();
            for (int i = 0; i < chatSparseArray.size(); i++) {
                Chat chatToCheck = chatSparseArray.get(chatSparseArray.keyAt(i));
                // A local chat is deleted when its id, written as a decimal string, is not a
                // top-level key of the response.
                if (!responseJson.has(String.valueOf(chatToCheck.getChatId()))) {
                    // chat not available anymore
                    chatManager.deleteChat(chatToCheck.getChatId());
                }
            }
        }
        // Posted once after every key is processed, even when the object has no keys.
        EventBus.getDefault().post(new Events.RefreshChatListEvent());

        apiResult = new ApiResult(ApiResult.ApiStatus.SUCCESS);
        return apiResult;
    }
}
