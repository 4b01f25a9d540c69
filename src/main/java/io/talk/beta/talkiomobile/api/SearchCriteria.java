/*
 * Holds a set of user-search filters: an age range, gender and status flags, a distance and
 * per-language flags. buildCriteriaUrlEncoded turns the fields into a form-encoded parameter
 * string, and createFromUserFiltersGson builds an instance from a parsed Gson map of the same
 * parameter names. Distance can also be set or read as an index into three fixed thresholds.
 * equals compares every field, including the language map, while hashCode uses all fields except
 * the languages.
 */
package io.talk.beta.talkiomobile.api;

import java.util.HashMap;
import java.util.Map;

public class SearchCriteria {
    public static final String FILTER_LANGUAGES_PREFIX = "filter_languages_";
    public static final int MINIMAL_AGE = 13;
    public static final int MAXIMUM_AGE = 99;

    /**
     * Distances indexed by threshold id (0, 1, 2), shared by setDistanceThresholdId and
     * getDistanceThresholdId.
     */
    private static final int[] DISTANCE_THRESHOLD = new int[]{5, 40, 300};

    public int mAgeFrom = MINIMAL_AGE;
    public int mAgeTo = MAXIMUM_AGE;
    public boolean mGenderMan = true, mGenderWoman = true, mGenderNotSet = true;
    public boolean mIsAnonymous = false;
    public boolean mStatusEmpty = false;

    /**
     * Keys are language codes without FILTER_LANGUAGES_PREFIX, as stripped in
     * createFromUserFiltersGson and re-added when encoding.
     */
    public Map<String, Boolean> mLanguages = new HashMap<String, Boolean>();

    public int mDistance;

    private int booleanToInt(boolean value) {
        return value ? 1 : 0;
    }

    public String buildCriteriaUrlEncoded() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("filter_age_from=").append(mAgeFrom).append("&");
        stringBuilder.append("filter_age_to=").append(mAgeTo).append("&");
        // Sent as 1 only when the range is the full default, e.g. 13..99 gives 1 but 18..99 gives
        // 0.
        stringBuilder.append("filter_age_empty=").append(booleanToInt(mAgeFrom == MINIMAL_AGE && mAgeTo == MAXIMUM_AGE)).append("&");
        stringBuilder.append("filter_sex_male=").append(booleanToInt(mGenderMan)).append("&");
        stringBuilder.append("filter_sex_female=").append(booleanToInt(mGenderWoman)).append("&");
        stringBuilder.append("filter_sex_none=").append(booleanToInt(mGenderNotSet)).append("&");
        stringBuilder.append("filter_userswith_photo=").append(booleanToInt(mIsAnonymous)).append("&");
        stringBuilder.append("filter_userswith_status=").append(booleanToInt(mStatusEmpty)).append("&");
        stringBuilder.append("filter_distance=").append(mDistance).append("&");

        // Parameter order follows HashMap iteration order, and a null flag value throws
        // NullPointerException when unboxed.
        for (String lang : mLanguages.keySet()) {
            Boolean isSet = mLanguages.get(lang);
            stringBuilder.append(String.format("filter_languages_%s=%d&", lang, booleanToInt (isSet.booleanValue())));
        }

        // The result always ends with a trailing "&", even when there are no languages.
        return stringBuilder.toString();
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SearchCriteria that = (SearchCriteria) o;

        if (mAgeFrom != that.mAgeFrom) return false;
        if (mAgeTo != that.mAgeTo) return false;
        if (mDistance != that.mDistance) return false;
        if (mGenderMan != that.mGenderMan) return false;
        if (mGenderNotSet != that.mGenderNotSet) return false;
        if (mGenderWoman != that.mGenderWoman) return false;
        if (mIsAnonymous != that.mIsAnonymous) return false;
        if (mStatusEmpty != that.mStatusEmpty) return false;

        // Equal sizes plus every key of this map matching in that map means both maps hold the
        // same entries, since a key absent there yields null and fails the equals check.
        if (mLanguages.keySet().size() != that.mLanguages.keySet().size()) {
            return false;
        }

        for (String key : mLanguages.keySet()) {
            if (!(mLanguages.get(key)).equals(that.mLanguages.get(key))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Leaving mLanguages out still keeps the equals/hashCode contract, because every field
        // hashed here is also compared in equals.
        int result = mAgeFrom;
        result = 31 * result + mAgeTo;
        result = 31 * result + (mGenderMan ? 1 : 0);
        result = 31 * result + (mGenderWoman ? 1 : 0);
        result = 31 * result + (mGenderNotSet ? 1 : 0);
        result = 31 * result + (mIsAnonymous ? 1 : 0);
        result = 31 * result + (mStatusEmpty ? 1 : 0);
        result = 31 * result + mDistance;
        return result;
    }

    /**
     * Converts a Gson value: a Double is truncated toward zero (25.9 gives 25), "" gives 0, null
     * gives null, a non-numeric String throws NumberFormatException and any other type throws
     * IllegalArgumentException.
     */
    private static Integer getInteger(Object object) {
        final Integer integer;
        if (object instanceof Integer) {
            integer = (Integer) object;
        } else if (object instanceof  Double) {
            integer = ((Double) object).intValue();
        } else if (object instanceof String) {
            // Treat empty string as 0
            integer = ((String) object).equals("") ?  0 :Integer.parseInt((String) object);
        } else if (object == null) {
            integer = null;
        } else {
            throw new IllegalArgumentException("Only Integer and String accepted but was:" + object.getClass());
        }
        return integer;
    }

    public static SearchCriteria createFromUserFiltersGson(Map<String, Object> userFiltersGson) {
        SearchCriteria searchCriteria = new SearchCriteria();
        // Absent or null age and distance keys keep the field defaults, but absent flag keys below
        // become false, not the constructor's true, since getBooleanBasedOnInt(null) is false.
        if (userFiltersGson.get("filter_age_from") != null) {
            searchCriteria.mAgeFrom = getInteger(userFiltersGson.get("filter_age_from")).intValue();
        }
        if (userFiltersGson.get("filter_age_to") != null) {
            searchCriteria.mAgeTo = getInteger(userFiltersGson.get("filter_age_to")).intValue();
        }
        searchCriteria.mGenderMan = getBooleanBasedOnInt(getInteger(userFiltersGson.get("filter_sex_male")));
        searchCriteria.mGenderWoman = getBooleanBasedOnInt(getInteger(userFiltersGson.get("filter_sex_female")));
        searchCriteria.mGenderNotSet = getBooleanBasedOnInt(getInteger(userFiltersGson.get("filter_sex_none")));
        searchCriteria.mStatusEmpty = getBooleanBasedOnInt(getInteger(userFiltersGson.get("filter_userswith_status")));
        searchCriteria.mIsAnonymous = getBooleanBasedOnInt(getInteger(userFiltersGson.get("filter_userswith_photo")));
        if (userFiltersGson.get("filter_distance") != null) {
            searchCriteria.mDistance = getInteger(userFiltersGson.get("filter_distance")).intValue();
        }

        //languages
        for (String key : userFiltersGson.keySet()) {
            // E.g. key "filter_languages_en" stores its flag under "en".
            if (key.startsWith(FILTER_LANGUAGES_PREFIX)) {
                String lang = key.substring(FILTER_LANGUAGES_PREFIX.length());
                searchCriteria.mLanguages.put(lang, getBooleanBasedOnInt(getInteger(userFiltersGson.get(key))));
            }
        }
        return searchCriteria;
    }

    /**
     * Only positive values give true; zero, negatives and null give false.
     */
    private static boolean getBooleanBasedOnInt(Integer value) {
        boolean ret = false;
        if (value != null) {
            if (value.intValue()  > 0) {
                ret = true;
            } else {
                ret = false;
            }
        }
        return ret;
    }

    public void setDistanceThresholdId(int id) {
        // id must be 0 to 2, otherwise ArrayIndexOutOfBoundsException is thrown; e.g. id 1 sets
        // 40.
        mDistance = DISTANCE_THRESHOLD[id];
    }

    public int getDistanceThresholdId() {
        // Scans from the largest threshold to find the highest one not above mDistance, e.g. 100
        // gives 1 and 500 gives 2; a distance below 5 falls through to 0.
        for (int i = DISTANCE_THRESHOLD.length - 1; i >= 0; i -- ) {
            if (mDistance >= DISTANCE_THRESHOLD[i]) {
                return i;
            }
        }
        return 0;
    }
}
