/*
 * Applies a locale response and then moves startup on. It parses status and chat emoticons, stores
 * the raw locale JSON and the abuses in SessionManager, and fills both emoticon caches. It also
 * saves the raw response with the locale URL in default SharedPreferences. Then it marks the
 * application initialized, posts StartGetChatsEvent and a sticky languages refresh, and starts
 * TalkIoService with the request bundle.
 */
package io.talk.beta.talkiomobile.api;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import de.greenrobot.event.EventBus;

import io.talk.beta.talkiomobile.TalkIoApplication;
import io.talk.beta.talkiomobile.events.Events;
import io.talk.beta.talkiomobile.managers.SessionManager;
import io.talk.beta.talkiomobile.model.api.StatusEmoticonGson;
import io.talk.beta.talkiomobile.services.TalkIoService;
import io.talk.beta.talkiomobile.utils.LogUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetLocalesApiHandler extends AbstractApiHandler {

    private static final String TAG = LogUtils.makeLogTag(GetLocalesApiHandler.class);

    @Override
    protected ApiResult handleValidResponse(JSONObject responseJson, JSONArray jsonArray, Bundle dataBundle) throws JSONException {
        // apiResult is assigned here without a local declaration, so it is a field;
        // GetLocalesAsyncTask reads the handler's result through getResult after calling this
        // method.
        apiResult = new ApiResult(ApiResult.ApiStatus.SUCCESS);

        // parse status emoticons
        List<StatusEmoticonGson> statusEmoticons = new ArrayList<>();
        // getJSONArray, getJSONObject and getString throw JSONException on a missing key, so a
        // response lacking any of these four keys fails before any session state is changed.
        JSONArray jsonArrayOfEmoticons = responseJson.getJSONArray("statusEmoticons");
        for (int i = 0; i < jsonArrayOfEmoticons.length(); i++) {
            StatusEmoticonGson statusEmoticon = StatusEmoticonGson.fromJsonObject(jsonArrayOfEmoticons.getJSONObject(i));
            statusEmoticons.add(statusEmoticon);
        }
        // parse chat emoticons array, chat emoticons map and regular expression
        JSONObject chatEmoticonsJson = responseJson.getJSONObject("chatEmoticons");
        JSONArray chatEmoticonsMapExecOrderedJson = responseJson.getJSONArray("chatEmoticonsMapExecOrdered");
        String chatEmoticonsGlobalRegexp = responseJson.getString("chatEmoticonsGlobalRegexp");


        TalkIoApplication application = TalkIoApplication.getInstance();
        SessionManager sessionManager = application.getSessionManager();
        sessionManager.setLocaleJson(responseJson);

        // add abuses to session manager
        AbusesGson abusesGson = AbusesGson.fromJsonObject((responseJson.getJSONObject("abuses")));
        // abuses is read after setLocaleJson, so a response missing it throws with the locale JSON
        // already stored.
        sessionManager.setAbuses(abusesGson);

        sessionManager.addStatusEmoticons(statusEmoticons);
        // Status emoticons must be added to the session before this fill, which reads from the
        // session manager.
        application.getEmoticonsCache().fillEmoticons(sessionManager);
        application.getChatEmoticonsCache().fillEmoticons(chatEmoticonsJson, chatEmoticonsMapExecOrderedJson, chatEmoticonsGlobalRegexp);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("cached_locale_response", responseJson.toString());
        editor.putString("cached_locale_url", sessionManager.getUrlsGson().getLocale);
        // commit writes synchronously and returns only after the preferences are saved.
        editor.commit();

        EventBus.getDefault().post(new Events.RefreshUserDataEvent());

        LogUtils.LOGD(TAG, "GetLocale End:" + new Date());

        // The application is flagged initialized before chat fetching and the service start are
        // triggered.
        TalkIoApplication.getInstance().setApplicationInitialized(true);
        // start fetching chats
        EventBus.getDefault().post(new Events.StartGetChatsEvent());
        EventBus.getDefault().postSticky(new Events.RefreshLanguagesInFilterStickyUiEvent());
        // start service
        LogUtils.LOGD(TAG, "Starting service!");
        TalkIoService.startTalkIoService(application, dataBundle);

        return apiResult;
    }
}
