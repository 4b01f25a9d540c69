/*
 * Applies a successful profile edit to the locally held user. Fields the request sent are read
 * from the request bundle and copied onto the session's UserDataGson, while languages and avatar
 * come from the server reply. Events then tell the UI which follow-up to perform. On failure the
 * server's error text becomes the result, and any suggested nicknames are offered through a dialog
 * event. Both paths end by posting refresh and hide-settings events.
 */
package io.talk.beta.talkiomobile.api;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import io.talk.beta.talkiomobile.TalkIoApplication;
import io.talk.beta.talkiomobile.events.Events;
import io.talk.beta.talkiomobile.managers.SessionManager;
import io.talk.beta.talkiomobile.model.api.DefaultErrorMessage;
import io.talk.beta.talkiomobile.model.api.UserDataGson;
import io.talk.beta.talkiomobile.utils.GsonHelper;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import static io.talk.beta.talkiomobile.utils.LogUtils.LOGW;
import static io.talk.beta.talkiomobile.utils.LogUtils.makeLogTag;

public class PostEditProfileApiHandler extends AbstractApiHandler {

    private static final String TAG = makeLogTag(PostEditProfileApiHandler.class);

    @Override
    protected ApiResult handleValidResponse(JSONObject jsonObject, JSONArray jsonArray, Bundle dataBundle) {
        ApiResult apiResult = new ApiResult(ApiResult.ApiStatus.SUCCESS);

        boolean status = jsonObject.optBoolean("status", false);

        if (status) {
            TalkIoApplication application = TalkIoApplication.getInstance();
            SessionManager sessionManager = application.getSessionManager();
            UserDataGson user = sessionManager.getUserData();
            // Without a session user there is nothing to update; returning here skips every event
            // below, including the refresh events.
            if (user == null) {
                return new ApiResult(ApiResult.ApiStatus.OTHER);
            }

            // Only keys the caller put in the bundle are applied, so fields that were not sent
            // keep their current values.
            if (dataBundle.containsKey("user_status_text")) {
                user.statusText = dataBundle.getString("user_status_text");
            }

            if (dataBundle.containsKey("user_status_emoticon_id")) {
                Object emoticon = dataBundle.get("user_status_emoticon_id");
                // An empty string clears the emoticon; any other value is read as an int, so a
                // value stored under another type makes getInt return its default of 0.
                if (emoticon instanceof String && TextUtils.isEmpty(emoticon.toString())) {
                    user.userEmoticon = null;
                } else {
                    user.userEmoticon = dataBundle.getInt("user_status_emoticon_id");
                }
            }

            if (dataBundle.containsKey("user_nick")) {
                user.userNick = dataBundle.getString("user_nick");
            }

            if (dataBundle.containsKey("user_email")) {
                user.userEmail = dataBundle.getString("user_email");
            }

            if (dataBundle.containsKey("user_age")) {
                user.age = dataBundle.getInt("user_age", 0);
            }

            if (dataBundle.containsKey("user_sex")) {
                user.sex = dataBundle.getInt("user_sex", 0);
                // Emoticons are refilled only after the new sex is set on the user, and the cache
                // is given the session manager that holds this user.
                application.getEmoticonsCache().fillEmoticons(sessionManager);
            }

            if (dataBundle.containsKey("user_location")) {
                user.userLocation = dataBundle.getString("user_location");
            }

            if (dataBundle.containsKey("user_latitude")) {
                String latitudeString = dataBundle.getString("user_latitude");
                // An empty or missing latitude clears it; an unparseable one is logged and leaves
                // the old value, e.g. "52.1" becomes 52.1 while "abc" changes nothing.
                if (TextUtils.isEmpty(latitudeString)) {
                    user.userLatitude = null;
                } else {
                    try {
                        user.userLatitude = Double.parseDouble(latitudeString);
                    } catch (NumberFormatException e) {
                        LOGW(TAG, "Latitude wrong format:" + latitudeString);
                    }

                }
            }

            if (dataBundle.containsKey("user_longitude")) {
                // Same rule as latitude: an empty value clears it, and a bad format is logged and
                // ignored.
                String longitudeString = dataBundle.getString("user_longitude");
                if (TextUtils.isEmpty(longitudeString)) {
                    user.userLongitude = null;
                } else {
                    try {
                        user.userLongitude = Double.parseDouble(longitudeString);
                    } catch (NumberFormatException e) {
                        LOGW(TAG, "Longitude wrong format:" + longitudeString);
                    }
                }
            }

            // Languages come from the reply, not the bundle: the map is cleared first, so a
            // user_speak that is present but not an object leaves it empty.
            if (jsonObject.has("user_speak")) {
                user.userSpeak.clear();
                JSONObject jsonUserSpeak = jsonObject.optJSONObject("user_speak");
                if (jsonUserSpeak != null) {
                    // Gson builds a raw HashMap here, so values take Gson's default types, e.g.
                    // JSON numbers become Double.
                    user.userSpeak = new Gson().fromJson(jsonUserSpeak.toString(), HashMap.class);
                }
            }

            if (jsonObject.has("user_avatar")) {
                user.userAvatar = jsonObject.optString("user_avatar");
            }

            // These flags come from the caller and mark requests that changed only the email or
            // only the password, so the matching screen can react.
            if (dataBundle.getBoolean("only_email_change", false)) {
                EventBus.getDefault().post(new Events.AfterUserEmailChangedEvent());
            }

            if (dataBundle.getBoolean("only_pass_change", false)) {
                EventBus.getDefault().post(new Events.AfterUserPassChangedEvent());
            }

            EventBus.getDefault().post(new Events.CloseEditStatusFragment());
            EventBus.getDefault().post(new Events.ReloadUserLanguagesInApplication());
        } else {
            String errorMessage = DefaultErrorMessage.getDefaultErrorMessage(jsonObject);

            // On failure the server may suggest alternative nicknames; a dialog event is posted
            // only when the array parses to at least one entry.
            JSONArray suggestedNicksJSON = jsonObject.optJSONArray("suggestedNicknames");
            if (suggestedNicksJSON != null) {
                String[] suggestedNicks = GsonHelper.fromString(suggestedNicksJSON.toString(), String[].class);
                if (suggestedNicks != null && suggestedNicks.length != 0) {
                    EventBus.getDefault().post(new Events.ShowSuggestedNicksDialogEvent(suggestedNicks));
                }
            }
            apiResult = new ApiResult(ApiResult.ApiStatus.ERROR_WITH_MESSAGE, errorMessage);
        }

        // Posted after both the success and the failure path.
        EventBus.getDefault().post(new Events.RefreshUserDataEvent());
        EventBus.getDefault().post(new Events.HideSettingsFragmentEvent());

        return apiResult;
    }
}
