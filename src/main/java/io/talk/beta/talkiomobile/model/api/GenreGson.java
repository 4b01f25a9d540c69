/*
 * Data holder for a genre's name and file name, with no behavior of its own.
 */
package io.talk.beta.talkiomobile.model.api;

/**
 * Plain holder filled by Gson from "name" and "filename".
 */
public class GenreGson {
	public String name;
	public String filename;
}
