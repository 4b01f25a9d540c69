/*
 * Fetches a game invitation in the background by passing the bundle and the handler, which must be
 * a GetGameInvitationApiHandler or the cast fails, to TalkIoHttpUtils.getGameInvitation.
 */
package io.talk.beta.talkiomobile.api;

import android.os.Bundle;

import io.talk.beta.talkiomobile.TalkIoApplication;

public class GetGameInvitationAsyncTask extends ApiAsyncTask {

    public GetGameInvitationAsyncTask(Bundle dataBundle, ApiHandler apiHandler) {
        super(dataBundle, apiHandler);
    }

    @Override
    protected ApiResult doInBackground(Void... params) {
        return TalkIoHttpUtils.getGameInvitation(TalkIoApplication.getInstance(), (GetGameInvitationApiHandler) mApiHandler, mDataBundle);
    }
}
