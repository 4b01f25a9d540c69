package io.talk.beta.talkiomobile.model.api;

/**
 * Android settings sent by the server.
 */

public class SettingsGson {

	public String androidCurrentVersion, androidMinVersion;
	/**
	 * These ints default to 0 when the server omits them.
	 */
	public int androidCurrentVersionInt, androidMinVersionInt;
	public boolean uploadEnabled;

}
