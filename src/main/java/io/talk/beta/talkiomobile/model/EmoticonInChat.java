/*
 * Holds one emoticon's name and its start and end positions in text.
 */
package io.talk.beta.talkiomobile.model;

public class EmoticonInChat {
	
	public String mName;
	public int mStart;
	public int mEnd;
	
	public EmoticonInChat(int start, int end, String name) {
		mName = name;
		mStart = start;
		mEnd = end;
	}

}
