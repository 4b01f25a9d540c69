/*
 * Reuses the user grid with refreshUserToShow emptied, even during the superclass constructor, so
 * the list starts empty and grows only through addUsersToShow.
 */
package io.talk.beta.talkiomobile.adapters;

import io.talk.beta.talkiomobile.activities.TalkIoActivity;

public class ChatHistorySingleDayAdapter extends AllUsersGridAdapter{

	public ChatHistorySingleDayAdapter(TalkIoActivity talkIoActivity) {
		super(talkIoActivity);
	}
	
	@Override
	public void refreshUserToShow() {
	}

}
