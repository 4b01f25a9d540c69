/*
 * Holds a game question with per-locale translations and picks the text to show for a given sex
 * and locale.
 */
package io.talk.beta.talkiomobile.model;

import com.google.gson.Gson;

import io.talk.beta.talkiomobile.model.api.JsonArrayOrJsonObjectToArray;

import java.util.Map;

import org.json.JSONObject;

public class QuestionGson {
	public Integer id;
	public String question;
	public Map<String, JsonArrayOrJsonObjectToArray> questionTranslations;
	
	public static QuestionGson fromJsonObject(JSONObject jsonObject) {
		return fromString(jsonObject.toString());
	}
	
	public static QuestionGson fromString(String json) {
		Gson gson = new Gson();
		return gson.fromJson(json, QuestionGson.class);
	}

	/**
	 * Falls back to question when the locale has no entry, or when that entry has nothing for the
	 * given sex.
	 */
	public String getQuestion(int sex, String locale) {
		return questionTranslations.get(locale) == null ?
				question :
				questionTranslations.get(locale).get(sex) == null ?
						question : questionTranslations.get(locale).get(sex);
	}
	
}
