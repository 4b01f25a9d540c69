/*
 * Runs the chat-history POST off the main thread, handing the stored bundle and handler to
 * TalkIoHttpUtils; the handler must be a PostChatHistoryApiHandler or the cast throws.
 */
package io.talk.beta.talkiomobile.api;

import android.os.Bundle;

import io.talk.beta.talkiomobile.TalkIoApplication;

public class PostChatHistoryAsyncTask extends ApiAsyncTask {

    public PostChatHistoryAsyncTask(Bundle data, ApiHandler handler) {
        super(data, handler);
    }

    @Override
    protected ApiResult doInBackground(Void... voids) {
        return TalkIoHttpUtils.postChatHistory(TalkIoApplication.getInstance(), (PostChatHistoryApiHandler) mApiHandler, mDataBundle);
    }
}
