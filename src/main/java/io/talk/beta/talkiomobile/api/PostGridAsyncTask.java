/*
 * Runs the grid POST in the background through TalkIoHttpUtils with the stored bundle; the handler
 * given must be a PostGridApiHandler, or the cast throws.
 */
package io.talk.beta.talkiomobile.api;

import android.os.Bundle;

import io.talk.beta.talkiomobile.TalkIoApplication;

public class PostGridAsyncTask extends ApiAsyncTask {

    public PostGridAsyncTask(Bundle dataBundle, ApiHandler apiHandler) {
        super(dataBundle, apiHandler);
    }

    @Override
    protected ApiResult doInBackground(Void... params) {
        return TalkIoHttpUtils.postGrid(TalkIoApplication.getInstance(), (PostGridApiHandler) mApiHandler, mDataBundle);
    }
}
