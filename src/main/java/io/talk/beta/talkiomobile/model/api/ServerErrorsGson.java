/*
 * Holds two server error payloads, each parsed by a plain Gson instance from the text of an
 * org.json object, so JSON keys must match the field names.
 */
package io.talk.beta.talkiomobile.model.api;

import com.google.gson.Gson;

import org.json.JSONObject;

/**
 * JSON from a server
 */
public class ServerErrorsGson {

    public static class ServerIRDSErrorGson {

        public int chatId;
        public boolean status;
        /**
         * Boxed so that a missing or null code stays null and is not taken for 0, while the int
         * and boolean fields default to 0 and false.
         */
        public Integer errorCode;
        public String datetime;
        public boolean response;

        public static ServerIRDSErrorGson fromJsonObject(JSONObject result) {

            // A null object gives null instead of an exception.
            if (result == null) {
                return null;
            }

            Gson gson = new Gson();
            return gson.fromJson(result.toString(), ServerIRDSErrorGson.class);
        }

        @Override
        public String toString() {

            return "chatId=" + chatId + ", status=" + status + ", errorCode=" + errorCode + ", response=" + response
                    + ", datetime=" + datetime;
        }
    }

    public static class ServerRCCDSErrorGson {

        public int chatId;
        public Integer errorCode;
        public boolean status;
        public String datetime;

        public static ServerRCCDSErrorGson fromJsonObject(JSONObject result) {

            Gson gson = new Gson();
            return gson.fromJson(result.toString(), ServerRCCDSErrorGson.class);
        }

        @Override
        public String toString() {

            return "chatId=" + chatId + ", errorCode=" + errorCode + ", status=" + status + ", datetime=" + datetime;
        }
    }
}
