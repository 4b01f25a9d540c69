/*
 * Contract for turning one HTTP response into an ApiResult that is read back later through
 * getResult.
 */
package io.talk.beta.talkiomobile.api;

import android.os.Bundle;

public interface ApiHandler {

    int SUCCESS_CODE = 200;

    String STATUS_KEY = "status";

    public void handle(Bundle dataBundle, Request request, Response response) throws ApiException;
    public ApiResult getResult();
}
