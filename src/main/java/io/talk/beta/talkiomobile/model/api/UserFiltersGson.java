/*
 * Gson model of a user's search filters, each field mapped from a "filter_" JSON key by
 * @SerializedName. The class is package-private, so only code in this package reads it directly.
 */
package io.talk.beta.talkiomobile.model.api;

import com.google.gson.annotations.SerializedName;

/**
 * Every flag is a boxed Integer, so a filter missing from the JSON stays null and can be told
 * apart from 0.
 */
class UserFiltersGson {

	@SerializedName("filter_age_empty")
	public Integer ageEmpty;

	@SerializedName("filter_age_from")
	public Integer ageFrom;

	@SerializedName("filter_age_to")
	public Integer ageTo;

	@SerializedName("filter_distance")
	public Integer distance;

	/**
	 * The only text field; it gives the unit for distance.
	 */
	@SerializedName("filter_distance_unit")
	public String distanceUnit;

	@SerializedName("filter_is_anonymous")
	public Integer isAnonymous;

	@SerializedName("filter_sex_female")
	public Integer sexFemale;

	@SerializedName("filter_sex_male")
	public Integer sexMale;

	@SerializedName("filter_sex_none")
	public Integer sexNone;

	@SerializedName("filter_status_empty")
	public Integer statusEmpty;

	@SerializedName("filter_userswith_photo")
	public Integer userWithPhoto;

	@SerializedName("filter_userswith_status")
	public Integer userWithStatus;

	/**
	 * A no-arg constructor, which Gson can use to create instances.
	 */
	public UserFiltersGson() {}
}
