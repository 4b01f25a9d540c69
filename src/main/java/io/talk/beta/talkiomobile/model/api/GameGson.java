/*
 * Game state sent by the server, built from a JSON string through GsonHelper.fromString. A new
 * instance starts with status -1 and a questions array of three null slots.
 */
package io.talk.beta.talkiomobile.model.api;

import io.talk.beta.talkiomobile.model.QuestionGson;
import io.talk.beta.talkiomobile.utils.GsonHelper;

public class GameGson {
	/**
	 * Game Id
	 */
	public int gameId;
	
	/**
	 * Game type: 0 - WYR, 1 - WAI, 2 - IF
	 */
	public int type;
	
	/**
	 * To
	 */
	public int to;
	
	/**
	 * From
	 */
	public int from;
	
	/**
	 * Status of the game
	 */
	public int status = -1;
	
	/**
	 * Questions
	 */
	public QuestionGson[] questions = new QuestionGson[3];
	
	public static GameGson fromString(String gameJson) {
		return GsonHelper.fromString(gameJson, GameGson.class);
	}
	
	/**
	 * Appending the array prints its type and hash code rather than the questions themselves.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb
		.append("  gameId=").append(gameId)
		.append(" type=").append(type)
		.append(" to=").append(to)
		.append(" from=").append(from)
		.append(" status=").append(status)
		.append(" questions=").append(questions)
		.append("  instance=").append( super.toString());
		return sb.toString();
	}
}
