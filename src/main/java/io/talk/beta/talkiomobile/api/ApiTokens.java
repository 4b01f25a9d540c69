/*
 * JSON and bundle keys shared by the API classes. CODE_KEY and STATUS_API_KEY hold the same key as
 * ApiHandler.STATUS_KEY, and ApiExecutor uses the API_RESULT keys to read ban responses and to
 * store their values.
 */
package io.talk.beta.talkiomobile.api;

public interface ApiTokens {

    String CODE_KEY = "status";
    String STATUS_API_KEY = "status";

    String API_RESULT_MESSAGE = "message";
    String API_RESULT_DETAILS = "details";
    String API_RESULT_ADMIN_MESSAGE = "adminMessage";
    String API_RESULT_END_DATE = "endDate";

    String USER_NICK_API_KEY = "user_nick";
    String USER_AGE_API_KEY = "user_age";
    String USER_LOCATION_API_KEY = "user_location";
    String USER_LATITUDE_API_KEY = "user_latitude";
    String USER_LONGITUDE_API_KEY = "user_longitude";

}
