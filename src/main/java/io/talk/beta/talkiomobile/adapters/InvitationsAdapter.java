/*
 * Fills the side-menu list with incoming chat invitations only, emptying it and reloading them
 * from the chat manager on each refresh.
 */
package io.talk.beta.talkiomobile.adapters;

import io.talk.beta.talkiomobile.activities.TalkIoActivity;
import io.talk.beta.talkiomobile.model.Chat;

public class InvitationsAdapter extends SideMenuAbstractAdapter {

    public InvitationsAdapter(TalkIoActivity activity) {
        super(activity, SideMenuAbstractAdapter.INVITATION_LIST_ADAPTER);
    }


    @Override
    public void refreshUsersList() {
        clear();
        addAllChatsByStatus(Chat.ChatStatus.CHAT_INVITATION_INCOMING);
    }

}
