/*
 * Stores a grid reply: online and offline users go into the grid cache with their online flag and
 * are also registered with the users manager as User objects. A sticky refresh event then tells
 * the grid UI whether to start over.
 */
package io.talk.beta.talkiomobile.api;

import android.os.Bundle;

import de.greenrobot.event.EventBus;

import io.talk.beta.talkiomobile.TalkIoApplication;
import io.talk.beta.talkiomobile.api.ApiResult.ApiStatus;
import io.talk.beta.talkiomobile.events.Events;
import io.talk.beta.talkiomobile.model.User;
import io.talk.beta.talkiomobile.model.api.GetGridResponseGson;
import io.talk.beta.talkiomobile.model.api.UserOnGridGson;

import org.json.JSONArray;
import org.json.JSONObject;

public class PostGridApiHandler extends AbstractApiHandler {

    @Override
    protected ApiResult handleValidResponse(JSONObject jsonObject, JSONArray jsonArray, Bundle dataBundle) {
        GetGridResponseGson getGridResponse = GetGridResponseGson.fromJsonObject(jsonObject);
        TalkIoApplication application = TalkIoApplication.getInstance();
        application.getGridUsersCache().addUsers(getGridResponse.usersOnline, true);
        application.getGridUsersCache().addUsers(getGridResponse.usersOffline, false);
        for (UserOnGridGson gsonUser : getGridResponse.usersOnline) {
            User user = new User(gsonUser);
            application.getUsersManager().addUser(user);
        }
        for (UserOnGridGson gsonUser : getGridResponse.usersOffline) {
            User user = new User(gsonUser);
            application.getUsersManager().addUser(user);
        }

        // A continued request adds to an existing grid, so the refresh event gets false, while a
        // first request gets true. Sticky posting lets a subscriber that registers later still
        // receive it.
        boolean continued = dataBundle.getBoolean("continued", false);

        EventBus.getDefault().postSticky(new Events.RefreshGridStickyUiEvent(!continued));

        return new ApiResult(ApiStatus.SUCCESS);
    }
}
