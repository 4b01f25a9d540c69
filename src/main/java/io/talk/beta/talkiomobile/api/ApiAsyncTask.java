/*
 * Runs a request on a background thread, with subclasses supplying doInBackground, and reports
 * progress through the default event bus. Before execution it resets completed and may post a
 * show-dialog event. After execution it stores the result, marks completion and posts a sticky
 * event carrying both the result and the task itself. Cancellation posts a sticky cancel event
 * instead and leaves completed false.
 */
package io.talk.beta.talkiomobile.api;

import android.os.AsyncTask;
import android.os.Bundle;

import de.greenrobot.event.EventBus;

import io.talk.beta.talkiomobile.events.Events;
import io.talk.beta.talkiomobile.utils.LogUtils;

public abstract class ApiAsyncTask extends AsyncTask <Void, Void, ApiResult> {

    private static final String TAG = LogUtils.makeLogTag(ApiAsyncTask.class);

    protected ApiHandler mApiHandler;
    protected Bundle mDataBundle;
    protected ApiResult mResult;
    protected boolean completed;


    public ApiAsyncTask(Bundle dataBundle, ApiHandler apiHandler){
        this.mDataBundle = dataBundle;
        this.mApiHandler = apiHandler;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        completed = false;
        // A missing key counts as true, so the dialog shows unless the caller sets
        // progress_dialog_enabled to false; mDataBundle must not be null.
        if (mDataBundle.getBoolean("progress_dialog_enabled", true)) {
            LogUtils.LOGD(TAG, "Posting show dialog for task:" + getClass().getCanonicalName());
            EventBus.getDefault().post(new Events.RefreshDialogStickyUiEvent(true));
        }
    }

    @Override
    protected void onPostExecute(ApiResult result) {
        super.onPostExecute(result);
        completed = true;
        if (result != null) {
            mResult = result;
        } else {
            // A null result from doInBackground is replaced with OTHER, so listeners of the
            // after-task event get a non-null result.
            mResult = new ApiResult(ApiResult.ApiStatus.OTHER);
            LogUtils.LOGE(TAG, "ApiResult missing!");
        }
        EventBus.getDefault().postSticky(new Events.AfterTaskStickyEvent(mResult, this));
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        EventBus.getDefault().postSticky(new Events.CancelTaskStickyEvent(null));
    }

    public boolean isCompleted(){
        return completed;
    }
}
