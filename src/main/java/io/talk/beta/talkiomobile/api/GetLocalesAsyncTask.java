/*
 * Loads locales either from a JSON string passed in the bundle as locale_response or, when that is
 * null or empty, from the network. The same GetLocalesApiHandler applies the result in both cases.
 */
package io.talk.beta.talkiomobile.api;

import android.os.Bundle;
import android.text.TextUtils;

import io.talk.beta.talkiomobile.TalkIoApplication;
import io.talk.beta.talkiomobile.utils.LogUtils;

import org.json.JSONObject;

/**
 * Async Task for fetching locales
 */
public class GetLocalesAsyncTask extends ApiAsyncTask {

    private static final String TAG = LogUtils.makeLogTag(GetLocalesAsyncTask.class);

    public GetLocalesAsyncTask(Bundle dataBundle, AbstractApiHandler apiHandler) {
        super(dataBundle, apiHandler);
    }

    @Override
    protected ApiResult doInBackground(Void... params) {

        String cachedLocaleResponse = mDataBundle.getString("locale_response");
        if (TextUtils.isEmpty(cachedLocaleResponse)) {
            // The network path ignores the return value of getLocales and reports the result
            // stored on the handler.
            TalkIoHttpUtils.getLocales(TalkIoApplication.getInstance(), (GetLocalesApiHandler) mApiHandler, mDataBundle);
            return mApiHandler.getResult();
        } else {
            try {
                // The cached string is applied with a null array, and any parse or handler
                // exception becomes JSON_ERROR instead of propagating.
                JSONObject jsonObject = new JSONObject(cachedLocaleResponse);
                ((AbstractApiHandler) mApiHandler).handleValidResponse(jsonObject, null, mDataBundle);
                return mApiHandler.getResult();
            } catch (Exception e) {
                LogUtils.LOGE(TAG, "", e);
                return new ApiResult(ApiResult.ApiStatus.JSON_ERROR);
            }
        }
    }

}
