/*
 * Holds the status and message of an API call, both fixed at construction, plus a Bundle for extra
 * data that handlers and ApiExecutor fill in. ApiStatus pairs each outcome with a code.
 * ApiExecutor compares 400, 401 and 403 against HTTP response statuses, and the negative codes
 * never come from the server. getLocalizedMessage maps most statuses to string resources. The two
 * WITH_MESSAGE statuses instead return the message given at construction.
 */
package io.talk.beta.talkiomobile.api;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import io.talk.beta.talkiomobile.R;

public class ApiResult  {

    private final ApiStatus status;
    private final String message;
    /**
     * The reference is final but the contents are not; AbstractApiHandler merges the caller's
     * bundle into it after handling.
     */
    private final Bundle dataBundle = new Bundle();

    public enum ApiStatus {
        SUCCESS(200),
        SUCCESS_WITH_MESSAGE(199),
        ERROR_WITH_MESSAGE(550),
        ACCOUNT_BANNED(403),
        INVALID_CLIENT_CREDENTIALS(400),
        UNAUTHORIZED(401),
        OTHER(-1),
        IO_ERROR(-2),
        WRONG_DATA(-3),
        JSON_ERROR(-4),
        SQL_ERROR(-5),
        URL_NULL(-6);

        private final int code;

        ApiStatus(int code) {
            this.code = code;
        }

        /**
         * Linear search over all values. An unlisted code such as 500 throws an unchecked
         * RuntimeException rather than mapping to OTHER.
         */
        public static ApiStatus fromCode(int code) {

            for (ApiStatus apiStatus : ApiStatus.values()) {
                if (apiStatus.getCode() == code) {
                    return apiStatus;
                }
            }
            throw new RuntimeException("Code not found:" + code);
        }

        public int getCode() {
            return code;
        }
    }

    public String getLocalizedMessage(Context context) {
        String localizedMessage;

        Resources resources = context.getResources();
        // URL_NULL has no case of its own and falls to the default, giving the same api_other text
        // as OTHER.
        switch (status) {
            case SUCCESS:
                localizedMessage = resources.getString(R.string.api_success);
                break;
            case INVALID_CLIENT_CREDENTIALS:
                localizedMessage = resources.getString(R.string.api_invalid_client_credentials);
                break;
            case UNAUTHORIZED:
                localizedMessage = resources.getString(R.string.api_unauthorized);
                break;
            case ACCOUNT_BANNED:
                localizedMessage = resources.getString(R.string.api_account_banned);
                break;
            case IO_ERROR:
                localizedMessage = resources.getString(R.string.api_io_error);
                break;
            case WRONG_DATA:
                localizedMessage = resources.getString(R.string.api_wrong_data);
                break;
            case JSON_ERROR:
                localizedMessage = resources.getString(R.string.api_json_error);
                break;
            case SQL_ERROR:
                localizedMessage = resources.getString(R.string.api_sql_error);
                break;
            // These two return the stored message, which the single-argument constructor sets to
            // an empty string and the two-argument one takes as passed, even null.
            case SUCCESS_WITH_MESSAGE:
                localizedMessage = message;
                break;
            case ERROR_WITH_MESSAGE:
                localizedMessage = message;
                break;
            default:
                localizedMessage = resources.getString(R.string.api_other);
        }

        return localizedMessage;
    }

    public ApiStatus getStatus() {
        return status;
    }

    public ApiResult(ApiStatus status) {
        this.status = status;
        this.message = "";
    }

    public ApiResult(ApiStatus status, String errorMessage) {
        this.status = status;
        this.message = errorMessage;
    }

    /**
     * Only SUCCESS and SUCCESS_WITH_MESSAGE count, so code 199 is a success while every other
     * status, including the HTTP-like ones, is not.
     */
    public boolean isSuccess() {
        return (status == ApiStatus.SUCCESS || status == ApiStatus.SUCCESS_WITH_MESSAGE);
    }

    public Bundle getDataBundle() {
        return dataBundle;
    }

    public String getMessage() {
        return message;
    }
}
