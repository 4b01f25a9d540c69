/*
 * Turns a JSON value that arrives either as an array or as an object with index-bearing keys into
 * one int-to-String sparse array. fromJsonObject turns the org.json object back into text and
 * passes it to fromString, which builds a Gson instance with the nested adapter registered for
 * this type. The adapter picks a branch from the JSON shape and lets the Gson context parse the
 * element into a Map or a String array. It then copies the entries into a fresh instance. Other
 * Gson-mapped classes register the same adapter so that their fields of this type are filled the
 * same way.
 */
package io.talk.beta.talkiomobile.model.api;

import android.util.SparseArray;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import io.talk.beta.talkiomobile.services.TalkIoService;
import io.talk.beta.talkiomobile.utils.LogUtils;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class JsonArrayOrJsonObjectToArray extends SparseArray<String> {

    private static final String TAG = LogUtils.makeLogTag(TalkIoService.class);

    public JsonArrayOrJsonObjectToArray() {
        super();
    }

    public static JsonArrayOrJsonObjectToArray fromJsonObject(JSONObject json) {
        return fromString(json.toString());
    }

    /**
     * A new Gson instance is built on each call, and the registered adapter decides how this type
     * is filled.
     */
    public static JsonArrayOrJsonObjectToArray fromString(String json) {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(JsonArrayOrJsonObjectToArray.class, new JsonArrayOrJsonObjectToArrayAdapter())
                .create();
        return gson.fromJson(json, JsonArrayOrJsonObjectToArray.class);
    }

    public static class JsonArrayOrJsonObjectToArrayAdapter implements JsonDeserializer<JsonArrayOrJsonObjectToArray> {

        @Override
        public JsonArrayOrJsonObjectToArray deserialize(JsonElement jsonElement, Type type,
                JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {

            JsonArrayOrJsonObjectToArray result = new JsonArrayOrJsonObjectToArray();
            LogUtils.LOGD(TAG, "jsonElement=" + jsonElement.toString());

            if (jsonElement.isJsonObject() == true) {
                // it's a JSONObject: keys carry the indexes

                TypeToken<Map<String, String>> mapToken = new TypeToken<Map<String, String>>() {
                };
                // Keys become indices by their first run of digits, so {"q1":"yes","q2":"no"}
                // gives 1→"yes" and 2→"no". If two keys share a number, such as "1" and "a1", the
                // key the map yields later replaces the earlier one in the SparseArray.
                Object parsed = jsonDeserializationContext.deserialize(jsonElement, mapToken.getType());

                LogUtils.LOGD(TAG, "parsed=" + parsed);

                if (parsed instanceof Map) {
                    Map<String, String> map = (Map<String, String>) parsed;
                    for (String key : map.keySet()) {

                        result.put(getInt(key), map.get(key));
                    }
                } else {
                    // When parsing does not yield a Map, the error is logged and the empty result
                    // is returned instead of an exception.
                    LogUtils.LOGE(TAG, "JSON parser error!");
                    LogUtils.LOGE(TAG, "jsonElement=" + jsonElement.toString() + "  isn't (Map<String, String>) sth !! ");
                }
            } else {

                // it's a JSONArray

                TypeToken<String[]> arrayToken = new TypeToken<String[]>() {
                };
                // Any element that is not an object is treated as an array, and positions become
                // indices, so ["a","b"] gives 0→"a" and 1→"b".
                Object parsed = jsonDeserializationContext.deserialize(jsonElement, arrayToken.getType());

                LogUtils.LOGD(TAG, "parsed=" + parsed);

                if (parsed instanceof String[]) {
                    for (int i = 0; i < ((String[]) parsed).length; i++) {
                        result.put(i, ((String[]) parsed)[i]);
                    }
                } else {
                    LogUtils.LOGE(TAG, "JSON parser error!");
                    LogUtils.LOGE(TAG, "jsonElement=" + jsonElement.toString() + "  isn't String[] !! ");
                }
            }
            return result;
        }

        // first run of digits in the key
        private int getInt(String key) {

            Pattern intsOnly = Pattern.compile("\\d+");
            Matcher makeMatch = intsOnly.matcher(key);

            // Every key must contain a digit. When find() fails, group() throws
            // IllegalStateException and the whole parse stops.
            makeMatch.find();

            // Leading zeros are dropped, so "007" gives 7. A run of digits beyond the int range
            // throws NumberFormatException.
            return Integer.valueOf(makeMatch.group());
        }

    }

}
