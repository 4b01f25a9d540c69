/*
 * Interprets a login reply: on a true status it posts a login-success event carrying the server
 * message and returns SUCCESS_WITH_MESSAGE, and otherwise it returns the server's error text.
 */
package io.talk.beta.talkiomobile.api;

import android.os.Bundle;

import de.greenrobot.event.EventBus;

import io.talk.beta.talkiomobile.events.Events;
import io.talk.beta.talkiomobile.model.api.DefaultErrorMessage;

import org.json.JSONArray;
import org.json.JSONObject;

public class PostLoginApiHandler extends AbstractApiHandler {

    @Override
    protected ApiResult handleValidResponse(JSONObject jsonObject, JSONArray jsonArray, Bundle dataBundle) {
        ApiResult apiResult;

        boolean status = jsonObject.optBoolean("status", false);

        if (status) {
            // When the reply has no message, a fixed built-in text is used so that the event and
            // the result still carry a message.
            String message = jsonObject.optString("message", "Logowanie wykonano pomyślnie");
            EventBus.getDefault().post(new Events.LoginSuccessEvent(message));
            apiResult = new ApiResult(ApiResult.ApiStatus.SUCCESS_WITH_MESSAGE, message);
        } else {
            String errorMessage = DefaultErrorMessage.getDefaultErrorMessage(jsonObject);
            apiResult = new ApiResult(ApiResult.ApiStatus.ERROR_WITH_MESSAGE, errorMessage);
        }

        return apiResult;
    }

}
