/*
 * Holds a JSON value that may be a single string or an array of strings, and the deserializer sets
 * exactly one of value and array. getFirstString reads either form. parseValueToArray turns a
 * string that holds JSON array text into the array form.
 */
package io.talk.beta.talkiomobile.model.api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Gson converter for JSON elements which can be string or array of strings
 */
public class StringOrArrayGson {

	public static class StringOrArrayDeserializer implements JsonDeserializer<StringOrArrayGson> {

		/**
		 * @see com.google.gson.JsonDeserializer#deserialize(com.google.gson.JsonElement,
		 *      java.lang.reflect.Type,
		 *      com.google.gson.JsonDeserializationContext)
		 */
		@Override
		public StringOrArrayGson deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
				throws JsonParseException {

			StringOrArrayGson result = new StringOrArrayGson();

			if (json.isJsonArray()) {
				JsonArray jsonArray = json.getAsJsonArray();
				result.array = new String[jsonArray.size()];
				for (int i = 0; i < jsonArray.size(); i++) {
					// Elements are read with getAsString, so a number element such as 5 is stored
					// as "5".
					result.array[i] = jsonArray.get(i).getAsString();
				}
			} else {
				result.value = json.getAsString();
			}
			return result;
		}
	}

	public String value;
	public String[] array;

	/**
	 * value wins when set. Otherwise the first array element is returned, and null is returned for
	 * an empty or absent array.
	 */
	public String getFirstString() {
		if (value != null) {
			return value;
		} else if (array != null && array.length > 0) {
			return array[0];
		}
		return null;
	}

	/**
	 * For the value "[\"a\",\"b\"]", array becomes {"a","b"} and value is cleared. A null value
	 * leaves array null as well.
	 */
	public void parseValueToArray() {
		Gson gson = new Gson();
		array = gson.fromJson(value, String[].class);
		value = null;
	}
}
