/*
 * Pairs each gender with a numeric id and a string resource for its display name.
 */
package io.talk.beta.talkiomobile.model;

import io.talk.beta.talkiomobile.R;

public enum Gender {
    NOT_SET(0, R.string.settings_gender_not_set),
    MAN(1, R.string.settings_gender_man),
    WOMAN(2, R.string.settings_gender_woman);

    private Integer mGenderId;
    private int mGenderNameResourceId;

    private Gender(Integer genderId, int genderNameResourceId) {
        mGenderId = genderId;
        mGenderNameResourceId = genderNameResourceId;
    }

    public Integer getGenderId() {
        return mGenderId;
    }

    public int getGenderNameResourceId() {
        return mGenderNameResourceId;
    }

    /**
     * Indexes values() by code, which works because ids 0, 1 and 2 match declaration order. Any
     * other code throws ArrayIndexOutOfBoundsException.
     */
    public static Gender fromCode(int code) {
        return Gender.values()[code];
    }
}
