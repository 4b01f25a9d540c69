/*
 * Client-side model of a chat partner or grid user, filled from a ChatGson, UserDataGson or
 * UserOnGridGson. The constructors and update methods copy only some fields; group paging,
 * languages, location and the chatting flag keep their defaults here. Equality and hashing use the
 * numeric id alone.
 */
package io.talk.beta.talkiomobile.model;

import io.talk.beta.talkiomobile.model.api.ChatGson;
import io.talk.beta.talkiomobile.model.api.GroupGson;
import io.talk.beta.talkiomobile.model.api.UserDataGson;
import io.talk.beta.talkiomobile.model.api.UserOnGridGson;

import java.util.ArrayList;
import java.util.List;

public class User {
	public int id;
	public String nickname= null;
	public String nickuri = null;
	public Integer sex;
	public Integer age;
	public String avatarChat = null;
	public String statusText = null;
	public int statusEmoticon = -1;
	public String statusEmoticonSrc = null;
	public String profileLink = null;
	public boolean hasFacebook = false;
	public List<GroupGson> groups = new ArrayList<GroupGson>();
	public Integer groupPageToGetNext = 1;
	public int totalPagesOfGroupToGet = 1;
	public String isGroupsCommon = null;
	public ArrayList<String> languages = new ArrayList<String>();
	public String localization = null;
	public Integer latitude = null;
	public Integer longitude = null;
	public boolean mIsChattingNow = false;

	public User() {}
	
	public User(ChatGson chatGson) {
		id = chatGson.userId;
		nickname = chatGson.nickname;
		sex = chatGson.sex;
		statusText = chatGson.statusText;
		avatarChat = chatGson.avatarChat;
		
		// Age is only overwritten when the source has one, so a null age leaves the previous value
		// (null on a new User).
		if (chatGson.age != null) {
			age = chatGson.age;
		}
	}
	
	public User(UserDataGson userDataGson) {
		updateFromGSON(userDataGson);
	}
	
	public User(UserOnGridGson userOnGridGson) {
		updateFromGSON(userOnGridGson);
	}

	/**
	 * Equal to another User with the same id, or to a UserOnGridGson whose userId matches. Any
	 * other type falls back to Object identity.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		try {
			User u = (User) o;
			return this.id == u.id;
		}
		catch (ClassCastException ex) {
			try {
				UserOnGridGson u = (UserOnGridGson) o;
				return this.id == u.userId;
			}
			catch (ClassCastException ex2) {
				return super.equals(o);
			}
		}
	}

	@Override
	public int hashCode() {
		return id;
	}
	
	public void updateFromGSON(UserOnGridGson userOnGridGson) {
		id = userOnGridGson.userId;
		nickname = userOnGridGson.nickname;
		sex = userOnGridGson.sex;
		statusText = userOnGridGson.statusText;
		// Prefers the grid avatar and uses the chat avatar only when avatarGrid is null.
		avatarChat = userOnGridGson.avatarGrid == null ? userOnGridGson.avatarChat : userOnGridGson.avatarGrid;
		
		// Groups are appended, not replaced, so calling this twice on the same User adds the
		// entries again.
		if (userOnGridGson.groups != null) {
			for(GroupGson groupGson : userOnGridGson.groups) {
				groups.add(groupGson);
			}
		}
		
		if (userOnGridGson.age != null) {
			age = userOnGridGson.age;
		}
	}
	
	/**
	 * Unlike the grid update, this sets age even when it is null and leaves avatar, status and
	 * groups unchanged.
	 */
	public void updateFromGSON(UserDataGson userDataGson) {
		id = userDataGson.userId;
		nickname = userDataGson.userNick;
		sex = userDataGson.sex;
		age = userDataGson.age;
	}
	
	/**
	 * Returns the same flag as isChattingNow.
	 */
	public boolean isIsChattingNow() {
		return mIsChattingNow;
	}

	public void setIsChattingNow(boolean mIsChattingNow) {
		this.mIsChattingNow = mIsChattingNow;
	}

	public boolean isChattingNow() {
		return mIsChattingNow;
	}
}
