/*
 * Interprets the server's reply to an abuse report: a true status shows a short confirmation toast
 * through the event bus, and otherwise the server's error text becomes an ERROR_WITH_MESSAGE
 * result.
 */
package io.talk.beta.talkiomobile.api;

import android.os.Bundle;

import de.greenrobot.event.EventBus;

import io.talk.beta.talkiomobile.R;
import io.talk.beta.talkiomobile.events.Events;
import io.talk.beta.talkiomobile.model.api.DefaultErrorMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostAbuseApiHandler extends AbstractApiHandler {

    @Override
    protected ApiResult handleValidResponse(JSONObject jsonObject, JSONArray jsonArray, Bundle dataBundle) throws JSONException {
        ApiResult apiResult = new ApiResult(ApiResult.ApiStatus.SUCCESS);

        // A missing status counts as failure, so the error branch runs.
        boolean status = jsonObject.optBoolean("status", false);

        if (status) {
            EventBus.getDefault().post(new Events.ShowShortToastEvent(R.string.abuse_reported));
        } else {
            String errorMessage = DefaultErrorMessage.getDefaultErrorMessage(jsonObject);
            apiResult = new ApiResult(ApiResult.ApiStatus.ERROR_WITH_MESSAGE, errorMessage);
        }

        return apiResult;
    }
}
