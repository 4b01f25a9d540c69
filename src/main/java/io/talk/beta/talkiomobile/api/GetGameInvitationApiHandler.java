/*
 * Interprets the server's answer to a game invitation for the chat named by the bundle's chat_id.
 * With status 1 it either records a limits timeout, stores the new game id on the chat's pending
 * game, or swaps in the server's game when its type differs from the requested gameType. Posts the
 * matching EventBus event for each case. Any other status returns a localized error, and statuses
 * 2 to 4 first drop the chat's game.
 */
package io.talk.beta.talkiomobile.api;

import android.content.res.Resources;
import android.os.Bundle;

import de.greenrobot.event.EventBus;

import io.talk.beta.talkiomobile.R;
import io.talk.beta.talkiomobile.TalkIoApplication;
import io.talk.beta.talkiomobile.events.Events;
import io.talk.beta.talkiomobile.model.Chat;
import io.talk.beta.talkiomobile.model.api.GameGson;
import io.talk.beta.talkiomobile.utils.LogUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetGameInvitationApiHandler extends AbstractApiHandler {

    private static final String TAG = LogUtils.makeLogTag(GetGameInvitationApiHandler.class);

    /**
     * Values of the response's status field; a missing status is read as -1 and only produces the
     * error result.
     */
    private static final int GAME_INVITED = 1;
    private static final int GAME_TIMEOUT = 2;
    private static final int GAME_IN_PROGRESS = 3;
    private static final int GAME_NOT_SUPPORTED = 4;

    /**
     * JSON keys read from data and game; gameType is read from the request bundle and compared
     * with the server game's type key.
     */
    private static final String GAME_ID = "gameId";
    private static final String GAME_LIMITS_TIMEOUT = "limitTimeout";
    private static final String GAME = "game";
    private static final String GAME_TYPE = "gameType";
    private static final String GAME_TYPE_KEY = "type";

    @Override
    protected ApiResult handleValidResponse(JSONObject responseJson, JSONArray jsonArray, Bundle dataBundle) throws JSONException {
        ApiResult apiResult;
        LogUtils.LOGD(TAG, "responseJson=" + responseJson + "  jsonArray=" + jsonArray);

        int gameState = responseJson.optInt("status", -1);

        if (gameState == GAME_INVITED) {
            JSONObject data = responseJson.optJSONObject("data");
            if (data == null) {
                apiResult = new ApiResult(ApiResult.ApiStatus.JSON_ERROR);
            } else {
                int gameId = data.optInt(GAME_ID);
                int chatId = dataBundle.getInt("chat_id");

                Chat chat = TalkIoApplication.getInstance().getChatManager().getChat(chatId);
                if (chat == null) {
                    // An invitation for a chat not held by ChatManager returns OTHER without
                    // changing any state.
                    return new ApiResult(ApiResult.ApiStatus.OTHER);
                }

                JSONObject game = data.optJSONObject(GAME);
                if (game == null) {
                    LogUtils.LOGW(TAG, "we win invitationRace ;)");
                    if (gameId == 0) {
                        // gameId 0 means limits timeout
                        int timeout = data.optInt(GAME_LIMITS_TIMEOUT);
                        if (timeout != 0) {
                            // The timeout is taken as seconds. Example: limitTimeout 30 stores now
                            // plus 30000 ms as the game date for the bundle's gameType.
                            chat.setGameDateAt(dataBundle.getInt(GAME_TYPE), new Date().getTime() + timeout * 1000);
                            // Nothing was sent: the game attached before the request is dropped.
                            chat.setGame(null);
                            EventBus.getDefault().post(new Events.RefreshGameCounterEvent(chatId));
                            apiResult = new ApiResult(ApiResult.ApiStatus.SUCCESS);
                        } else {
                            apiResult = new ApiResult(ApiResult.ApiStatus.JSON_ERROR);
                        }
                    } else {
                        // A nonzero gameId with no game object: the id is written into the
                        // GameGson already attached to the chat, then the invitation is shown.
                        GameGson gsonGame = chat.getGame();
                        gsonGame.gameId = gameId;
                        EventBus.getDefault().post(new Events.ShowGameInvitationEvent(chatId));
                        apiResult = new ApiResult(ApiResult.ApiStatus.SUCCESS);
                    }
                } else {
                    LogUtils.LOGD(TAG, "dataBundle.getInt(\"gameType\")=" + dataBundle.getInt(GAME_TYPE) + "  data.optInt(\"type\")=" + (game.optInt(GAME_TYPE_KEY, -1) != -1 ? game.optInt(GAME_TYPE_KEY) : "<null>"));
                    // A server game whose type differs from the requested gameType replaces the
                    // chat's game, while a missing type (read as -1) or an equal type leaves the
                    // chat untouched. Example: requested 2 and server type 5 replaces it; no
                    // server type keeps it.
                    if (game.optInt(GAME_TYPE_KEY, -1) != -1 && dataBundle.getInt(GAME_TYPE) != game.optInt(GAME_TYPE_KEY)) {
                        LogUtils.LOGW(TAG, "different game types - we lose invitationRace");
                        // different game invitation
                        String json;
                        if (data.has(GAME)) {
                            json = data.optJSONObject(GAME).toString();
                        } else {
                            json = data.toString();
                        }
                        chat.setGame(GameGson.fromString(json));
                        EventBus.getDefault().post(new Events.ShowGameInvitationEvent(chatId));
                        apiResult = new ApiResult(ApiResult.ApiStatus.SUCCESS);
                    } else {
                        LogUtils.LOGW(TAG, "same game types - show questions");
                        // all fine
                        apiResult = new ApiResult(ApiResult.ApiStatus.SUCCESS);
                    }
                }
            }

        } else {
            Resources resources = TalkIoApplication.getInstance().getResources();
            int chatId;
            Chat chat;
            // Statuses 2, 3 and 4 drop any game on the chat. Every status other than 1, listed
            // here or not, returns the same localized error.
            switch (gameState) {
                case GAME_NOT_SUPPORTED:
                case GAME_TIMEOUT:
                case GAME_IN_PROGRESS:
                    chatId = dataBundle.getInt("chat_id");
                    chat = TalkIoApplication.getInstance().getChatManager().getChat(chatId);
                    if (chat != null) {
                        if (chat.getGame() != null) {
                            chat.setGame(null);
                        }
                    }
                    break;
            }
            apiResult = new ApiResult(ApiResult.ApiStatus.ERROR_WITH_MESSAGE, resources.getString(R.string.chat_game_error_while_invitation));

        }
        return apiResult;
    }

}
