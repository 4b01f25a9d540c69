/*
 * Exception that carries an ApiResult alongside its message, so a catcher can read the status and
 * text to show. toString joins both messages and the status, and it needs a non-null result.
 */
package io.talk.beta.talkiomobile.api;

public class ApiException extends Exception {

    protected ApiResult mApiResult;

    public ApiResult getApiResult() {
        return mApiResult;
    }

    public ApiException(String message, ApiResult apiResult) {
        super(message);
        this.mApiResult = apiResult;
    }

    public ApiException(String message, ApiResult apiResult, Throwable ex) {
        super(message, ex);
        this.mApiResult = apiResult;
    }

    @Override
    public String toString() {
        return "exceptionMsg='" + getMessage() + "'  result={ msg='" + mApiResult.getMessage() + "' status=" + mApiResult.getStatus() + " }";
    }
}
