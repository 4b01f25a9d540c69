/*
 * Signals a banned account. The first two constructors build a fresh ACCOUNT_BANNED result, while
 * the third takes a prepared result, such as one already carrying ban details in its data bundle.
 */
package io.talk.beta.talkiomobile.api;

/**
 * This exception is raised when the user account is banned
 */
public class AccountBannedApiException extends ApiException {
    public AccountBannedApiException(String message) {
        super(message, new ApiResult(ApiResult.ApiStatus.ACCOUNT_BANNED));
    }

    public AccountBannedApiException(String message, Throwable ex) {
        super(message, new ApiResult(ApiResult.ApiStatus.ACCOUNT_BANNED), ex);
    }

    public AccountBannedApiException(String message, ApiResult apiResult) {
        super(message, apiResult);
    }
}
