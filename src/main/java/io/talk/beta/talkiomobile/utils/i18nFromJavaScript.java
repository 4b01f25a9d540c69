/*
 * Translates UI strings at runtime from a JSON message catalog held by the session, in gettext
 * style. A msgid is looked up under the catalog's "messages" object, a plural form is picked by a
 * per-language rule on the count, and %1, %2… placeholders are filled by strargs. The catalog is
 * read lazily on the first lookup and kept until clear() drops it, so a catalog swapped in the
 * session is only seen after clear(). The language is chosen by comparing the device default
 * locale with the app's language-code resource, and that same choice drives the plural rule. On
 * top of this sit a relative-time formatter and builders for game notification texts chosen by
 * game id and gender.
 */
package io.talk.beta.talkiomobile.utils;

import android.content.Context;

import io.talk.beta.talkiomobile.R;
import io.talk.beta.talkiomobile.TalkIoApplication;
import io.talk.beta.talkiomobile.managers.SessionManager;
import io.talk.beta.talkiomobile.model.MessageData;

import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

public class i18nFromJavaScript {

	private static final String TAG = LogUtils.makeLogTag(MessageData.class);
	/**
	 * Cached "messages" object of the session's locale JSON. Null means it is not yet loaded or
	 * has been cleared, and lookups then try loading it again.
	 */
	private JSONObject mIniJsonObject = null;
	private SessionManager sessionManager;
	/**
	 * Language codes from the app_languages_codes array, filled and refilled by each
	 * getValidatedLocale call; null until the first call.
	 */
	public  static String[] supportedLocales;
	
	/*INIT TRANSLATION FUNCTIONS*/
	public i18nFromJavaScript(SessionManager sessManager){
		this.sessionManager = sessManager;
	}
	
	private void init(){
		// Loads only once: while the cache is set, later changes to the session's locale JSON are
		// ignored. Without a session locale JSON, or with one lacking "messages", the cache stays
		// null, the load is retried on every lookup, and lookups return msgid untranslated.
		if(this.mIniJsonObject==null && this.sessionManager.getLocaleJson()!=null)
			this.mIniJsonObject = this.sessionManager.getLocaleJson().optJSONObject("messages");
	}
	
	public void clear(){
		// Call this after the session's locale changes so the next lookup rereads the catalog.
		this.mIniJsonObject = null;
	}
	
	/**
	 * Picks the app language for the device locale. It tries an exact match against the supported
	 * codes first, then the first supported code sharing the language prefix, and otherwise the
	 * first supported code. For "de_AT" with no exact entry, lang is "de" and the first listed
	 * code starting with "de" is returned, so array order decides.
	 */
	public static String getValidatedLocale(Context c)
	{
        String codeLocale = Locale.getDefault().toString();
        supportedLocales = c.getResources().getStringArray(R.array.app_languages_codes);
        String validatedCode = supportedLocales[0];
        
        // if the locale is supported :
        for(String code : supportedLocales)
    	{
    		if(code.equals(codeLocale))
    		{
    			validatedCode = code;
    			return validatedCode;
    		}
    	}
        
        // after that if we have _ in the locale, we have to search the closest languages
        if(codeLocale.length()>3)
        {
        	// Only locales longer than three characters get the prefix search; a bare code such as
        	// "fr" that is not listed exactly falls through to supportedLocales[0].
        	String lang = codeLocale.substring(0, codeLocale.indexOf('_'));
        	for(String sl : supportedLocales){
        		if(sl.startsWith(lang)){
        			return sl;
        		}
        	}        	
		}
        return validatedCode;
	}
	

	/**
	 * Runs the same prefix search as getValidatedLocale, but over a caller-given set and with "en"
	 * as the fallback instead of the first entry. When several entries share the prefix, the set's
	 * iteration order decides which is returned. A locale of three characters or fewer skips the
	 * search and yields "en".
	 */
	public static String getValidatedLang(Set<String> languages)
	{
        String codeLocale = Locale.getDefault().toString();
        
        // after that if we have _ in the locale, we have to search the closest languages
        if(codeLocale.length()>3)
        {
        	String lang = codeLocale.substring(0, codeLocale.indexOf('_'));
        	for(String sl : languages){
        		if(sl.startsWith(lang)){
        			return sl;
        		}
        	}
		}
        return "en";
	}	

	
	/**
	 * Builds a translated relative age of datetime. Branches are checked in order, so the one-hour
	 * branch wins over the yesterday branch: a message 50 minutes old sent before midnight still
	 * reads "50 minutes ago". A future datetime gives a negative difference and lands in the first
	 * branch.
	 */
	public String countDate(Date datetime){
        Date current_date = new Date();
        // Midnight of today and of yesterday, built with the lenient deprecated Date constructor;
        // on the 1st of a month, day 0 rolls back to the last day of the previous month.
        Date today = new Date(current_date.getYear(),current_date.getMonth(),current_date.getDate());
        Date yesterday = new Date(current_date.getYear(),current_date.getMonth(),current_date.getDate()-1);
        
        // Whole seconds elapsed; dividing each timestamp before subtracting drops the
        // milliseconds.
        long time_diff = current_date.getTime()/1000 - datetime.getTime()/1000;
        
        if(time_diff < 60)
        	return this.gettext("less than one minute ago");
        else if(time_diff < 60*60){
        	// Integer division already floors, so 150 s gives 2 minutes and the rounding has
        	// nothing left to change.
        	int minutes = Math.round(time_diff/60);
        	return strargs(plural("%1 minute ago", "%1 minutes ago",minutes), new String[]{String.valueOf(minutes)});
        }
        else if(datetime.getTime() >= today.getTime()){
        	// Earlier today but more than an hour ago; hours are floored, so 2 h 59 min gives 2.
        	int hours = Math.round(time_diff/60/60);        	
			return strargs(plural("%1 hour ago", "%1 hours ago", hours), new String[]{String.valueOf(hours)});
        }else if(datetime.getTime() >= yesterday.getTime() && datetime.getTime() < today.getTime()){
        	// Hours are not padded but minutes are: 9 h 5 min becomes "9:05", and 14 h 30 min
        	// stays "14:30".
        	return strargs(this.gettext("yesterday, at %1"),new String[]{String.valueOf(datetime.getHours())+":"+(datetime.getMinutes() < 10 ? "0" : "")+String.valueOf(datetime.getMinutes())});
        }else if(time_diff < 31*24*60*60){
        	// Covers everything older than yesterday up to 31 days; 3 days 5 hours gives 3.
        	int days = Math.round(time_diff/60/60/24);
        	return strargs(plural("about %1 day ago", "about %1 days ago", days), new String[]{String.valueOf(days)});
        }else if(time_diff < 365*24*60*60){
        	// A month counts as 31 days here, so both 40 days and 60 days give 1.
        	int months = (int) Math.floor((double)time_diff/(31*24*60*60));
        	return strargs(plural("about %1 month ago", "about %1 months ago", months),  new String[]{String.valueOf(months)});
        }else{
        	// A year counts as 365 days: 400 days gives 1 and 800 days gives 2.
        	int years = (int) Math.floor((double)time_diff/(365*24*60*60));
        	return strargs(plural("about %1 year ago", "about %1 years ago", years), new String[]{String.valueOf(years)});
        }
	}
	
	
	/**
	 * Replaces %1..%N in format with in_arry[0..N-1]; a null array leaves format unchanged.
	 */
	public static String strargs(String format,String[] in_arry){
		if(in_arry != null){
			// Goes from the highest index down so that "%10" is replaced before "%1". Otherwise
			// "%1" would also match the start of "%10" and leave a stray "0".
			for(int i=in_arry.length-1;i>-1;i--){
				LogUtils.LOGD(TAG, "strargs procesing...");
				// quoteReplacement keeps any $ and \ in a value, such as a nickname, literal
				// instead of having them read as group references.
				format = format.replaceAll("%"+String.valueOf(i+1), Matcher.quoteReplacement(in_arry[i]));
			}
		}
		return format;
	}
	
    /**
     * Wraps the single plural text into the array form.
     */
    public String plural(String msgid, String msgid_plural, Integer n) {
    	return plural(msgid, new String [] {msgid_plural}, n);
    }	
	
    /**
     * Returns the translated form for n, or form 0 when n is null. Without a loaded catalog, msgid
     * itself comes back whatever n is, so the given plural texts are used only through the
     * fallback below, once a catalog exists.
     */
    public String plural(String msgid, String[] array, Integer n) {
    	init();
    	if (mIniJsonObject != null) {
        	// A catalog entry is either an array of forms or a single string; optString yields ""
        	// for a missing key, which the next check treats as untranslated.
        	JSONArray arr = this.mIniJsonObject.optJSONArray(msgid);
        	if(arr==null){
        		arr  = new JSONArray();
        		arr.put(this.mIniJsonObject.optString(msgid));
        	}
        	// no translation available: fall back to the given texts
			if(arr.length()==0 || arr.optString(0).length()==0){
				arr  = new JSONArray();
				// Fallback forms are msgid followed by the given plurals, so under English rules
				// n=5 picks index 1, which is array[0].
				if(msgid!=null) arr.put(msgid);
				if(array!=null){
					for (int i=0;i<array.length;i++){
						arr.put(array[i]);
					}
				}
			}
	    	
        	String str = arr.optString(0);
        	if (n!=null) {
        		LogUtils.LOGD(TAG, "plural procesing...");
        		// An index past the last form, for example 3 from a four-form rule on a two-form
        		// entry, keeps form 0.
        		int found = this._getPlural(n);
        		if (arr.length()>found) 
        			str = arr.optString(found);
        	}
        	return str;
    	}else{
    		return msgid;
    	}
    }
    
    /**
     * translate and __ are plain aliases of gettext.
     */
    public String translate(String msgid){
    	return this.gettext(msgid);
    }
    
    public String __(String msgid){
    	return this.gettext(msgid);
    }

    public String gettext(String msgid) {
    	// Without n no plural rule applies, so form 0 is taken: the translation, or msgid when no
    	// translation exists.
    	return this.plural(msgid, "", null);
    }
   
    /**
     * n is boxed and never null here, so a plural rule is always applied, unlike in gettext.
     */
    public String ngettext(String msgid, String msgid_plural, int n) {
    	return this.plural(msgid, msgid_plural, n);
    }
    
    /**
     * Maps n to the index of the plural form for the current app language; unlisted languages and
     * the single-form group return 0.
     */
    public int _getPlural(int n){
		int found = 0;
		// This call also refreshes the static supportedLocales as a side effect.
		String locale = getValidatedLocale(TalkIoApplication.getInstance());
		// Brazilian Portuguese is renamed to xbr so it joins the group where 0 and 1 take the
		// singular, while other pt locales are cut to "pt" and use the n != 1 rule.
		if("pt_BR".equals(locale))	locale = "xbr";
		// Reduces a region locale to its language code, for example "ru_RU" to "ru"; "xbr" has
		// three characters and is kept whole.
		if(locale.length()>3) locale = locale.substring(0, locale.indexOf('_'));
		
		if(locale.matches("^(bo|dz|id|ja|jv|ka|km|kn|ko|ms|th|tr|vi|zh)$")){
			// Single form has been found
			return found;
		}else if(locale.matches("^(af|az|bn|bg|ca|da|de|el|en|eo|es|et|eu|fa|fi|fo|fur|fy|gl|gu|ha|he|hu|is|it|ku|lb|ml|mn|mr|nah|nb|ne|nl|nn|no|om|or|pa|pap|ps|pt|so|sq|sv|sw|ta|te|tk|ur|zu)$")){
			if(n!=1){
				found = 1;
			}else{
				found = 0;
			}
		}else if(locale.matches("^(am|bh|fil|fr|gun|hi|ln|mg|nso|xbr|ti|wa)$")){
			if(n == 0 || n == 1){
				found = 0;
			}else{
				found = 1;
			}
		}else if(locale.matches("^(be|bs|hr|ru|sr|uk)$")){
			// Three forms chosen by the last digits: 21 gives 0 and 22 gives 1, while 11, 12 and
			// 25 give 2.
			if (n % 10 == 1 && n % 100 != 11) {
                found = 0;
            } else if (n % 10 >= 2 && n % 10 <= 4 && (n % 100 < 10 || n % 100 >= 20)){
            	found = 1;
            } else {
            	found = 2;
            }
		} else if ("cs".compareTo(locale) == 0 || "sk".compareTo(locale) == 0) {
			if (n == 1){
            	found = 0;
            } else if (n >= 2 && n <= 4){
            	found = 1;
            } else {
            	found = 2;
            }
		} else if ("ga".compareTo(locale) == 0) {
			if (n == 1){
            	found = 0;
            } else if (n == 2){
            	found = 1;
            } else {
            	found = 2;
            }
		} else if ("lt".compareTo(locale) == 0) {
			if (n % 10 == 1 && n % 100 != 11){
            	found = 0;
            } else if (n % 10 >= 2 && (n % 100 < 10 || n % 100 >= 20)){
            	found = 1;
            } else {
            	found = 2;
            }
		} else if ("sl".compareTo(locale) == 0) {
			// Works on the last two digits: 101 gives 0, 102 gives 1, 104 gives 2 and 5 gives 3.
			if (n % 100 == 1){
            	found = 0;
            } else if (n % 100 == 2){
            	found = 1;
            } else if (n % 100 == 3 || n % 100 == 4){
            	found = 2;
            } else {
            	found = 3;
            }
		} else if ("mk".compareTo(locale) == 0) {
			if (n % 10 == 1){
            	found = 0;
            } else {
            	found = 1;
            }
		} else if ("mt".compareTo(locale) == 0) {
			if (n == 1) {
                found = 0;
            } else if (n == 0 || n % 100 > 1 && n % 100 < 11) {
            	found = 1;
            } else if (n % 100 > 10 && n % 100 < 20) {
            	found = 2;
            } else {
            	found = 3;
            }
		} else if ("lv".compareTo(locale) == 0) {
			// Zero has its own form here; 21 gives 1, while 11 and 5 give 2.
			if (n == 0){
            	found = 0;
            } else if (n % 10 == 1  && n % 100 != 11){
            	found = 1;
            } else {
            	found = 2;
            }
		} else if ("pl".compareTo(locale) == 0) {
			if (n == 1){
            	found = 0;
            } else if (n % 10 >= 2 && n % 10 <= 4 && (n % 100 < 12 || n % 100 > 14)){
            	found = 1;
            } else {
            	found = 2;
            }
		} else if ("cy".compareTo(locale) == 0) {
			if (n == 1){
            	found = 0;
            } else if (n == 2){
            	found = 1;
            } else if (n == 8 || n == 11){
            	found = 2;
            } else {
            	found = 3;
            }
		} else if ("ro".compareTo(locale) == 0) {
			if (n == 1){
            	found = 0;
            } else if (n == 0 || (n % 100 > 0 && n % 100 < 20)){
            	found = 1;
            } else {
            	found = 2;
            }
		} else if ("ar".compareTo(locale) == 0) {
			// Six forms; anything from 100 up, such as 103, gives 5.
			if (n == 0){
            	found = 0;
            } else if (n == 1){
            	found = 1;
            } else if (n == 2){
            	found = 2;
            } else if (n >= 3 && n <= 10){
            	found = 3;
            } else if (n >= 11 && n <= 99){
            	found = 4;
            } else {
            	found = 5;
            }
		}
		return found;
    }

    // game_id: 0 = Would you rather, 1 = Who am I, 2 = Crazy Quiz; gender: 0 = unknown, 1 = man, 2 = woman
    public String getGameWaitingTxt(int gender, int game_id, String nick){
    	// Each game and gender pair has its own msgid, and the bracket tag tells gender variants
    	// apart so the catalog can translate each one separately. The nickname fills %1 after
    	// translation. Without a translation the tag stays in the returned text.
    	if(game_id == 0){
    		if(gender == 0){
    			return strargs(this.gettext("You answered to all questions. Waiting for <b>%1</b> answers in <b>Would you rather...</b>. [UNKNOWN]"), new String[]{nick});    		
    		}else if(gender == 1){
    			return strargs(this.gettext("You answered to all questions. Waiting for <b>%1</b> answers in <b>Would you rather...</b>. [MAN]"), new String[]{nick});    	
    		}else if(gender == 2){
    			return strargs(this.gettext("You answered to all questions. Waiting for <b>%1</b> answers in <b>Would you rather...</b>. [WOMAN]"), new String[]{nick});    	
    		}
    	}else if(game_id == 1){
    		if(gender == 0){
    			return strargs(this.gettext("You answered to all questions. Waiting for <b>%1</b> answers in <b>Who am I?</b>. [UNKNOWN]"), new String[]{nick});    		
    		}else if(gender == 1){
    			return strargs(this.gettext("You answered to all questions. Waiting for <b>%1</b> answers in <b>Who am I?</b>. [MAN]"), new String[]{nick});    	
    		}else if(gender == 2){
    			return strargs(this.gettext("You answered to all questions. Waiting for <b>%1</b> answers in <b>Who am I?</b>. [WOMAN]"), new String[]{nick});    	
    		}    		
    	}else if(game_id == 2){
    		if(gender == 0){
    			return strargs(this.gettext("You answered to all questions. Waiting for <b>%1</b> answers in <b>Crazy Quiz</b>. [UNKNOWN]"), new String[]{nick});    		
    		}else if(gender == 1){
    			return strargs(this.gettext("You answered to all questions. Waiting for <b>%1</b> answers in <b>Crazy Quiz</b>. [MAN]"), new String[]{nick});    	
    		}else if(gender == 2){
    			return strargs(this.gettext("You answered to all questions. Waiting for <b>%1</b> answers in <b>Crazy Quiz</b>. [WOMAN]"), new String[]{nick});    	
    		}    		    		
    	}
    	// Reached when game_id or gender is outside 0..2.
    	return "";  
    }
    
    public String getInvitationRefusedTxt(int gender, int game_id, String nick){
    	// Uses the same selection scheme as getGameWaitingTxt, for a refused invitation; unknown
    	// ids give "".
    	if(game_id == 0){
    		if(gender == 0){
    			return strargs(this.gettext("<b>%1</b> refused your invitation to game <b>Would you rather...</b>. [UNKNOWN]"), new String[]{nick});    		
    		}else if(gender == 1){
    			return strargs(this.gettext("<b>%1</b> refused your invitation to game <b>Would you rather...</b>. [MAN]"), new String[]{nick});    	
    		}else if(gender == 2){
    			return strargs(this.gettext("<b>%1</b> refused your invitation to game <b>Would you rather...</b>. [WOMAN]"), new String[]{nick});    	
    		}
    	}else if(game_id == 1){
    		if(gender == 0){
    			return strargs(this.gettext("<b>%1</b> refused your invitation to game <b>Who am I?</b>. [UNKNOWN]"), new String[]{nick});    		
    		}else if(gender == 1){
    			return strargs(this.gettext("<b>%1</b> refused your invitation to game <b>Who am I?</b>. [MAN]"), new String[]{nick});    	
    		}else if(gender == 2){
    			return strargs(this.gettext("<b>%1</b> refused your invitation to game <b>Who am I?</b>. [WOMAN]"), new String[]{nick});    	
    		}    		
    	}else if(game_id == 2){
    		if(gender == 0){
    			return strargs(this.gettext("<b>%1</b> refused your invitation to game <b>Crazy Quiz</b>. [UNKNOWN]"), new String[]{nick});    		
    		}else if(gender == 1){
    			return strargs(this.gettext("<b>%1</b> refused your invitation to game <b>Crazy Quiz</b>. [MAN]"), new String[]{nick});    	
    		}else if(gender == 2){
    			return strargs(this.gettext("<b>%1</b> refused your invitation to game <b>Crazy Quiz</b>. [WOMAN]"), new String[]{nick});    	
    		}    		    		
    	}
    	return "";
    }
    
    public String getInvitationW8Txt(int gender,int game_id,String nick){
    	// Uses the same selection scheme, for an invitation that was sent and awaits a reply;
    	// unknown ids give "".
    	if(game_id == 0){
    		if(gender == 0){
    			return strargs(this.gettext("Invitation to <b>Would you rather...</b> sent and now is waiting for <b>%1</b>. [UNKNOWN]"), new String[]{nick});    		
    		}else if(gender == 1){
    			return strargs(this.gettext("Invitation to <b>Would you rather...</b> sent and now is waiting for <b>%1</b>. [MAN]"), new String[]{nick});    	
    		}else if(gender == 2){
    			return strargs(this.gettext("Invitation to <b>Would you rather...</b> sent and now is waiting for <b>%1</b>. [WOMAN]"), new String[]{nick});    	
    		}
    	}else if(game_id == 1){
    		if(gender == 0){
    			return strargs(this.gettext("Invitation to <b>Who am I?</b> sent and now is waiting for <b>%1</b>. [UNKNOWN]"), new String[]{nick});    		
    		}else if(gender == 1){
    			return strargs(this.gettext("Invitation to <b>Who am I?</b> sent and now is waiting for <b>%1</b>. [MAN]"), new String[]{nick});    	
    		}else if(gender == 2){
    			return strargs(this.gettext("Invitation to <b>Who am I?</b> sent and now is waiting for <b>%1</b>. [WOMAN]"), new String[]{nick});    	
    		}    		
    	}else if(game_id == 2){
    		if(gender == 0){
    			return strargs(this.gettext("Invitation to <b>Crazy Quiz</b> sent and now is waiting for <b>%1</b>. [UNKNOWN]"), new String[]{nick});    		
    		}else if(gender == 1){
    			return strargs(this.gettext("Invitation to <b>Crazy Quiz</b> sent and now is waiting for <b>%1</b>. [MAN]"), new String[]{nick});    	
    		}else if(gender == 2){
    			return strargs(this.gettext("Invitation to <b>Crazy Quiz</b> sent and now is waiting for <b>%1</b>. [WOMAN]"), new String[]{nick});    	
    		}    		    		
    	}
    	return "";
    }
    
    public String getInvitationTxt(int gender,int game_id,String nick){
    	// Here the gender variant lies in the English wording (him/her, him, her) rather than in a
    	// bracket tag, so untranslated text still reads naturally.
    	if(game_id == 0){
    		if(gender == 0){
    			return strargs(this.gettext("<b>%1</b> is inviting you to play <b>Would you rather...</b> with him/her."), new String[]{nick});    		
    		}else if(gender == 1){
    			return strargs(this.gettext("<b>%1</b> is inviting you to play <b>Would you rather...</b> with him."), new String[]{nick});    	
    		}else if(gender == 2){
    			return strargs(this.gettext("<b>%1</b> is inviting you to play <b>Would you rather...</b> with her."), new String[]{nick});    	
    		}
    	}else if(game_id == 1){
    		if(gender == 0){
    			return strargs(this.gettext("<b>%1</b> is inviting you to play <b>Who am I?</b> with him/her."), new String[]{nick});    		
    		}else if(gender == 1){
    			return strargs(this.gettext("<b>%1</b> is inviting you to play <b>Who am I?</b> with him."), new String[]{nick});    	
    		}else if(gender == 2){
    			return strargs(this.gettext("<b>%1</b> is inviting you to play <b>Who am I?</b> with her."), new String[]{nick});    	
    		}    		
    	}else if(game_id == 2){
    		if(gender == 0){
    			return strargs(this.gettext("<b>%1</b> is inviting you to play <b>Crazy Quiz</b> with him/her."), new String[]{nick});    		
    		}else if(gender == 1){
    			return strargs(this.gettext("<b>%1</b> is inviting you to play <b>Crazy Quiz</b> with him."), new String[]{nick});    	
    		}else if(gender == 2){
    			return strargs(this.gettext("<b>%1</b> is inviting you to play <b>Crazy Quiz</b> with her."), new String[]{nick});    	
    		}    		    		
    	}    	
    	return "";
    }
    
    public String getGameCanceledTxt(int gender,int game_id,String nick){
    	// Uses the same selection scheme, for a game the other player canceled; unknown ids give
    	// "".
    	if(game_id == 0){
    		if(gender == 0){
    			return strargs(this.gettext("<b>%1</b> has canceled a game <b>Would you rather...</b>. [UNKNOWN]"), new String[]{nick});    		
    		}else if(gender == 1){
    			return strargs(this.gettext("<b>%1</b> has canceled a game <b>Would you rather...</b>. [MAN]"), new String[]{nick});    	
    		}else if(gender == 2){
    			return strargs(this.gettext("<b>%1</b> has canceled a game <b>Would you rather...</b>. [WOMAN]"), new String[]{nick});    	
    		}
    	}else if(game_id == 1){
    		if(gender == 0){
    			return strargs(this.gettext("<b>%1</b> has canceled a game <b>Who am I?</b>. [UNKNOWN]"), new String[]{nick});    		
    		}else if(gender == 1){
    			return strargs(this.gettext("<b>%1</b> has canceled a game <b>Who am I?</b>. [MAN]"), new String[]{nick});    	
    		}else if(gender == 2){
    			return strargs(this.gettext("<b>%1</b> has canceled a game <b>Who am I?</b>. [WOMAN]"), new String[]{nick});    	
    		}    		
    	}else if(game_id == 2){
    		if(gender == 0){
    			return strargs(this.gettext("<b>%1</b> has canceled a game <b>Crazy Quiz</b>. [UNKNOWN]"), new String[]{nick});    		
    		}else if(gender == 1){
    			return strargs(this.gettext("<b>%1</b> has canceled a game <b>Crazy Quiz</b>. [MAN]"), new String[]{nick});    	
    		}else if(gender == 2){
    			return strargs(this.gettext("<b>%1</b> has canceled a game <b>Crazy Quiz</b>. [WOMAN]"), new String[]{nick});    	
    		}    		    		
    	}    	
    	return "";    	
    }   
    /*END TRANSLATION FUNCTIONS*/
}
