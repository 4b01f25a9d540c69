/*
 * Holds one language's id, display name and short code, plus a checked flag for selection.
 */
package io.talk.beta.talkiomobile.model;

public class Language {

	private Integer mLanguageId;
	private String mLanguageName;
	private String mLanguageShort;
	private boolean checked;

	/**
	 * Leaves checked false and sets the short code through its setter.
	 */
	public Language(Integer languageId, String languageName, String languageShort) {
		super();
		mLanguageId = languageId;
		mLanguageName = languageName;
		setLanguageShort(languageShort);
	}
	
	/**
	 * Copies all four fields, including checked, so the copy can be toggled without touching the
	 * source.
	 */
	public Language(Language l) {
		mLanguageId = l.getLanguageId();
		mLanguageName = l.getLanguageName();
		mLanguageShort = l.getLanguageShort();
		this.checked = l.isChecked();
	}

	public Integer getLanguageId() {
		return mLanguageId;
	}

	public void setLanguageId(Integer languageId) {
		mLanguageId = languageId;
	}

	public String getLanguageName() {
		return mLanguageName;
	}

	public void setLanguageName(String languageName) {
		mLanguageName = languageName;
	}
	
	public String getLanguageShort() {
		return mLanguageShort;
	}

	public void setLanguageShort(String languageShort) {
		mLanguageShort = languageShort;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
	
	
	
}
