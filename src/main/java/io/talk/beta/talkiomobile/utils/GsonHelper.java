/*
 * Turns JSON text or org.json objects into model classes, building a new Gson for every call so no
 * configuration is shared between calls. The two JSONObject methods turn the object back into a
 * string before parsing, and both use the same date pattern and the StringOrArrayGson
 * deserializer. createGsonFromJsonObject also installs the two private adapters, which read a JSON
 * false as null. The adapter variant instead lets the caller register one extra deserializer for a
 * class it chooses. fromString uses Gson defaults plus the JsonArrayOrJsonObjectToArray adapter,
 * with no date pattern.
 */
package io.talk.beta.talkiomobile.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import io.talk.beta.talkiomobile.model.api.GameGson;
import io.talk.beta.talkiomobile.model.api.JsonArrayOrJsonObjectToArray;
import io.talk.beta.talkiomobile.model.api.StringOrArrayGson;

import java.lang.reflect.Type;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class GsonHelper {

    /**
     * Returns Object, so callers cast the result to classObject's type themselves.
     */
    public static Object createGsonFromJsonObjectWithAdapter(JSONObject response,
            Class<?> classObject, JsonDeserializer<?> adapter,
            Class<?> adapterClass) {
        Gson gson = new GsonBuilder().setDateFormat("EEE, dd MMM yyyy HH:mm:ss z")
                .registerTypeAdapter(adapterClass, adapter).registerTypeAdapter(StringOrArrayGson.class, new StringOrArrayGson.StringOrArrayDeserializer()).create();

        return gson.fromJson(response.toString(), classObject);
    }

    public static <T> T createGsonFromJsonObject(JSONObject response,
            Class<T> classObject) {
        Gson gson = new GsonBuilder().setDateFormat("EEE, dd MMM yyyy HH:mm:ss z").registerTypeAdapter(Integer.class, new IntegerAdapter()).registerTypeAdapter(GameGson.class, new GameGsonAdapter()).registerTypeAdapter(StringOrArrayGson.class, new StringOrArrayGson.StringOrArrayDeserializer()).create();
        return gson.fromJson(response.toString(), classObject);
    }

    public static <T> T fromString(final String json, final Class<T> type) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(JsonArrayOrJsonObjectToArray.class, new JsonArrayOrJsonObjectToArray.JsonArrayOrJsonObjectToArrayAdapter());
        Gson gson = gsonBuilder.create();
        return gson.fromJson(json, type);
    }

    /**
     * Reads "false" as null, otherwise the first run of digits in the element with its minus sign,
     * or null when there is none.
     */
    private static class IntegerAdapter implements JsonDeserializer<Integer> {
        @Override
        public Integer deserialize(JsonElement json, Type type,
                                   JsonDeserializationContext jsonDeserializationContext)
                throws JsonParseException {
            // A boolean false prints as false, but a JSON string "false" prints with its quotes
            // and does not match here; it still yields null below because it contains no digits.
            if ("false".equals(json.toString())) {
                return null;
            } else {
                // Takes the first run of digits only: "12px" gives 12, 3.7 gives 3 and -4 gives -4.
                Pattern intsOnly = Pattern.compile("-?\\d+");
                // Matching the printed element means a JSON string such as "12px" is searched with
                // its quotes and still gives 12.
                Matcher makeMatch = intsOnly.matcher(json.toString());
                if (!makeMatch.find()) {
                    return null;
                }
                String inputInt = makeMatch.group();
                // A digit run beyond int range, such as 99999999999, makes valueOf throw
                // NumberFormatException.
                return Integer.valueOf(inputInt);
            }
        }
    }

    private static class GameGsonAdapter implements JsonDeserializer<GameGson> {
        @Override
        public GameGson deserialize(JsonElement json, Type type,
                                    JsonDeserializationContext jsonDeserializationContext)
                throws JsonParseException {
            if ("false".equals(json.toString())) {
                return null;
            } else {
                // GameGson.fromString receives the element's printed JSON, so a string value
                // arrives with its quotes.
                return GameGson.fromString(json.toString());
            }
        }
    }

}
