/*
 * Gson model of one chat emoticon: its image source, text and map strings.
 */
package io.talk.beta.talkiomobile.model.api;

public class ChatEmoticonGson {
	public String src;
	public String text;
	public String[] map;
}
