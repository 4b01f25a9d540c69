/*
 * Base for API response handlers. handle accepts a response only when its body parsed as a JSON
 * object or a JSON array. It passes both forms to the subclass's handleValidResponse, and either
 * one may be null. The returned result is stored for getResult, which reports OTHER before any
 * call. A JSONException thrown while handling becomes a JSON_ERROR result that is both stored and
 * thrown inside an ApiException.
 */
package io.talk.beta.talkiomobile.api;

import android.os.Bundle;

import io.talk.beta.talkiomobile.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common methods to ApiHandler
 */
public abstract class AbstractApiHandler implements ApiHandler {

    private static final String TAG = LogUtils.makeLogTag(AbstractApiHandler.class);

    protected ApiResult apiResult = new ApiResult(ApiResult.ApiStatus.OTHER);

    @Override
    public ApiResult getResult(){
        return apiResult;
    }

    @Override
    public void handle(Bundle dataBundle, Request request, Response response)
            throws ApiException {
        try {
            if (response.getBodyAsJsonObject() != null || response.getBodyAsJsonArray() != null) {
                JSONObject responseJson = response.getBodyAsJsonObject();
                JSONArray responseArray = response.getBodyAsJsonArray();
                apiResult = handleValidResponse(responseJson, responseArray, dataBundle);
                // The subclass must not return null here. The caller's bundle is copied in last,
                // so its keys replace same-named keys the subclass set.
                apiResult.getDataBundle().putAll(dataBundle);
            } else {
                LogUtils.LOGE(TAG, "No json in response:" + response);
                apiResult = new ApiResult(ApiResult.ApiStatus.OTHER);
            }
        } catch (JSONException ex) {
            apiResult = new ApiResult(ApiResult.ApiStatus.JSON_ERROR);
            throw new ApiException(ex.getMessage(), apiResult, ex);
        }
    }

    protected abstract ApiResult handleValidResponse(JSONObject responseJson, JSONArray responseArray,
                                                     Bundle dataBundle) throws JSONException;
}
