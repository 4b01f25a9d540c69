/*
 * Turns a chat-history reply, which arrives as a top-level JSON array, into entries in the
 * application-wide ChatHistoryCache. The array is wrapped in an object under "data" so the
 * object-based response parser can read it. Parse failures map to WRONG_DATA or JSON_ERROR results
 * instead of being thrown.
 */
package io.talk.beta.talkiomobile.api;

import android.os.Bundle;

import io.talk.beta.talkiomobile.TalkIoApplication;
import io.talk.beta.talkiomobile.api.ApiResult.ApiStatus;
import io.talk.beta.talkiomobile.managers.ChatHistoryCache;
import io.talk.beta.talkiomobile.model.api.GetChatHistoryResponseGson;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static io.talk.beta.talkiomobile.utils.LogUtils.LOGE;
import static io.talk.beta.talkiomobile.utils.LogUtils.makeLogTag;

public class PostChatHistoryApiHandler extends AbstractApiHandler {

    private static final String TAG = makeLogTag(PostChatHistoryApiHandler.class);

    @Override
    protected ApiResult handleValidResponse(JSONObject jsonObject, JSONArray jsonArray, Bundle dataBundle) {
        ApiResult result;
        // A reply that is not a JSON array cannot be parsed here and is reported as a JSON error.
        if (jsonArray == null) {
            result = new ApiResult(ApiStatus.JSON_ERROR);
        } else {
            try {
                // Wrapping under "data" lets fromJsonObject read the array as its data field.
                JSONObject jsonObjectMock = new JSONObject();
                jsonObjectMock.put("data", jsonArray);
                GetChatHistoryResponseGson chatHistoryResponse = GetChatHistoryResponseGson.fromJsonObject(jsonObjectMock);

                ChatHistoryCache chatHistoryCache = TalkIoApplication.getInstance().getChatHistoryCache();
                chatHistoryCache.addUsers(chatHistoryResponse.data);

                // Building result
                result = new ApiResult(ApiStatus.SUCCESS);
            } catch (ParseException e) {
                LOGE(TAG, "Wrong timestamp:" + jsonObject);
                result = new ApiResult(ApiStatus.WRONG_DATA);
            } catch (JSONException e) {
                LOGE(TAG, "JSON ERROR:" + jsonObject);
                result = new ApiResult(ApiStatus.JSON_ERROR);
            }
        }

        return result;
    }
}
