/*
 * Interprets a logout reply: a true status posts a logout-success event and returns plain SUCCESS,
 * while a false or missing status returns the server's error text as ERROR_WITH_MESSAGE.
 */
package io.talk.beta.talkiomobile.api;

import android.os.Bundle;

import de.greenrobot.event.EventBus;

import io.talk.beta.talkiomobile.events.Events;
import io.talk.beta.talkiomobile.model.api.DefaultErrorMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostLogoutApiHandler extends AbstractApiHandler {

    @Override
    protected ApiResult handleValidResponse(JSONObject jsonObject, JSONArray jsonArray, Bundle dataBundle) throws JSONException {
        ApiResult apiResult;

        boolean status = jsonObject.optBoolean("status", false);

        if (status) {
            // Any message the server sent is not passed on in this case.
            EventBus.getDefault().post(new Events.LogoutSuccessEvent());
            apiResult = new ApiResult(ApiResult.ApiStatus.SUCCESS);
        } else {
            String errorMessage = DefaultErrorMessage.getDefaultErrorMessage(jsonObject);
            apiResult = new ApiResult(ApiResult.ApiStatus.ERROR_WITH_MESSAGE, errorMessage);
        }

        return apiResult;
    }

}
