/*
 * Maps user ids to User objects for lookup; addUser replaces any user already stored under the
 * same id, and getUser returns null for an unknown id.
 */
package io.talk.beta.talkiomobile.managers;

import android.util.SparseArray;

import com.google.inject.Singleton;

import io.talk.beta.talkiomobile.model.User;

@Singleton
public class UsersManager {
    private SparseArray<User> mUsersMap;

    public UsersManager() {
        mUsersMap = new SparseArray<User>();
    }

    public void addUser(User user)
    {
        mUsersMap.put(user.id, user);
    }

    public User getUser(int usersId) {
        return mUsersMap.get(usersId);
    }

    public int size() {
        return mUsersMap.size();
    }

    public void clear() {
        mUsersMap.clear();
    }
}
