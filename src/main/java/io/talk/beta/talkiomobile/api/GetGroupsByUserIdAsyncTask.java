/*
 * Runs the groups-by-user request in the background through TalkIoHttpUtils.getGroupsByUserId; the
 * handler given must be a GetGroupsByUserIdApiHandler or the cast in doInBackground throws.
 */
package io.talk.beta.talkiomobile.api;

import android.os.Bundle;

import io.talk.beta.talkiomobile.TalkIoApplication;

/**
 * Async Task for fetching groups by user id
 */
public class GetGroupsByUserIdAsyncTask extends ApiAsyncTask {

    public GetGroupsByUserIdAsyncTask(Bundle dataBundle, ApiHandler apiHandler) {
        super(dataBundle, apiHandler);
    }

    @Override
    protected ApiResult doInBackground(Void... params) {
        return TalkIoHttpUtils.getGroupsByUserId(TalkIoApplication.getInstance(), (GetGroupsByUserIdApiHandler) mApiHandler, mDataBundle);
    }
}
