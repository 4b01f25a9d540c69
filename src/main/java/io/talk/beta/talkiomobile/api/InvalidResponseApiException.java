/*
 * Signals a response whose content cannot be used, tagging the exception with a WRONG_DATA result,
 * with or without a wrapped cause.
 */
package io.talk.beta.talkiomobile.api;

import io.talk.beta.talkiomobile.api.ApiResult.ApiStatus;

public class InvalidResponseApiException extends ApiException {

    public InvalidResponseApiException(String detailMessage) {
        super(detailMessage, new ApiResult(ApiStatus.WRONG_DATA));
    }

    public InvalidResponseApiException(String detailMessage, Throwable caught) {
        super(detailMessage, new ApiResult(ApiStatus.WRONG_DATA), caught);
    }
}
