/*
 * Parses a WAI question from JSON text with a plain Gson instance, without the index-array adapter
 * that WYRQuestionGson.fromString registers. fromJsonObject passes the text of the object on to
 * fromString.
 */
package io.talk.beta.talkiomobile.model.api;

import com.google.gson.Gson;

import io.talk.beta.talkiomobile.model.QuestionGson;

import java.util.Map;

import org.json.JSONObject;

public class WAIQuestionGson extends QuestionGson {

	public Map<String, Integer> userAnswer;

	public static WAIQuestionGson fromJsonObject(JSONObject jObject) {
		return fromString(jObject.toString());
	}

	public static WAIQuestionGson fromString(String stringQuestion) {
		Gson gson = new Gson();
		return gson.fromJson(stringQuestion, WAIQuestionGson.class);
	}

}
