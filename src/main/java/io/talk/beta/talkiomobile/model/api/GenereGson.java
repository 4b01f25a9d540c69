package io.talk.beta.talkiomobile.model.api;

/**
 * Plain holder filled by Gson from "name" and "filename".
 */
public class GenereGson {
	public String name;
	public String filename;
}
