/*
 * Exception for unauthorized API calls, carrying an ApiResult with UNAUTHORIZED status, with an
 * optional wrapped cause.
 */
package io.talk.beta.talkiomobile.api;

public class UnauthorizedApiException extends ApiException {
    public UnauthorizedApiException(String message) {
        super(message, new ApiResult(ApiResult.ApiStatus.UNAUTHORIZED));
    }

    public UnauthorizedApiException(String message, Throwable ex) {
        super(message, new ApiResult(ApiResult.ApiStatus.UNAUTHORIZED), ex);
    }
}
