/*
 * Treats any reply to an image upload that reaches this handler as success, without reading its
 * body.
 */
package io.talk.beta.talkiomobile.api;

import android.os.Bundle;

import io.talk.beta.talkiomobile.api.ApiResult.ApiStatus;

import org.json.JSONArray;
import org.json.JSONObject;

public class PostChatImageUploadApiHandler extends AbstractApiHandler {

    @Override
    protected ApiResult handleValidResponse(JSONObject jsonObject, JSONArray jsonArray, Bundle dataBundle) {
        return new ApiResult(ApiStatus.SUCCESS);
    }

}
