/*
 * Runs the chat-list request off the UI thread by handing the bundle and a
 * GetCheckMismatchApiHandler to TalkIoHttpUtils.getChatsList, then posts a sticky end-of-fetch UI
 * event.
 */
package io.talk.beta.talkiomobile.api;

import android.os.Bundle;

import de.greenrobot.event.EventBus;

import io.talk.beta.talkiomobile.TalkIoApplication;
import io.talk.beta.talkiomobile.events.Events;

/**
 * Async Task for fetching chats.
 */
public class GetChatsListAsyncTask extends ApiAsyncTask {

    public GetChatsListAsyncTask(Bundle dataBundle, AbstractApiHandler apiHandler) {
        super(dataBundle, apiHandler);
    }

    @Override
    protected ApiResult doInBackground(Void... params) {
        // The handler given to the constructor must be a GetCheckMismatchApiHandler, or this cast
        // throws ClassCastException.
        return TalkIoHttpUtils.getChatsList(TalkIoApplication.getInstance(), (GetCheckMismatchApiHandler) mApiHandler, mDataBundle);
    }

    @Override
    protected void onPostExecute(ApiResult result) {
        super.onPostExecute(result);
        // Posted after super.onPostExecute whatever the result status is.
        EventBus.getDefault().postSticky(new Events.EndGetChatsStickyUiEvent());
    }
}
