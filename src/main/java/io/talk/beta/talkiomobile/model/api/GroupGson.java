package io.talk.beta.talkiomobile.model.api;

import com.google.gson.annotations.SerializedName;

/**
 * JSON keys are snake_case. The SerializedName values must match the server, not the field names.
 */
public class GroupGson {
	/**
	 * The numerical ID of the group
	 */
	@SerializedName("group_id")
	public int groupId;
	
	/**
	 * Group URL
	 */
	@SerializedName("group_url")
	public String groupUrl;
	
	/**
	 * Group Name
	 */
	@SerializedName("group_name")
	public String groupName;
}
