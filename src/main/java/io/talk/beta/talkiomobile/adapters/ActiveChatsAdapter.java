/*
 * Side-menu list of chats, rebuilt from scratch on each refresh.
 */
package io.talk.beta.talkiomobile.adapters;

import io.talk.beta.talkiomobile.activities.TalkIoActivity;
import io.talk.beta.talkiomobile.model.Chat;

public class ActiveChatsAdapter extends SideMenuAbstractAdapter {

	public ActiveChatsAdapter(TalkIoActivity context) {
		super(context, SideMenuAbstractAdapter.CHAT_LIST_ADAPTER);
	}

	@Override
	public void refreshUsersList() {
		// Clearing first keeps repeated refreshes from duplicating rows; the call order puts
		// in-progress chats at the top, then invitations, closed and revoked.
		clear();
		
		addAllChatsByStatus(Chat.ChatStatus.CHAT_IN_PROGRESS);		
		addAllChatsByStatus(Chat.ChatStatus.CHAT_INVITATION);
		addAllChatsByStatus(Chat.ChatStatus.CHAT_CLOSED);
		addAllChatsByStatus(Chat.ChatStatus.CHAT_REVOKED);
	}

}
