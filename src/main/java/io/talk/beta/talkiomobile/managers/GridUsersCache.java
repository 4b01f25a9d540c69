/*
 * Keeps the users shown on a grid for one search, de-duplicated by user id, in an online list and
 * an offline list plus an id index. Callers address users by a single position that runs through
 * the online list first and then the offline one. Changing the search criteria to an unequal
 * value, or calling clearUsers or clear, drops all cached users; clear also resets the criteria to
 * a new default SearchCriteria.
 */
package io.talk.beta.talkiomobile.managers;

import android.util.SparseArray;

import com.google.inject.Singleton;

import io.talk.beta.talkiomobile.api.SearchCriteria;
import io.talk.beta.talkiomobile.model.api.UserOnGridGson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Singleton
public class GridUsersCache {
    private SparseArray<UserOnGridGson> mUsersById;
    private ArrayList<UserOnGridGson> mUsersOnline;
    private ArrayList<UserOnGridGson> mUsersOffline;
    private SearchCriteria mSearchCriteria;

    public GridUsersCache() {
        mUsersById = new SparseArray<UserOnGridGson>();
        mUsersOnline = new ArrayList<UserOnGridGson>();
        mUsersOffline = new ArrayList<UserOnGridGson>();
        mSearchCriteria = new SearchCriteria();
    }

    public SearchCriteria getSearchCriteria()
    {
        return mSearchCriteria;
    }


    /**
     * A user id already cached keeps its existing object and its place in whichever list it first
     * entered; only its isOnline flag is updated. A user first added offline and later passed with
     * isOnline true therefore stays in the offline list but reports online.
     */
    public void addUsers(List<UserOnGridGson> users, boolean isOnline) {
        for(UserOnGridGson user : users) {
            UserOnGridGson cachedUser = mUsersById.get(user.userId);
            if(cachedUser == null)
            {
                cachedUser = user;
                if (isOnline) {
                    mUsersOnline.add(cachedUser);
                } else {
                    mUsersOffline.add(cachedUser);
                }
                mUsersById.put(cachedUser.userId, cachedUser);
            }
            cachedUser.isOnline = isOnline;
        }
    }

    public int size() {
        return mUsersOnline.size() + mUsersOffline.size();
    }

    public ArrayList<UserOnGridGson> getUsersOnline() { return  mUsersOnline; };
    public ArrayList<UserOnGridGson> getUsersOffline() {             return  mUsersOffline;         }

    /**
     * With 3 online users, position 2 returns the last online user and position 4 returns offline
     * index 1; a position at or past size() throws from ArrayList.
     */
    public UserOnGridGson get(int position)
    {
        return position < mUsersOnline.size() ? mUsersOnline.get(position) : mUsersOffline.get(position - mUsersOnline.size());
    }

    public boolean isEmpty()
    {
        return mUsersOnline.isEmpty() && mUsersOffline.isEmpty();
    }


    /**
     * Ids come out in ascending key order of the SparseArray, not in grid order; add(i, ...)
     * appends because i always equals the list's current size.
     */
    public List<Integer> getUserIds() {
        ArrayList<Integer> userIds = new ArrayList<Integer>(mUsersById.size());
        for (int i = 0; i < mUsersById.size(); i++) {
            int key = mUsersById.keyAt(i);
            userIds.add(i, mUsersById.get(key).userId);
        }
        return userIds;
    }

    /**
     * Builds criteria from the filter map and applies the same compare-and-reset as the overload
     * below; true means the cache was emptied.
     */
    public boolean changeSearchCriteria(Map<String, Object> userFiltersGson)
    {
        SearchCriteria newSearchCriteria = SearchCriteria.createFromUserFiltersGson(userFiltersGson);
        boolean isCriteriaChanged = !mSearchCriteria.equals(newSearchCriteria);
        if(isCriteriaChanged) {
            mSearchCriteria = newSearchCriteria;
            mUsersById.clear();
            mUsersOffline.clear();
            mUsersOnline.clear();
        }
        return isCriteriaChanged;
    }
    public boolean changeSearchCriteria(SearchCriteria newSearchCriteria)
    {
        boolean isCriteriaChanged = !mSearchCriteria.equals(newSearchCriteria);
        if(isCriteriaChanged) {
            mSearchCriteria = newSearchCriteria;
            mUsersById.clear();
            mUsersOffline.clear();
            mUsersOnline.clear();
        }
        return isCriteriaChanged;
    }

    public void clearUsers() {
        mUsersById.clear();
        mUsersOnline.clear();
        mUsersOffline.clear();
    }

    public void clear() {
        mUsersById.clear();
        mUsersOnline.clear();
        mUsersOffline.clear();
        mSearchCriteria = new SearchCriteria();
    }

}
