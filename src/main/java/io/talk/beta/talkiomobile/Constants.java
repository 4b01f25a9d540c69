/*
 * Gathers app-wide constants in one place: keys for Bundle extras and SharedPreferences entries,
 * notification identifiers, date formatting, image limits, registration timing, and integer codes
 * for game types, game answers and chat statuses. Other classes read these values directly.
 * Changing a key string leaves values already stored under the old key unreachable, and changing
 * an integer code changes what any comparison against it matches.
 */
package io.talk.beta.talkiomobile;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class Constants {
	
	public static final String NOTIFICATION_CONTENT_TITLE = "TalkIo";

	public static final int TALK_IO_NOTIFICATION_ID = 12345;

	public static final String USER_ID_BUNDLE_KEY = "user_id";
	
	public static final String GAME_TYPE_BUNDLE_KEY = "gameType";

	public static final String LOCALE_RESPONSE_BUNDLE_KEY = "locale_response";

	public static final String PAGE_ID_BUNDLE_KEY = "page_id";
	
	public static final String CHAT_ID = "chat_id";

	public static final String LOADING_TEXT_BUNDLE_KEY = "loading_text";

	public static final String CONTINUED_BUNDLE_KEY = "continued";

	public static final String IMAGE_URL_BUNDLE_KEY = "image_url";
	
	public static final String USER_STATUS_TEXT = "user_status_text";
	
	public static final String USER_STATUS_EMOTICON_ID = "user_status_emoticon_id";

	public static final String USER_PASSWORD_BUNDLE_KEY = "user_password";

	public static final String ABUSE_ID_BUNDLE_KEY = "abuse_id";

	public static final String ABUSE_MESSAGE_BUNDLE_KEY = "abuse_message";

	public static final String USER_EMAIL_BUNDLE_KEY = "user_email";

	public static final String MESSAGE_HASH_BUNDLE_KEY = "message_hash";

	public static final String USER_PASS_REPEAT = "user_password_repeat";

	public static final String USER_SEX = "user_sex";

	public static final String USER_ALLOW_MARKETING_BUNDLE_KEY = "allow_marketing";

	/**
	 * Pattern for RFC 2822 style dates: abbreviated weekday, day, abbreviated month, four-digit
	 * year, 24-hour time and zone.
	 */
	public static final String RFC_2822_STRING = "EEE, dd MMM yyyy HH:mm:ss z";

	/**
	 * Built with Locale.US so weekday and month names stay English whatever the device language; a
	 * single instance serves every caller of this constant.
	 */
	public static final SimpleDateFormat RFC_2822_DATE_FORMAT = new SimpleDateFormat(
			RFC_2822_STRING, Locale.US);

	/**
	 * These four keys together store one cookie's path, value, name and domain in preferences.
	 */
	public static final String COOKIE_PATH_PREFS_KEY = "cookie_path";

	public static final String COOKIE_VALUE_PREFS_KEY = "cookie_value";

	public static final String COOKIE_NAME_PREFS_KEY = "cookie_name";

	public static final String COOKIE_DOMAIN_PREFS_KEY = "cookie_domain";

	/**
	 * Paired keys: a cached locale response and the URL kept alongside it.
	 */
	public static final String CACHED_LOCALE_RESPONSE_PREFS_KEY = "cached_locale_response";

	public static final String CACHED_LOCALE_URL_PREFS_KEY = "cached_locale_url";

	/**
	 * 5 * 1024 * 1024 = 5,242,880 bytes.
	 */
	public static final int MAX_IMAGE_SIZE = 1024 * 1024 * 5;

	public static final String TUTORIAL_SHOWN_PREFS_KEY = "tutorial_shown";

	public static final String PNG_EXTENSION = ".png";

	public static final String MIMETYPE_IMAGE_PNG = "image/png";

	public static final float EMOTICON_MDPI_RESOLUTION = 64;

	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	/**
	 * These three keys hold registration state: the app version, the registration id and an
	 * expiration time in milliseconds.
	 */
	public static final String PROPERTY_APP_VERSION = "appVersion";

	public static final String PROPERTY_REG_ID = "registration_id";

	public static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTimeMs";

	/**
	 * 1000 * 3600 * 24 * 7 = 604,800,000 ms, which is seven days; the product is computed in int
	 * arithmetic and still fits, but a larger factor would overflow before being widened to long.
	 */
	public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7;

	public static final String MIXPANEL_API_TOKEN = "YOUR_MIXPANEL_API_TOKEN";

	public static final String FACEBOOK_TOKEN_BUNDLE_KEY = "token";

	public static final String EDIT_PROFILE_ONLY_EMAIL_CHANGED = "only_email_change";

	public static final String EDIT_PROFILE_ONLY_PASS_CHANGED = "only_pass_change";

	/**
	 * Notification setting keys read and written by NotificationSettings, each defaulting to true
	 * there.
	 */
	public static final String SETTINGS_SHOW_INVITATIONS_PREFS_KEY = "settings_show_invitations";

	public static final String SETTINGS_SHOW_INCOMING_MESSAGES_PREFS_KEY = "settings_show_incoming_messages";

	public static final String SETTINGS_NOTIFICATION_SOUNDS_PREFS_KEY = "settings_notification_sounds";

	public static final int CHAT_GAME_TIMEOUTS_COUNT = 3;

	/**
	 * Returned by EditStatusEmoticonsSpinnerAdapter.getPositionByEmoticonId when no emoticon
	 * matches.
	 */
	public static final int POSITION_NOT_FOUND = -1;

	public static final float PROFILE_PHOTO_FACTOR = 0.6993007f;

	public static final String BUGSENSE_API_KEY = "YOUR_BUGSENSE_API_KEY";
	
	public static final String ID = "id";
	
	public static final String PROGRESS_DIALOG_ENABLED_BUNDLE_KEY = "progress_dialog_enabled";

	public static final Integer MALE_SEX = 1;

	public static final Integer FEMALE_SEX = 2;

	public static final int INVALID_USER_ID = -1;
	
	public static final int TYPE_WYR = 0;
	
	public static final int TYPE_WAI = 1;
	
	public static final int TYPE_IF = 2;
	
	public static final int TYPE_WAIT_FOR_APPROVAL = 3;
	
	/**
	 * YES_GAME_ANSWER and FIRST_GAME_ANSWER both equal 1, so an answer code alone does not tell
	 * which pair it belongs to.
	 */
	public static final int NO_GAME_ANSWER = 0;

	public static final int YES_GAME_ANSWER = 1;

	public static final int FIRST_GAME_ANSWER = 1;

	public static final int SECOND_GAME_ANSWER = 2;

	public static final int STATUS_INVITATION = 0;

	public static final int STATUS_INVITATION_REVOKED = 1;

	public static final int STATUS_IN_PROGRESS = 2;

	public static final int STATUS_FINISHED = 3;

	public static final int STATUS_CANCELED = 4;

	public static final int GAME_TIMEOUT_SEC = 30000;

	public static final String MESSAGE_MEDIA_ID = "message_media_id";

	public static final int AVATAR_WIDTH_FOR_UPLOAD = 400;

	
}
