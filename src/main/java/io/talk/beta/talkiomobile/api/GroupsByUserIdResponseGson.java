/*
 * Holds one page of groups parsed from a JSON response: the object is turned back into text and
 * Gson fills the paging and data fields by name.
 */
package io.talk.beta.talkiomobile.api;

import com.google.gson.Gson;

import io.talk.beta.talkiomobile.model.api.GroupGson;
import io.talk.beta.talkiomobile.model.api.PagingGson;

import java.util.List;

import org.json.JSONObject;

public class GroupsByUserIdResponseGson {

    public PagingGson paging;
    public List<GroupGson> data;

    public static GroupsByUserIdResponseGson fromJsonObject(JSONObject jsonObject) {
        Gson gson = new Gson();
        return gson.fromJson(jsonObject.toString(), GroupsByUserIdResponseGson.class);
    }
}
