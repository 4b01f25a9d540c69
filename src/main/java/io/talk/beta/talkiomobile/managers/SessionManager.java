/*
 * Holds the signed-in session's data in one place: session, user data, status emoticons, locale
 * JSON, the language list, settings, abuse data and URLs. Most members are plain getters and
 * setters that hand out the stored references. setLocaleJson stores the locale, rebuilds the
 * language list from it and marks the languages the current user speaks; clear resets only the
 * session, user data, locale and emoticon list.
 */
package io.talk.beta.talkiomobile.managers;

import com.google.inject.Singleton;

import io.talk.beta.talkiomobile.TalkIoApplication;
import io.talk.beta.talkiomobile.api.AbusesGson;
import io.talk.beta.talkiomobile.model.Language;
import io.talk.beta.talkiomobile.model.api.SessionGson;
import io.talk.beta.talkiomobile.model.api.SettingsGson;
import io.talk.beta.talkiomobile.model.api.StatusEmoticonGson;
import io.talk.beta.talkiomobile.model.api.UrlsGson;
import io.talk.beta.talkiomobile.model.api.UserDataGson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

@Singleton
public class SessionManager {
    private SessionGson mSession;
    private UserDataGson mUserData;
    private List<StatusEmoticonGson> mStatusEmoticons;
    private JSONObject mLocaleJson;
    private ArrayList<Language> mUserLanguages;
    private SettingsGson mSettings;
    private AbusesGson mAbuses;
    private UrlsGson mUrlsGson;
    private ArrayList<Language> mUserLanguagesTemp;

    public SessionManager() {
        mStatusEmoticons = new ArrayList<StatusEmoticonGson>();
        mUserLanguages = new ArrayList<Language>();
        mUserLanguagesTemp = new ArrayList<Language>();
    }


    public SessionGson getSession() {
        return mSession;
    }

    public void setSession(SessionGson session) {
        mSession = session;
    }

    public UserDataGson getUserData() {
        return mUserData;
    }
    public void setUserData(UserDataGson userData) {
        mUserData = userData;
    }

    /**
     * Returns the live list, so callers such as EmoticonsCache see later additions;
     * addStatusEmoticons appends without removing duplicates.
     */
    public List<StatusEmoticonGson> getStatusEmoticons() {
        return mStatusEmoticons;
    }

    public UrlsGson getUrlsGson()
    {
        return mUrlsGson;
    }

    public void setUrlsGson(UrlsGson urls)
    {
        mUrlsGson = urls;
    }

    public void addStatusEmoticons(List<StatusEmoticonGson> statusEmoticons) {
        mStatusEmoticons.addAll(statusEmoticons);
    }

    public JSONObject getLocaleJson() {
        return mLocaleJson;
    }

    /**
     * When the JSON has a userLanguages object, the list is rebuilt with ids 0, 1, 2 and so on in
     * key iteration order; otherwise the existing list is kept. For
     * {"userLanguages":{"en":"English","de":"German"}} this yields (0, English, en) and (1,
     * German, de).
     */
    public void setUserLanguages(JSONObject localeJson) {
        if(localeJson != null && localeJson.has("userLanguages")){
            mUserLanguages.clear();
            JSONObject userLang = localeJson.optJSONObject("userLanguages");
            Iterator<?> iteratorKeys = userLang.keys();
            int count = 0;
            while (iteratorKeys.hasNext()) {
                String languageShort = iteratorKeys.next().toString();
                String languageLong = userLang.optString(languageShort);
                if(languageLong != null){
                    mUserLanguages.add(new Language(count, languageLong, languageShort));
                    count++;
                }
            }
        }

        // The spoken languages come from the application-wide session manager's user data, which
        // must be set before this runs or the call throws a NullPointerException. A language is
        // checked when its short code equals any value in that map, so with userSpeak {1: "de"}
        // German is checked; flags are only set here, never cleared.
        HashMap<Integer,String> userLanguages = TalkIoApplication.getInstance().getSessionManager().getUserData().userSpeak;
        Collection<String> langShortList = userLanguages.values();
        for(String langShort : langShortList)
            for(Language language : mUserLanguages)
                if(language.getLanguageShort().equals(langShort))
                    language.setChecked(true);
    }

    /**
     * Copies into the existing list rather than replacing it, so a reference returned earlier by
     * getUserLanguages sees the new contents.
     */
    public void setUserLanguages(ArrayList<Language> userLanguages)
    {
        mUserLanguages.clear();
        mUserLanguages.addAll(userLanguages);

    }



    public ArrayList<Language> getUserLanguages(){
        return mUserLanguages;
    }

    public void setLocaleJson(JSONObject localeJson) {
        mLocaleJson = localeJson;
        setUserLanguages(localeJson);
    }

    public void clear() {
        mSession = null;
        mUserData = null;
        mLocaleJson = null;
        mStatusEmoticons.clear();
    }

    public void setSettings(SettingsGson settings) {
        this.mSettings = settings;
    }

    public SettingsGson getSettings() {
        return mSettings;
    }

    public void setAbuses(AbusesGson abuses) {
        this.mAbuses = abuses;
    }

    public AbusesGson getAbuses() {
        return mAbuses;
    }

    public ArrayList<Language> getUserLanguagesTemp() {
        return mUserLanguagesTemp;
    }

    /**
     * Replaces the reference outright, unlike setUserLanguages, so a list returned earlier by
     * getUserLanguagesTemp is no longer the stored one.
     */
    public void setUserLanguagesTemp(ArrayList<Language> userLanguagesTemp) {
        this.mUserLanguagesTemp = userLanguagesTemp;
    }
}
