/*
 * Turns an API error response into one user-facing string. {"errors":{"email":{"taken":"Email in
 * use"}}} gives "Email in use", {"message":"Bad request"} gives "Bad request", and a body with
 * neither key gives the api_other resource text.
 */
package io.talk.beta.talkiomobile.model.api;

import io.talk.beta.talkiomobile.R;
import io.talk.beta.talkiomobile.TalkIoApplication;

import java.util.Iterator;

import org.json.JSONObject;

public class DefaultErrorMessage {
    /**
     * "errors" wins over "message". From "errors", takes the first value of the first nested
     * object; R.string.api_other is the fallback.
     */
    public static String getDefaultErrorMessage(JSONObject responseJson) {
        String errorMessage = TalkIoApplication.getInstance().getApplicationContext().getString(R.string.api_other);
        JSONObject errors = responseJson.optJSONObject("errors");
        if (errors == null) {
            // The null default tells a missing key apart from an empty message; an empty "message"
            // still replaces the fallback.
            String errorFromMessageKey = responseJson.optString("message", null);
            if (errorFromMessageKey != null) {
                errorMessage = errorFromMessageKey;
            }
        } else {
            Iterator<?> outerErrorKeysIterator = errors.keys();
            // An empty "errors" object keeps the default, even when "message" is present.
            if (outerErrorKeysIterator.hasNext()) {
                // "First" means whichever key the iterator yields first.
                JSONObject errorDetail = errors.optJSONObject(outerErrorKeysIterator.next().toString());
                if (errorDetail != null) {
                    Iterator<?> errorKeyIterator = errorDetail.keys();
                    if (errorKeyIterator.hasNext()) {
                        String key = errorKeyIterator.next().toString();
                        // If that entry is not an object, the default text stays.
                        errorMessage = errorDetail.optString(key);
                    }
                }
            }
        }
        return errorMessage;
    }
}
