/*
 * Maps the server's user record onto fields with plain Gson. @SerializedName ties each field to
 * its snake_case key, while isRegistered, isFacebook and user_filters are read under their own
 * names. Boxed fields stay null when absent, while age and sex default to 0.
 */
package io.talk.beta.talkiomobile.model.api;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UserDataGson {
    @SerializedName("id")
    public int userId;
    @SerializedName("user_nick")
    public String userNick;
    @SerializedName("user_email")
    public String userEmail;
    @SerializedName("user_status_emoticon_id")
    public Integer userEmoticon;
    public boolean isRegistered;
    public boolean isFacebook;
    @SerializedName("user_location")
    public String userLocation;
    @SerializedName("user_avatar")
    public String userAvatar;
    @SerializedName("user_status_text")
    public String statusText;
    @SerializedName("user_age")
    public int age;
    @SerializedName("user_sex")
    public int sex;
    /**
     * With Object values, Gson gives nested maps, lists, strings and booleans, and gives numbers
     * as Double.
     */
    public Map<String, Object> user_filters;
    @SerializedName("user_latitude")
    public Double userLatitude;
    @SerializedName("user_longitude")
    public Double userLongitude;
    /**
     * Gson turns each object key into an Integer, so {"1":"ENG"} gives 1→"ENG". A non-numeric key
     * makes parsing fail.
     */
    @SerializedName("user_speak")
    public HashMap<Integer, String> userSpeak;

    public static UserDataGson fromJsonObject(JSONObject jObject) {
        Gson gson = new Gson();
        return gson.fromJson(jObject.toString(), UserDataGson.class);
    }

    @Override
    public String toString() {
        return "UserDataGson{" +
                "userId=" + userId +
                ", userNick='" + userNick + '\'' +
                ", sex=" + sex +
                '}';
    }

}
