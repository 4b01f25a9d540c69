package io.talk.beta.talkiomobile.model.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.talk.beta.talkiomobile.model.QuestionGson;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WYRQuestionGson extends QuestionGson {

	public JsonArrayOrJsonObjectToArray answers;
	/**
	 * points to user answers
	 */
	public Map<String, Integer> userAnswer;

	/*
	 * locale -> list indexed by sex -> answers
	 */
	public Map<String, List<String[]>> answersTranslations;

	public static WYRQuestionGson fromJsonObject(JSONObject jObject) {
		return fromString(jObject.toString());
	}

	/**
	 * The adapter lets answers arrive as a JSON array or as an object with digit-bearing keys.
	 */
	public static WYRQuestionGson fromString(String stringQuestion) {
		Gson gson = new GsonBuilder()
				.registerTypeAdapter(JsonArrayOrJsonObjectToArray.class, new JsonArrayOrJsonObjectToArray.JsonArrayOrJsonObjectToArrayAdapter())
				.create();
		return gson.fromJson(stringQuestion, WYRQuestionGson.class);
	}

	/**
	 * This falls back to answers when the translations, the locale or the entry for userSex are
	 * missing. userSex must be within the locale's list and answerIndex within its array, or an
	 * index exception is thrown. answers.get gives null for an absent index.
	 */
	public String getAnswer(int userSex, String locale, int answerIndex) {
		return answersTranslations == null || answersTranslations.get(locale) == null
				? answers.get(answerIndex)
				: answersTranslations.get(locale).get(userSex) == null
						? answers.get(answerIndex)
						: answersTranslations.get(locale).get(userSex)[answerIndex];
	}

}
