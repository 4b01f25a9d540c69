/*
 * Holds three notification switches in memory and copies them to and from the default
 * SharedPreferences under the Constants settings keys. Setters change only the in-memory values,
 * and nothing persists until saveSettingsToPreferences runs. loadSettingsFromPreferences
 * overwrites all three fields.
 */
package io.talk.beta.talkiomobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class NotificationSettings {

	/**
	 * Each flag starts true, matching the default used when a key is missing on load, so a
	 * never-saved setting reads as enabled either way.
	 */
	private boolean mShowInvitationsToChat = true;

	private boolean mShowIncomingMessages = true;

	private boolean mNotificationsSounds = true;

	/**
	 * Context used only to reach the default preferences.
	 */
	private Context mContext;
	
	public NotificationSettings(Context context) {
		this.mContext = context;
	}

	public boolean isShowInvitationsToChat() {
		return mShowInvitationsToChat;
	}

	public void setShowInvitationsToChat(boolean showInvitationsToChat) {
		this.mShowInvitationsToChat = showInvitationsToChat;
	}
	
	public boolean isShowIncomingMessages() {
		return mShowIncomingMessages;
	}

	public void setShowIncomingMessages(boolean showIncomingMessages) {
		this.mShowIncomingMessages = showIncomingMessages;
	}

	public boolean isNotificationsSounds() {
		return mNotificationsSounds;
	}

	public void setNotificationsSounds(boolean notificationsSounds) {
		this.mNotificationsSounds = notificationsSounds;
	}
	
	public void loadSettingsFromPreferences(){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		mShowInvitationsToChat = preferences.getBoolean(Constants.SETTINGS_SHOW_INVITATIONS_PREFS_KEY, true);
		mShowIncomingMessages = preferences.getBoolean(Constants.SETTINGS_SHOW_INCOMING_MESSAGES_PREFS_KEY, true);
		mNotificationsSounds = preferences.getBoolean(Constants.SETTINGS_NOTIFICATION_SOUNDS_PREFS_KEY, true);
	}
	
	public void saveSettingsToPreferences(){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean(Constants.SETTINGS_SHOW_INVITATIONS_PREFS_KEY, mShowInvitationsToChat);
		edit.putBoolean(Constants.SETTINGS_SHOW_INCOMING_MESSAGES_PREFS_KEY, mShowIncomingMessages);
		edit.putBoolean(Constants.SETTINGS_NOTIFICATION_SOUNDS_PREFS_KEY, mNotificationsSounds);
		// commit writes synchronously and returns whether it succeeded; that result is ignored
		// here.
		edit.commit();
	}

}
