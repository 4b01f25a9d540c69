/*
 * Interprets a registration reply: a true status posts a registration-success event with the
 * server message and returns SUCCESS_WITH_MESSAGE, while a false or missing status returns the
 * server's error text.
 */
package io.talk.beta.talkiomobile.api;

import android.os.Bundle;

import de.greenrobot.event.EventBus;

import io.talk.beta.talkiomobile.events.Events;
import io.talk.beta.talkiomobile.model.api.DefaultErrorMessage;

import org.json.JSONArray;
import org.json.JSONObject;

public class PostSignUpApiHandler extends AbstractApiHandler {

    @Override
    protected ApiResult handleValidResponse(JSONObject jsonObject, JSONArray jsonArray, Bundle dataBundle) {
        ApiResult apiResult;

        boolean status = jsonObject.optBoolean("status", false);

        if (status) {
            // With no message in the reply this is an empty string, which is still passed to both
            // the event and the result.
            String message = jsonObject.optString("message");
            EventBus.getDefault().post(new Events.RegistrationSuccessEvent(message));
            apiResult = new ApiResult(ApiResult.ApiStatus.SUCCESS_WITH_MESSAGE, message);
        } else {
            String errorMessage = DefaultErrorMessage.getDefaultErrorMessage(jsonObject);
            apiResult = new ApiResult(ApiResult.ApiStatus.ERROR_WITH_MESSAGE, errorMessage);
        }
        return apiResult;
    }
}
