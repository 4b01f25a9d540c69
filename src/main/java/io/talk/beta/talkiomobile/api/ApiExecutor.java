/*
 * Performs one HTTP call and routes its response to an ApiHandler. The three public entry points
 * check the URL and build a GET, a form-encoded POST or a multipart POST, then all funnel into
 * execute. execute refuses a URI already in the application's running list and adds the language
 * header. It turns 401 and 400 into a lost-session event plus UnauthorizedApiException, and 403
 * into AccountBannedApiException with ban details. Any other response goes to the handler. The URI
 * mark is cleared and the client's connection manager shut down whenever the request gets past
 * registration.
 */
package io.talk.beta.talkiomobile.api;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import de.greenrobot.event.EventBus;

import io.talk.beta.talkiomobile.R;
import io.talk.beta.talkiomobile.TalkIoApplication;
import io.talk.beta.talkiomobile.events.Events;
import io.talk.beta.talkiomobile.utils.LogUtils;
import io.talk.beta.talkiomobile.utils.UIUtils;
import io.talk.beta.talkiomobile.utils.i18nFromJavaScript;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiExecutor {

    /**
     * Names pool threads "AsyncTask #1", "AsyncTask #2" and so on, from one counter shared by
     * every thread this factory creates.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
        }
    };
    /**
     * At most four API tasks run at once; further tasks wait in the pool's queue until a thread
     * frees up.
     */
    public static final Executor API_TASK_EXECUTOR = Executors.newFixedThreadPool(4, sThreadFactory);

    private static final String TAG = LogUtils.makeLogTag(ApiExecutor.class);
    private DefaultHttpClient mHttpClient;
    private ApiHandler handler;
    private Bundle dataBundle;
    private TalkIoApplication application;

    public ApiExecutor(TalkIoApplication application, DefaultHttpClient mHttpClient, ApiHandler handler, Bundle dataBundle) {
        this.mHttpClient = mHttpClient;
        this.handler = handler;
        this.dataBundle = dataBundle;
        this.application = application;
    }

    public void executeGet(String url) throws ApiException {
        // A null URL fails fast with URL_NULL, before any request is built or marked as running.
        if(url == null){
            throw new ApiException("Url is null", new ApiResult(ApiResult.ApiStatus.URL_NULL));
        }
        HttpUriRequest request = new HttpGet(url);
        execute(request);
    }

    public void executePost(String url, String body) throws ApiException {
        if(url == null){
            throw new ApiException("Url is null", new ApiResult(ApiResult.ApiStatus.URL_NULL));
        }
        HttpPost request = new HttpPost(url);
        try {
            // The body is sent as given with a form-urlencoded content type, so callers must pass
            // it already encoded as name=value pairs.
            AbstractHttpEntity ent = new StringEntity(body);
            ent.setContentType("application/x-www-form-urlencoded");
            ent.setContentEncoding("UTF-8");
            request.setEntity(ent);
        } catch (UnsupportedEncodingException ex) {
            throw new ApiException("Unsupported encoding", new ApiResult(ApiResult.ApiStatus.OTHER), ex);
        }
        LogUtils.LOGV(TAG, "body=" + body);
        execute(request);
    }

    public void executePostWithMultipart(String url, MultipartEntity multipartEntity) throws ApiException {
        if(url == null){
            throw new ApiException("Url is null", new ApiResult(ApiResult.ApiStatus.URL_NULL));
        }

        HttpPost request = new HttpPost(url);
        // The multipart entity supplies its own content type, including the part boundary.
        request.setEntity(multipartEntity);

        execute(request);
    }

    /**
     * Shared path for all request kinds. Any failure reaches the caller as ApiException, and an
     * IOException is wrapped as IO_ERROR with the request line in its message.
     */
    public void execute(HttpUriRequest request) throws ApiException {
        // refuse a request whose URI is already in flight; checked and registered under one lock
        synchronized (application.getRunningAsyncTask()) {
            // URIs are compared with equals, so a second call for the same URL, including an
            // identical query string, is rejected with ERROR_WITH_MESSAGE carrying the localized
            // api_is_running text. A different query string counts as another URI.
            if(application.getRunningAsyncTask().indexOf(request.getURI(), 0) != -1) {
                LogUtils.LOGD(TAG, "URI running:" + request.getURI());
                throw new ApiException(application.getResources().getString(R.string.api_is_running),
                        new ApiResult(ApiResult.ApiStatus.ERROR_WITH_MESSAGE, application.getResources().getString(R.string.api_is_running)));
            }

            // Registered before the try, so the finally block removes it on every later exit,
            // including the offline check just below.
            application.getRunningAsyncTask().add(request.getURI());
        }
        LogUtils.LOGD(TAG, "start URI:" + request.getURI());

        try {
            if (!application.isConnected()) {
                throw new ApiException(application.getString(R.string.api_io_error),
                        new ApiResult(ApiResult.ApiStatus.IO_ERROR));
            }

            // Every request carries the application's validated locale as Accept-Language.
            String defaultLocale = i18nFromJavaScript.getValidatedLocale(application);
            request.addHeader("Accept-Language", defaultLocale);

            Request apiRequest = new Request(request);

            HttpResponse resp = mHttpClient.execute(request);
            Response apiResponse = new Response(resp);

            // Both 401 and 400 count as a lost session. The stored cookie name and value are
            // cleared with a synchronous commit, a sticky LostSessionStickyEvent is posted, and
            // then UnauthorizedApiException is thrown, so the handler never sees the response.
            if (apiResponse.getStatus() == ApiResult.ApiStatus.UNAUTHORIZED.getCode() ||
                    apiResponse.getStatus() == ApiResult.ApiStatus.INVALID_CLIENT_CREDENTIALS.getCode()) {

                // delete the cookies
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("cookie_name", null);
                editor.putString("cookie_value", null);
                editor.commit();

                EventBus.getDefault().postSticky(new Events.LostSessionStickyEvent());
                throw new UnauthorizedApiException("Refresh token no longer valid");
            } else if (apiResponse.getStatus() == ApiResult.ApiStatus.ACCOUNT_BANNED.getCode()) {
                ApiResult apiResult = new ApiResult(ApiResult.ApiStatus.ACCOUNT_BANNED);

                // Ban details come from the JSON body. message is required, and details with
                // adminMessage and endDate is optional. For
                // {"message":"Banned","details":{"endDate":"E"}} the bundle gets message "Banned",
                // adminMessage "" and endDate "E". If message is absent, getString throws, the
                // catch only prints it, and the exception is raised with an empty message and an
                // empty bundle.
                JSONObject apiResponseJson = apiResponse.getBodyAsJsonObject();
                String message = "";
                String adminMsg = "";
                String endDate = "";
                if (apiResponseJson != null) {
                    try {
                        message = apiResponseJson.getString(ApiTokens.API_RESULT_MESSAGE);
                        JSONObject detailsObject = apiResponseJson.optJSONObject(ApiTokens.API_RESULT_DETAILS);
                        if (detailsObject != null) {
                            adminMsg = detailsObject.optString(ApiTokens.API_RESULT_ADMIN_MESSAGE, "");
                            endDate = detailsObject.optString(ApiTokens.API_RESULT_END_DATE, "");
                        }
                        apiResult.getDataBundle().putString(ApiTokens.API_RESULT_MESSAGE, message);
                        apiResult.getDataBundle().putString(ApiTokens.API_RESULT_ADMIN_MESSAGE, adminMsg);
                        apiResult.getDataBundle().putString(ApiTokens.API_RESULT_END_DATE, endDate);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                throw new AccountBannedApiException(message, apiResult);
            }
            // Only statuses other than 400, 401 and 403 reach the handler, including 500 and
            // similar. AbstractApiHandler then works from the body alone.
            handler.handle(dataBundle, apiRequest, apiResponse);
        } catch (ApiException ex) {
            throw ex;
        } catch (IOException ex) {
            throw new ApiException("IO Error during http call " + request.getRequestLine(), new ApiResult(ApiResult.ApiStatus.IO_ERROR), ex);
        } finally {
            // The duplicate-URI rejection throws before this try, so it never removes the entry
            // belonging to the call already in flight.
            application.getRunningAsyncTask().removeElement(request.getURI());
            // Shuts down the connection manager of the client passed in, after success and failure
            // alike.
            mHttpClient.getConnectionManager().shutdown();
        }
    }

    @SuppressLint("NewApi")
    public static void startAsyncTaskOnExecutor(ApiAsyncTask apiAsyncTaskToExecute){
        // executeOnExecutor exists only from Honeycomb on. There tasks go to the shared
        // four-thread pool, and older releases fall back to plain execute.
        if (UIUtils.hasHoneycomb()) {
            apiAsyncTaskToExecute.executeOnExecutor(API_TASK_EXECUTOR, new Void[0]);
        } else {
            apiAsyncTaskToExecute.execute(new Void[0]);
        }
    }

}
