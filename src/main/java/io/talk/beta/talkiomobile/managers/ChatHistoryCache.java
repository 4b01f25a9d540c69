/*
 * Keeps chat-history users grouped by the day of their entry, newest day first, and adds any user
 * not yet known to the shared users manager.
 */
package io.talk.beta.talkiomobile.managers;

import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;
import com.google.common.collect.TreeMultimap;
import com.google.inject.Singleton;

import io.talk.beta.talkiomobile.TalkIoApplication;
import io.talk.beta.talkiomobile.model.User;
import io.talk.beta.talkiomobile.model.api.UserOnGridGson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

@Singleton
public class ChatHistoryCache {
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Keys sort newest first and the users under one key sort by their natural order, so
     * UserOnGridGson must be comparable; a user equal to one already under that key is stored
     * once.
     */
    private Multimap<Long, UserOnGridGson> mChatHistoryUsers =
            TreeMultimap.create(Ordering.natural().reverse(), Ordering.natural());

    public int size() {
        return getChatHistoryUsers().size();
    }

    public boolean isEmpty() {
        return getChatHistoryUsers().isEmpty();
    }

    public void clear() {
        getChatHistoryUsers().clear();
    }

    public void addUsers(List<UserOnGridGson> users) throws ParseException {
        final UsersManager usersManager = TalkIoApplication.getInstance().getUsersManager();
        if (users != null) {
            // add the users to the users manager if they are absent
            for (UserOnGridGson userOnGridGson : users) {
                if (usersManager.getUser(userOnGridGson.userId) == null) {
                    final User user = new User(userOnGridGson);
                    usersManager.addUser(user);
                }
                // Only the date part is parsed, so all users from one day share that day's
                // midnight timestamp as their key; a ParseException stops the loop and leaves the
                // earlier users added.
                final long timestamp = dateFormat.parse(userOnGridGson.datetime).getTime();
                userOnGridGson.isOnline = true;
                mChatHistoryUsers.put(timestamp, userOnGridGson);
            }
        }
    }

    public Multimap<Long, UserOnGridGson> getChatHistoryUsers() {
        return mChatHistoryUsers;
    }
}
