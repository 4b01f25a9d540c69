/*
 * Parses a status emoticon, with its id, name and genre list, by running plain Gson over the text
 * of the JSON object.
 */
package io.talk.beta.talkiomobile.model.api;

import com.google.gson.Gson;

import org.json.JSONObject;

public class StatusEmoticonGson {

    public int id;
    public String name;
    public GenreGson[] genres;

    public static StatusEmoticonGson fromJsonObject(JSONObject jObject) {
        Gson gson = new Gson();
        return gson.fromJson(jObject.toString(), StatusEmoticonGson.class);
    }
}
