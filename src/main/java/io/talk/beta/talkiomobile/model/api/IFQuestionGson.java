/*
 * Question of the IF game, adding string-keyed user answers to the base question fields. Both
 * factories parse with a plain Gson, so no adapter for translations is registered here.
 */
package io.talk.beta.talkiomobile.model.api;

import com.google.gson.Gson;

import io.talk.beta.talkiomobile.model.QuestionGson;

import java.util.HashMap;

import org.json.JSONObject;

public class IFQuestionGson extends QuestionGson {
	/**
	 * User answers<br />
	 */
	public HashMap<String, String> userAnswer;
	
	public static IFQuestionGson fromJsonObject(JSONObject jsonObject) {
		return fromString(jsonObject.toString());
	}
	
	public static IFQuestionGson fromString(String questionJson) {
		Gson gson = new Gson();
		return gson.fromJson(questionJson, IFQuestionGson.class);
	}
}
