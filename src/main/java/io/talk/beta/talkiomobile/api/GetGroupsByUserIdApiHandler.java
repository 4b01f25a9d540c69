/*
 * Adds one page of a user's groups to the cached User. The response is parsed into
 * GroupsByUserIdResponseGson, and the user is found through the bundle's user_id in the users
 * manager. Its group list and paging fields are then updated. Failures come back as ApiResult
 * statuses rather than exceptions.
 */
package io.talk.beta.talkiomobile.api;

import android.os.Bundle;

import io.talk.beta.talkiomobile.R;
import io.talk.beta.talkiomobile.TalkIoApplication;
import io.talk.beta.talkiomobile.model.User;
import io.talk.beta.talkiomobile.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetGroupsByUserIdApiHandler extends AbstractApiHandler {

    private static final String TAG = LogUtils.makeLogTag(GetGroupsByUserIdApiHandler.class);

    @Override
    protected ApiResult handleValidResponse(JSONObject responseJson, JSONArray jsonArray, Bundle dataBundle) throws JSONException {
        ApiResult apiResult;

        // Any non-null array, not only an empty one, is treated as the end of paging and reported
        // as a no-more-results message.
        if (jsonArray != null) {
            // it is empty array, no more results
            apiResult = new ApiResult(ApiResult.ApiStatus.ERROR_WITH_MESSAGE, TalkIoApplication.getInstance().getResources().getString(R.string.no_more_results));
        } else {
            GroupsByUserIdResponseGson groupsByUserIdResponse = GroupsByUserIdResponseGson.fromJsonObject(responseJson);

            if (groupsByUserIdResponse == null || groupsByUserIdResponse.data == null) {
                apiResult = new ApiResult(ApiResult.ApiStatus.JSON_ERROR);
            } else {
                // -1 is the fallback for a missing user_id; both it and an unknown user give
                // WRONG_DATA.
                int userId = dataBundle.getInt("user_id", -1);
                if (userId == -1) {
                    LogUtils.LOGE(TAG, "Wrong userId:" + userId);
                    apiResult = new ApiResult(ApiResult.ApiStatus.WRONG_DATA);
                } else {
                    User user = TalkIoApplication.getInstance().getUsersManager().getUser(userId);
                    if (user == null) {
                        LogUtils.LOGE(TAG, "Missing user for:" + userId);
                        apiResult = new ApiResult(ApiResult.ApiStatus.WRONG_DATA);
                    } else {
                        // Groups are appended, so successive pages accumulate on the same user,
                        // and the paging next and pageCount replace the user's stored values.
                        user.groups.addAll(groupsByUserIdResponse.data);
                        user.groupPageToGetNext = groupsByUserIdResponse.paging.next;
                        user.totalPagesOfGroupToGet = groupsByUserIdResponse.paging.pageCount;
                        apiResult = new ApiResult(ApiResult.ApiStatus.SUCCESS);
                    }
                }
            }
        }

        return apiResult;
    }
}
