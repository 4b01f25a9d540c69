/*
 * Represents a user shown on the grid. It is parsed by Gson from the text of the JSON object, and
 * then the "id" key is copied into userId. equals and hashCode both use datetime and userId, so
 * equal objects share a hash. compareTo orders by userId and then by chatId. isOnline is transient
 * and is not read from JSON.
 */
package io.talk.beta.talkiomobile.model.api;

import com.google.gson.Gson;

import org.json.JSONObject;

public class UserOnGridGson implements Comparable<UserOnGridGson> {

    public GroupGson[] groups;

    public String datetime, nickname, statusText, statusEmoticon, profileLink, statusEmoticonSrc, avatarChat;

    public String avatarGrid;

    public Integer age, sex;

    public Long chatId;

    public boolean canSubscribe, hasFacebook;

    public int userId;

    public transient boolean isOnline;

    public static UserOnGridGson fromJsonObject(JSONObject jObject) {
        Gson gson = new Gson();
        UserOnGridGson userOnGrid = gson.fromJson(jObject.toString(), UserOnGridGson.class);

        // This runs only when the key exists; otherwise userId keeps what Gson read from a
        // "userId" key, or 0. optInt falls back to -1 when the value cannot be read as an int.
        if (jObject.has("id")) {
            // "id" holds the user id when present
            userOnGrid.userId = jObject.optInt("id", -1);
        }
        return userOnGrid;
    }

    @Override
    public String toString() {
        return "UserOnGridGson [nickname=" + nickname + ", age=" + age + ", statusText=" + statusText + "]";
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((datetime == null) ? 0 : datetime.hashCode());
        result = prime * result + userId;
        return result;
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        UserOnGridGson other = (UserOnGridGson) obj;
        if (datetime == null) {
            if (other.datetime != null) {
                return false;
            }
        } else if (!datetime.equals(other.datetime)) {
            return false;
        }
        if (userId != other.userId) {
            return false;
        }
        return true;
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public int compareTo(UserOnGridGson another) {
        // A lower userId sorts first, so 5 comes before 7. On a tie, chatId decides only when both
        // values are non-null; otherwise the result is 0. Entries with the same userId and chatId
        // compare as 0 even when datetime differs, so a sorted set keeps only one of them.
        Integer compareValue = Integer.valueOf(this.userId).compareTo(Integer.valueOf(another.userId));
        if (compareValue == 0) {
            if (this.chatId != null && another.chatId != null) {
                compareValue = this.chatId.compareTo(another.chatId);
            }
        }
        return compareValue;

    }

}
