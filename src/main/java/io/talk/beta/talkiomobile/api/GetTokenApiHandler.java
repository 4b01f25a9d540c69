/*
 * Handles the session-token response that starts login. It stores the session, user data, URLs and
 * settings in SessionManager, and checks the installed version against the server's minimum and
 * current versions. It then updates search filters, posts user-data refresh events and saves the
 * session cookie to default SharedPreferences. Finally it starts the locale fetch. Any exception
 * ends as an ApiException carrying IO_ERROR.
 */
package io.talk.beta.talkiomobile.api;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;

import de.greenrobot.event.EventBus;

import io.talk.beta.talkiomobile.TalkIoApplication;
import io.talk.beta.talkiomobile.events.Events;
import io.talk.beta.talkiomobile.managers.SessionManager;
import io.talk.beta.talkiomobile.model.api.GetSessionResponseGson;
import io.talk.beta.talkiomobile.utils.LogUtils;

import java.util.Date;

import org.apache.http.cookie.Cookie;

public class GetTokenApiHandler implements ApiHandler {

    private static final String TAG = LogUtils.makeLogTag(GetTokenApiHandler.class);

    /**
     * Starts as OTHER so getResult has a value before handle runs; handle replaces it.
     */
    protected ApiResult apiResult = new ApiResult(ApiResult.ApiStatus.OTHER);

    @Override
    public ApiResult getResult() {
        return apiResult;
    }

    @Override
    public void handle(Bundle dataBundle, Request request, Response response) throws ApiException {
        try {
            // SUCCESS, with the request bundle copied in, is set first and is what remains after
            // the early return for an unsupported version.
            apiResult = new ApiResult(ApiResult.ApiStatus.SUCCESS);
            apiResult.getDataBundle().putAll(dataBundle);
            LogUtils.LOGD(TAG, "GET TOKEN RESPONSE received");

            GetSessionResponseGson getSessionResponse = GetSessionResponseGson.fromJsonObject(response.getBodyAsJsonObject());


            // This ApiException is thrown inside the try, so the catch below replaces it with one
            // carrying IO_ERROR.
            if (getSessionResponse == null) {
                throw new ApiException("Null response", new ApiResult(ApiResult.ApiStatus.OTHER));
            }

            TalkIoApplication application = TalkIoApplication.getInstance();
            SessionManager sessionManager = application.getSessionManager();
            sessionManager.setSession(getSessionResponse.session);
            sessionManager.setUserData(getSessionResponse.userData);
            sessionManager.setUrlsGson(getSessionResponse.urls);
            sessionManager.setSettings(getSessionResponse.settings);

            // checking version
            if (getSessionResponse.settings != null) {
                PackageInfo pInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
                int currentVersion = pInfo.versionCode;
                String currentVersionName = pInfo.versionName;

                // Compares integer version codes. Example: installed 40 with minimum 42 posts
                // VersionTooLow and returns; installed 45 with minimum 42 and current 47 posts
                // NewVersionAvailable and continues. The early return skips filters, refresh
                // events, cookie saving and the locale fetch.
                if (currentVersion < getSessionResponse.settings.androidMinVersionInt) {
                    // version not supported anymore

                    EventBus.getDefault().postSticky(new Events.VersionTooLowStickyUiEvent(currentVersionName, getSessionResponse.settings.androidMinVersion));
                    // block for now
                    return;
                } else if (currentVersion < getSessionResponse.settings.androidCurrentVersionInt) {
                    EventBus.getDefault().postSticky(new Events.NewVersionAvailableStickyUiEvent(currentVersionName, getSessionResponse.settings.androidCurrentVersion));

                }
            }

            TalkIoApplication.getInstance().getGridUsersCache().changeSearchCriteria(getSessionResponse.userData.user_filters);
            EventBus.getDefault().postSticky(new Events.RefreshUserDataEvent());
            EventBus.getDefault().postSticky(new Events.RefreshLoggedUserDataStickyEvent());
            LogUtils.LOGD(TAG, "LOGIN:" + getSessionResponse.userData);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);
            SharedPreferences.Editor editor = preferences.edit();
            String cookieName = sessionManager.getSession().key;
            String cookieValue = sessionManager.getSession().value;
            // The cookie is built from the session's key and value; when getCookie returns null
            // nothing is saved and login continues.
            Cookie cookie = TalkIoHttpUtils.getCookie(cookieName, cookieValue);
            if (cookie != null) {
                editor.putString("cookie_name", cookie.getName());
                editor.putString("cookie_value", cookie.getValue());
                editor.putString("cookie_domain", cookie.getDomain());
                editor.putString("cookie_path", cookie.getPath());
                editor.commit();
            }

            LogUtils.LOGD(TAG, "GetLocale Start:" + new Date());
            // start getting locale (which will start fetching chats)
            application.startGetLocale();

        } catch (Exception e) {
            // Every failure, including the null-response case and a missing package entry, is
            // rethrown with IO_ERROR and the original exception as cause, and apiResult is set to
            // the same value for getResult.
            apiResult = new ApiResult(ApiResult.ApiStatus.IO_ERROR);
            throw new ApiException(e.getMessage(), apiResult, e);
        }
    }
}
