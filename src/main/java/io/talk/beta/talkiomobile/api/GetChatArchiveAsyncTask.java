/*
 * Background task that fetches a chat archive through TalkIoHttpUtils. The constructor accepts any
 * AbstractApiHandler, but doInBackground casts it, so only GetChatInvitation's sibling
 * GetChatArchiveApiHandler works.
 */
package io.talk.beta.talkiomobile.api;

import android.os.Bundle;

import io.talk.beta.talkiomobile.TalkIoApplication;

public class GetChatArchiveAsyncTask extends ApiAsyncTask {

    public GetChatArchiveAsyncTask(Bundle dataBundle, AbstractApiHandler apiHandler){
        super(dataBundle, apiHandler);
    }

    @Override
    protected ApiResult doInBackground(Void... voids) {
        return TalkIoHttpUtils.getChatArchive(TalkIoApplication.getInstance(),
                (GetChatArchiveApiHandler)mApiHandler, mDataBundle);
    }
}
