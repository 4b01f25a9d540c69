package io.talk.beta.talkiomobile.model.api;

/*
 * Server side objects
 */
/**
 * "session":[ { "key":"questionId", "value":"3" }, { "key":"graphicId",
 * "value":"3" }, { "key":"language", "value":"ENG" } ], "
 */

public class SessionGson {

	/**
	 * One key/value pair of the session list. Values stay strings even when numeric, e.g. "3".
	 */
	public String key, value;

}
