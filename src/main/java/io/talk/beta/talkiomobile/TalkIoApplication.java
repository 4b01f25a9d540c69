/*
 * Application singleton that sets up shared state and connects UI events to network calls.
 * onCreate publishes the instance, tunes AQuery's network and image limits, injects the managers
 * and caches, registers a connectivity receiver and the EventBus, then registers for GCM in the
 * background. Each start method packs its arguments into a Bundle and runs an ApiAsyncTask through
 * ApiExecutor; results come back as AfterTaskStickyEvent, which drives toasts, ban state and
 * per-task UI refresh events. Chat-list refreshes feed counts into UpdateNotificationEvent, which
 * this class also handles to rebuild its single status-bar notification.
 */
package io.talk.beta.talkiomobile;

import static io.talk.beta.talkiomobile.utils.LogUtils.LOGD;
import static io.talk.beta.talkiomobile.utils.LogUtils.LOGE;
import static io.talk.beta.talkiomobile.utils.LogUtils.makeLogTag;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.BitmapAjaxCallback;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;

import de.greenrobot.event.EventBus;

import io.talk.beta.talkiomobile.activities.TalkIoActivity;
import io.talk.beta.talkiomobile.api.ApiAsyncTask;
import io.talk.beta.talkiomobile.api.ApiExecutor;
import io.talk.beta.talkiomobile.api.ApiResult;
import io.talk.beta.talkiomobile.api.GetChatArchiveApiHandler;
import io.talk.beta.talkiomobile.api.GetChatArchiveAsyncTask;
import io.talk.beta.talkiomobile.api.GetChatInvitationApiHandler;
import io.talk.beta.talkiomobile.api.GetChatsListAsyncTask;
import io.talk.beta.talkiomobile.api.GetCheckMismatchApiHandler;
import io.talk.beta.talkiomobile.api.GetGameInvitationApiHandler;
import io.talk.beta.talkiomobile.api.GetGameInvitationAsyncTask;
import io.talk.beta.talkiomobile.api.GetGroupsByUserIdApiHandler;
import io.talk.beta.talkiomobile.api.GetGroupsByUserIdAsyncTask;
import io.talk.beta.talkiomobile.api.GetLocalesApiHandler;
import io.talk.beta.talkiomobile.api.GetLocalesAsyncTask;
import io.talk.beta.talkiomobile.api.GetTokenApiHandler;
import io.talk.beta.talkiomobile.api.PostAbuseApiHandler;
import io.talk.beta.talkiomobile.api.PostChatHistoryApiHandler;
import io.talk.beta.talkiomobile.api.PostChatHistoryAsyncTask;
import io.talk.beta.talkiomobile.api.PostChatImageUploadApiHandler;
import io.talk.beta.talkiomobile.api.PostEditProfileApiHandler;
import io.talk.beta.talkiomobile.api.PostGridApiHandler;
import io.talk.beta.talkiomobile.api.PostGridAsyncTask;
import io.talk.beta.talkiomobile.api.PostLoginApiHandler;
import io.talk.beta.talkiomobile.api.PostLoginWithTokenApiHandler;
import io.talk.beta.talkiomobile.api.PostLogoutApiHandler;
import io.talk.beta.talkiomobile.api.PostSignUpApiHandler;
import io.talk.beta.talkiomobile.api.TalkIoHttpUtils;
import io.talk.beta.talkiomobile.events.Events;
import io.talk.beta.talkiomobile.managers.ChatEmoticonsCache;
import io.talk.beta.talkiomobile.managers.ChatHistoryCache;
import io.talk.beta.talkiomobile.managers.ChatManager;
import io.talk.beta.talkiomobile.managers.EmoticonsCache;
import io.talk.beta.talkiomobile.managers.GridUsersCache;
import io.talk.beta.talkiomobile.managers.SendingMsgCache;
import io.talk.beta.talkiomobile.managers.SessionManager;
import io.talk.beta.talkiomobile.managers.UsersManager;
import io.talk.beta.talkiomobile.model.Chat;
import io.talk.beta.talkiomobile.model.Language;
import io.talk.beta.talkiomobile.model.Message;
import io.talk.beta.talkiomobile.model.User;
import io.talk.beta.talkiomobile.model.api.GameGson;
import io.talk.beta.talkiomobile.receivers.NetworkStateReceiver;
import io.talk.beta.talkiomobile.services.TalkIoService;
import io.talk.beta.talkiomobile.utils.DeviceUuidFactory;
import io.talk.beta.talkiomobile.utils.GCMHelper;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Vector;

import roboguice.RoboGuice;

public class TalkIoApplication extends Application {

    /**
     * Guards startGetSession against running two token requests at once; set before the task
     * starts and cleared in its onPostExecute.
     */
    private boolean mSessionStarted = false;

    /**
     * Assigned as the first step of onCreate, so it is null until the Application has been
     * created.
     */
    @VisibleForTesting
    public static TalkIoApplication sInstance;

    private static final String TAG = makeLogTag(TalkIoApplication.class);

    @Inject
    private ChatManager mChatManager;

    @Inject
    private UsersManager mUsersManager;

    @Inject
    private DeviceUuidFactory mDeviceUuidFactory;

    @Inject
    private SessionManager mSessionManager;

    @Inject
    private GridUsersCache mGridUsersCache;

    @Inject
    private ChatHistoryCache mChatHistoryCache;

    /**
     * Not injected like its neighbours; built by hand in onCreate after injection, and cleared
     * with the rest in clearAll.
     */
    private EmoticonsCache mEmoticonsCache;

    private ChatEmoticonsCache mChatEmoticonsCache;

    @Inject
    private SendingMsgCache mSendingMsgCache;

    private Typeface mRobotoMedium;

    private boolean mTutorialShown;

    /**
     * Starts as true so the app assumes a network until updateIsConnected first reads the real
     * state.
     */
    private boolean mConnected = true;

    /**
     * Chooses the branch in startGetSession: once true, a new session restarts TalkIoService
     * instead of requesting a token. clearAll resets it to false.
     */
    private boolean mApplicationInitialized = false;

    private boolean mFingerPrintSent = false;

    /**
     * Counters bumped once per push through the increment methods and shown by
     * showNotificationForPush; they are never reset here except through their setters.
     */
    private int mInvitationsFromPushCount = 0;

    private int mMessagesFromPushCount = 0;

    /**
     * Counts from the previous updateNotification call, kept only to tell whether a count went up
     * so that sound and vibration play just for new arrivals.
     */
    private int mOldMessagesCount = 0;

    private int mOldInvitationsCount = 0;

    private SharedPreferences mPreferences;
	
	private NotificationSettings mNotificationSettings;

	private NetworkStateReceiver receiver;
    /**
     * Created lazily in registerBackground and reused by later registrations.
     */
    private GoogleCloudMessaging gcm;
    private String regid;
	private boolean  isUserBanned;
    /**
     * Filled from an ACCOUNT_BANNED result by getBannedAccountData and joined into one text by
     * getBannedAccountMsg.
     */
    private String mBannedAdminMsg, mBannedEndDate, mBannedMessage;

    /**
     * Staging list for user languages; ReloadUserLanguagesInApplication moves its content into
     * SessionManager and then empties it.
     */
    private ArrayList<Language> mUserLanguagesTemp = new ArrayList<Language>();

    private NotificationManager mNotificationManager;
	
	/**
	 * Returned as the live Vector by getRunningAsyncTask, so callers share this one instance.
	 */
	private Vector<URI> mRunningAsyncTask = new Vector<URI>();

    /**
     * Returns the instance stored in onCreate; callers running before onCreate get null.
     */
    public static TalkIoApplication getInstance() {
        return sInstance;
    }
    
    /***
     * Method for register app for Google cloud messages
     */
	public void registerBackground() {
		// GoogleCloudMessaging.register blocks on the network, so the registration runs on an
		// AsyncTask thread, not the main thread.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(TalkIoApplication.this);
					}
					// On success the id is stored through GCMHelper; if register throws
					// IOException the error is only logged, nothing is stored and no retry is
					// scheduled.
					regid = gcm.register("YOUR_GCM_SENDER_ID");
					GCMHelper.setRegistrationId(TalkIoApplication.this, regid);
				} catch (IOException ex) {
					LOGE(TAG, "GCM Registration error:", ex);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {

			}

		}.execute(null, null, null);
	}

    @Override
    @SuppressLint("NewApi")
    public void onCreate() {
        // Published first so code reached during the later setup steps can already call
        // getInstance().
        sInstance = this;
        // Runs before super.onCreate and needs only getResources(), which the Application context
        // already provides.
        setupAQuery();
        super.onCreate();
        // Injection must come before every later step: initI18n and the preference logic use the
        // injected managers, and event handlers registered below dereference them.
        RoboGuice.getInjector(this).injectMembers(this);
        setupNetworkStateReceiver();
        mEmoticonsCache = new EmoticonsCache(this);
        mChatEmoticonsCache = new ChatEmoticonsCache(this);
		// Settings are loaded here so updateNotification can consult them from the first event on.
		mNotificationSettings = new NotificationSettings(this);
		mNotificationSettings.loadSettingsFromPreferences();

        mChatManager.initI18n(mSessionManager, mUsersManager);

        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		mTutorialShown = mPreferences.getBoolean("tutorial_shown", false);

        // Registered after all fields are set, so no event handler runs against null managers or
        // caches.
        EventBus.getDefault().register(this);

		mRobotoMedium = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");

        // GCM registration is the last step and runs asynchronously, so onCreate does not wait for
        // it.
        registerBackground();
    }

    private void setupNetworkStateReceiver(){
        IntentFilter filter = new IntentFilter();
        // Listens for the system connectivity broadcast; the receiver is registered for the whole
        // life of the process and never unregistered here.
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        receiver = new NetworkStateReceiver();
        registerReceiver(receiver, filter);
    }
    
    private void setupAQuery() {
        // Caps AQuery at 8 parallel network requests and 100 cached bitmaps in each image cache.
        AjaxCallback.setNetworkLimit(8);
        BitmapAjaxCallback.setIconCacheLimit(100);
        BitmapAjaxCallback.setCacheLimit(100);
        final float density = getResources().getDisplayMetrics().density;
        // Pixel limits grow with the square of screen density, because a density step scales both
        // width and height. At density 2.0 the limit is 160000 × 4 = 640000 pixels and the maximum
        // is 2,000,000 × 4 = 8,000,000.
        BitmapAjaxCallback.setPixelLimit((int) (160000.0F * density * density));
        BitmapAjaxCallback.setMaxPixelLimit((int) (2E06F * density * density));
    }

	/**
	 * Drops every in-memory cache and manager state and resets both session flags, so the next
	 * startGetSession issues a fresh token request. The HTTP cookie is dropped only when
	 * clearCookie is true.
	 */
	public void clearAll(boolean clearCookie) {
		mApplicationInitialized = false;
		mSessionStarted = false;
		mUsersManager.clear();
		mChatManager.clear();
		mSessionManager.clear();
		mGridUsersCache.clear();
		mChatHistoryCache.clear();
		mEmoticonsCache.clear();
        mChatEmoticonsCache.clear();
		mSendingMsgCache.clear();
		if (clearCookie) {
			TalkIoHttpUtils.clearCookie();
		}

	}

    /**
     * Does not close sockets itself; it posts DisconnectSocketsEvent and leaves the work to
     * whichever subscriber handles it.
     */
    public void disconnectSockets() {
        EventBus.getDefault().post(new Events.DisconnectSocketsEvent());
    }

    /**
     * Null-safe: returns false when the session manager or its user data is missing, and otherwise
     * returns the isRegistered flag of the user data.
     */
    public boolean isUserLoggedIn() {
		if ((mSessionManager != null) && (mSessionManager.getUserData() != null)) {
			return mSessionManager.getUserData().isRegistered;
		}
        return false;
    }
	
	/**
	 * Requires non-null user data. The sticky refresh is posted only when the flag really changes,
	 * so repeated calls with the same value post nothing.
	 */
	public void setUserLoggedIn(boolean isLoggedIn) {
		if (isLoggedIn != mSessionManager.getUserData().isRegistered) {
			mSessionManager.getUserData().isRegistered = isLoggedIn;
			EventBus.getDefault().postSticky(new Events.RefreshLoggedUserDataStickyEvent());
		}
    }

	public void updateIsConnected() {
		ConnectivityManager conMgr = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo info = conMgr.getActiveNetworkInfo();
		// A null NetworkInfo means no active network and counts as disconnected.
		mConnected = ((info != null) && (info.isConnected()));
		if (mConnected) {
			// On a connected network a new session is started; startGetSession ignores the call
			// while a token request is already running.
			startGetSession();
		}
	}

	public void markTutorialAsShown(boolean shown) {
		mTutorialShown = shown;
		
		SharedPreferences preferences = 
				PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();
		
		editor.putBoolean("tutorial_shown", shown);
		// commit writes synchronously on the calling thread and keeps this write in the order of
		// the call.
		editor.commit();
	}

	public void incrementMessagesFromPushCount() {
		mMessagesFromPushCount += 1;
	}

	public void incrementInvitationsFromPushCount() {
		mInvitationsFromPushCount += 1;
	}
	
    /**
     * Builds a plain notification with no text, using the same launcher icon and the same tap
     * target, TalkIoActivity, as showNotificationWithTextAndIcon.
     */
    public Notification createNotification() {
        NotificationCompat.Builder contentBuilder = new NotificationCompat.Builder(getApplicationContext());
        contentBuilder.setContentTitle("TalkIo");
        contentBuilder.setSmallIcon(R.drawable.ic_launcher);

        Intent backIntent = new Intent(this, TalkIoActivity.class);
        PendingIntent phoneIntent = PendingIntent.getActivity(this, 0, backIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
        contentBuilder.setContentIntent(phoneIntent);

        return contentBuilder.build();
    }

	/**
	 * Picks one of three titles from the counts and the user's notification settings. Example:
	 * with 3 messages, 0 invitations, incoming messages enabled and a previous message count of 1,
	 * the title uses notification_new_messages with 3, the icon becomes notification_ico, and the
	 * arrival flag turns true because 1 < 3.
	 */
	public void updateNotification(int messagesCount, int invitationsCount) {
		String title = "";
		boolean newMessagesOrInvitationArrived = false;
        int icon = R.drawable.ic_launcher;
        // With 0 messages and 0 invitations, or a category that is switched off, the title stays
        // empty and the launcher icon is kept, yet a notification is still posted below.
        if (messagesCount + invitationsCount > 0) {
            if ((messagesCount > 0) && (invitationsCount == 0)) {
				if (mNotificationSettings.isShowIncomingMessages()) {
					title = getString(R.string.notification_new_messages, messagesCount);
                    icon = R.drawable.notification_ico;
					if (mOldMessagesCount < messagesCount) {
						newMessagesOrInvitationArrived = true;
					}
				}
            } else if ((invitationsCount > 0) && (messagesCount == 0)) {
				if (mNotificationSettings.isShowInvitationsToChat()) {
                    title = getString(R.string.notification_new_invitations, invitationsCount);
                    icon = R.drawable.notification_ico;
                    if (mOldInvitationsCount < invitationsCount) {
						newMessagesOrInvitationArrived = true;
					}
				}
            } else if (mNotificationSettings.isShowIncomingMessages()
					|| mNotificationSettings.isShowInvitationsToChat()) {
                title = getString(R.string.notification_new_messages_and_invitations,
                        messagesCount, invitationsCount);
                icon = R.drawable.notification_ico;
                if ((mOldInvitationsCount < invitationsCount)
						|| (mOldMessagesCount < messagesCount)) {
					newMessagesOrInvitationArrived = true;
				}
            }
        }

		// Stored even when nothing was shown, so the next call compares against these counts, and
		// a later drop to a lower count never plays a sound.
		mOldMessagesCount = messagesCount;
		mOldInvitationsCount = invitationsCount;

		showNotificationWithTextAndIcon(title, icon, newMessagesOrInvitationArrived);
	}

	public void showNotificationWithTextAndIcon(String text, int icon, boolean newMessagesOrInvitationArrived) {
		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		}
		// Cancels the previous notification under the same id before posting, so there is only
		// ever one notification from this app.
		mNotificationManager.cancel(Constants.TALK_IO_NOTIFICATION_ID);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(getApplicationContext());
        notification.setContentTitle("TalkIo");

		if (newMessagesOrInvitationArrived && mNotificationSettings.isNotificationsSounds()) {
			notification.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
			// In Android's vibration format this means wait 0 ms, vibrate 100 ms, pause 200 ms,
			// vibrate 300 ms.
			long[] vibrationPattern = new long[]{0, 100, 200, 300};
			notification.setVibrate(vibrationPattern);
		} else {
			// Sound and vibration are cleared outright when nothing new arrived, so a count
			// refresh updates the text silently.
			notification.setSound(null);
			notification.setVibrate(null);
		}

        notification.setSmallIcon(icon);
        notification.setContentText(text);

        Intent backIntent = new Intent(this, TalkIoActivity.class);
        PendingIntent phoneIntent = PendingIntent.getActivity(this, 0, backIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
        notification.setContentIntent(phoneIntent);

        mNotificationManager.notify(Constants.TALK_IO_NOTIFICATION_ID, notification.build());
    }

	/**
	 * Shows the counts gathered from push messages through the same path as the chat-list counts,
	 * and also overwrites mOldMessagesCount and mOldInvitationsCount.
	 */
	public void showNotificationForPush() {
		updateNotification(mMessagesFromPushCount, mInvitationsFromPushCount);
	}

    /**
     * Does nothing while a token request is already running. Once the app is initialized it only
     * restarts TalkIoService with an empty Bundle. Otherwise it restores a saved cookie and
     * requests a new token.
     */
    public void startGetSession() {
		if (!mSessionStarted) {
			if (mApplicationInitialized) {
                LOGD(TAG, "Restarting service!");
				Bundle bundle = new Bundle();
				TalkIoService.startTalkIoService(this, bundle);
			} else {
				// Set before the task is built and queued, so a second call made while the request
				// runs returns at once.
				mSessionStarted = true;

				// The cookie is restored from preferences only when the HTTP layer has none in
				// memory. Name and value must both be saved, while the domain and path may be
				// null.
				if (TalkIoHttpUtils.hasCookie() == false) {
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
					String cookieName = preferences.getString("cookie_name", null);
					String cookieValue = preferences.getString("cookie_value", null);
					String cookieDomain = preferences.getString("cookie_domain", null);
					String cookiePath = preferences.getString("cookie_path", null);

					if (cookieName != null && cookieValue != null) {
						TalkIoHttpUtils.setCookie(cookieName, cookieValue, cookieDomain, cookiePath);
					}
				}

				Bundle dataBundle = new Bundle();
				dataBundle.putString("loading_text",
						getString(R.string.loging));

				ApiAsyncTask apiAsyncTask = new ApiAsyncTask(dataBundle,
						new GetTokenApiHandler()) {

					@Override
					protected ApiResult doInBackground(Void... params) {
						return TalkIoHttpUtils.getToken(TalkIoApplication.this,
								(GetTokenApiHandler)mApiHandler, mDataBundle);
					}

					@Override
					protected void onPostExecute(ApiResult apiResult) {
						super.onPostExecute(apiResult);
						// Cleared after the base onPostExecute has run, whatever the result, so a
						// failed token request does not block later attempts.
						mSessionStarted = false;
					}
				};

				ApiExecutor.startAsyncTaskOnExecutor(apiAsyncTask);
			}
		}
    }

    public void startGetChats() {
        Bundle dataBundle = new Bundle();
        // Chat-list fetch paired with the mismatch-check handler; its completion is handled in the
        // AfterTaskStickyEvent handler, which then refreshes the chat list.
        GetChatsListAsyncTask apiAsyncTask = new GetChatsListAsyncTask(dataBundle, new GetCheckMismatchApiHandler());
        ApiExecutor.startAsyncTaskOnExecutor(apiAsyncTask);
    }

    public void startGetChatArchive(int chatId, String messageHash, boolean progressDialogEnabled) {
        Bundle dataBundle = new Bundle();
        dataBundle.putInt("chat_id", chatId);
        dataBundle.putString("message_hash", messageHash);
        dataBundle.putBoolean("progress_dialog_enabled", progressDialogEnabled);
        GetChatArchiveAsyncTask apiAsyncTask = new GetChatArchiveAsyncTask(dataBundle, new GetChatArchiveApiHandler());
        ApiExecutor.startAsyncTaskOnExecutor(apiAsyncTask);
    }
    
	/**
	 * Marks the chat locally as having an outgoing game invitation before the request is sent. The
	 * chat for chatId must exist, and getUserData must not be null, since both are dereferenced
	 * with no check.
	 */
	public void startGetGameInvitation(int chatId, int gameType) {
	    GameGson game = new GameGson();
        
        game.type = gameType;
        game.from = TalkIoApplication.getInstance().getSessionManager().getUserData().userId;
	    game.to = mChatManager.getChat(chatId).getUserId();
	    game.status = Constants.STATUS_INVITATION;
	    
        mChatManager.getChat(chatId).setGame(game);
        
        Bundle dataBundle = new Bundle();
        dataBundle.putInt("chat_id", chatId);
        dataBundle.putInt("gameType", gameType);
        
        GetGameInvitationAsyncTask apiAsyncTask = new GetGameInvitationAsyncTask(dataBundle, 
                new GetGameInvitationApiHandler());

        LOGD(TAG, "sending game invitation: "
                + "  type:" + game.type 
                + "  from(me):" + game.from 
                + "  to:" + game.to 
                + "  status:" + game.status);
        ApiExecutor.startAsyncTaskOnExecutor(apiAsyncTask);
	}

    public void startEditProfile(Bundle dataBundle) {
        // Pattern used by the start methods that follow: an anonymous ApiAsyncTask whose
        // doInBackground casts mApiHandler back to the handler type passed in the constructor and
        // calls the matching TalkIoHttpUtils method.
        ApiAsyncTask apiAsyncTask = new ApiAsyncTask(dataBundle, new PostEditProfileApiHandler()) {
            @Override
            protected ApiResult doInBackground(Void... params) {
                return TalkIoHttpUtils.postEditProfile(getInstance(),
                        (PostEditProfileApiHandler) mApiHandler, mDataBundle);
            }

        };
        ApiExecutor.startAsyncTaskOnExecutor(apiAsyncTask);
    }

    public void startImageUpload(Bundle dataBundle) {
        ApiAsyncTask apiAsyncTask = new ApiAsyncTask(dataBundle, new PostChatImageUploadApiHandler()) {
            @Override
            protected ApiResult doInBackground(Void... params) {
                return TalkIoHttpUtils.postChatImageUpload(getInstance(),
                        (PostChatImageUploadApiHandler) mApiHandler, mDataBundle);
            }

        };
        ApiExecutor.startAsyncTaskOnExecutor(apiAsyncTask);
    }

    public void startSignUpUser(Bundle dataBundle) {
        ApiAsyncTask apiAsyncTask = new ApiAsyncTask(dataBundle, new PostSignUpApiHandler()) {
            @Override
            protected ApiResult doInBackground(Void... params) {
                return TalkIoHttpUtils.postSignUpData(getInstance(),
                        (PostSignUpApiHandler) mApiHandler, mDataBundle);
            }

        };
        ApiExecutor.startAsyncTaskOnExecutor(apiAsyncTask);
    }

    public void startLoginUser(Bundle dataBundle) {
        ApiAsyncTask apiAsyncTask = new ApiAsyncTask(dataBundle, new PostLoginApiHandler()) {

			@Override
			protected ApiResult doInBackground(Void... params) {
				return TalkIoHttpUtils.postLoginData(getInstance(),
						(PostLoginApiHandler) mApiHandler, mDataBundle);
			}

        };
        ApiExecutor.startAsyncTaskOnExecutor(apiAsyncTask);
    }

    public void startLoginUserWithFacebookToken(Bundle dataBundle) {
        ApiAsyncTask apiAsyncTask = new ApiAsyncTask(dataBundle, new PostLoginWithTokenApiHandler()) {

            @Override
            protected ApiResult doInBackground(Void... params) {
                return TalkIoHttpUtils.postLoginWithToken(getInstance(),
                        (PostLoginWithTokenApiHandler) mApiHandler, mDataBundle);
            }

        };
        ApiExecutor.startAsyncTaskOnExecutor(apiAsyncTask);
    }

    public void startLogoutUser(Bundle dataBundle) {
        ApiAsyncTask apiAsyncTask = new ApiAsyncTask(dataBundle, new PostLogoutApiHandler()) {

            @Override
            protected ApiResult doInBackground(Void... params) {
                // Posted from doInBackground, that is from the worker thread, before the logout
                // request is sent.
                EventBus.getDefault().post(new Events.UnregisterPushEvent());
                return TalkIoHttpUtils.postLogoutData(getInstance(),
                		(PostLogoutApiHandler) mApiHandler, mDataBundle);
            }

        };
        ApiExecutor.startAsyncTaskOnExecutor(apiAsyncTask);
    }

    public void startGetLocale() {
        Bundle dataBundle = new Bundle();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String cachedLocaleResponse = preferences.getString("cached_locale_response", null);
		String cachedURL = preferences.getString("cached_locale_url", null);

		// A cached locale response is reused only when both cached strings are non-empty and the
		// cached URL equals the current locale URL. Because of short-circuiting, getUrlsGson() is
		// touched only when a cache exists, and it must then be non-null.
		if (!TextUtils.isEmpty(cachedLocaleResponse) && !TextUtils.isEmpty(cachedURL)
				 && cachedURL.equals(TalkIoApplication.getInstance().getSessionManager().getUrlsGson().getLocale)) {
			dataBundle.putString("locale_response", cachedLocaleResponse);
		}

		GetLocalesAsyncTask apiAsyncTask = new GetLocalesAsyncTask(dataBundle, new GetLocalesApiHandler());
        ApiExecutor.startAsyncTaskOnExecutor(apiAsyncTask);
    }

	public void startGetChatInvitation(int userId) {
		Bundle dataBundle = new Bundle();
		dataBundle.putInt("user_id", userId);

        ApiAsyncTask apiAsyncTask = new ApiAsyncTask(dataBundle, new GetChatInvitationApiHandler()) {

            @Override
            protected ApiResult doInBackground(Void... params) {
                return TalkIoHttpUtils.getChatInvitation(getInstance(),
						(GetChatInvitationApiHandler) mApiHandler, mDataBundle);
            }

        };

        ApiExecutor.startAsyncTaskOnExecutor(apiAsyncTask);
	}

	public void startGetGrid(boolean progressDialogEnabled, boolean continued) {
		Bundle dataBundle = new Bundle();
		dataBundle.putBoolean("progress_dialog_enabled", progressDialogEnabled);
		// The continued flag is passed through unchanged to PostGridAsyncTask.
		dataBundle.putBoolean("continued", continued);

		ApiAsyncTask apiAsyncTask = new PostGridAsyncTask(dataBundle, new PostGridApiHandler());

		ApiExecutor.startAsyncTaskOnExecutor(apiAsyncTask);
	}

    public void startGetGroupsByUserId(User user, boolean isClicked) {
        // Stops paging when there is no next page or it lies past the last one. Example: with
        // totalPagesOfGroupToGet = 3 and groupPageToGetNext = 4, no request is made and only the
        // UI refresh is posted, with a toast if the user clicked.
        if ((user.groupPageToGetNext == null) || (user.groupPageToGetNext > user.totalPagesOfGroupToGet)) {
            EventBus.getDefault().postSticky(new Events.RefreshUserGroupsStickyUiEvent(user.id));
            if (isClicked) {
                Toast.makeText(this, getString(R.string.no_more_results), Toast.LENGTH_SHORT).show();
            }
            return;
        }

        Bundle dataBundle = new Bundle();
        dataBundle.putBoolean("progress_dialog_enabled", false);
        dataBundle.putInt("user_id", user.id);
        // groupPageToGetNext is known to be non-null here, so unboxing it cannot throw.
        dataBundle.putInt("page_id", user.groupPageToGetNext);

        GetGroupsByUserIdAsyncTask apiAsyncTask = new GetGroupsByUserIdAsyncTask(dataBundle,
                new GetGroupsByUserIdApiHandler());

        ApiExecutor.startAsyncTaskOnExecutor(apiAsyncTask);
    }

	public void startGetChatHistory(boolean progressEnabled) {
        Bundle dataBundle = new Bundle();
        dataBundle.putBoolean("progress_dialog_enabled", progressEnabled);
		PostChatHistoryAsyncTask apiAsyncTask = new PostChatHistoryAsyncTask(dataBundle, new PostChatHistoryApiHandler());

		ApiExecutor.startAsyncTaskOnExecutor(apiAsyncTask);
	}

    public void onEventMainThread(Events.RefreshChatListEvent event) {
        int totalNewMessagesCount = 0;
        int totalNewInvitationsCount = 0;

        // Works on a copy of the chats so that changes made elsewhere during the loops cannot
        // affect this count.
        SparseArray<Chat> chats = mChatManager.getCopyOfChats();

        LOGD(TAG, " Open chats:");

        for (int i = 0; i < chats.size(); i++) {
            Chat currentChat = chats.get(chats.keyAt(i));
            LOGD(TAG, "Id=" + currentChat.getChatId() + "  Status=" + currentChat.getChatStatus()
                    + "  UserId=" + currentChat.getUserId() + "  counter=" + currentChat.getNewMessagesCount());
        }

        // Counts new messages across all chats and incoming invitations as one per chat. Example:
        // chat A holds an incoming invitation with 2 new messages and chat B has 3, which gives 5
        // messages, 1 invitation and a total of 6.
        for (int i = 0; i < chats.size(); i++) {
            Chat currentChat = chats.get(chats.keyAt(i));
            totalNewMessagesCount += currentChat.getNewMessagesCount();
            totalNewInvitationsCount += (currentChat.getChatStatus() == Chat.ChatStatus.CHAT_INVITATION_INCOMING) ? 1 : 0;
        }

        // This class handles the UpdateNotificationEvent itself, so the counts end up in
        // updateNotification.
        EventBus.getDefault().post(new Events.UpdateNotificationEvent(totalNewMessagesCount,
                totalNewInvitationsCount));

        int totalChatCounter = totalNewMessagesCount + totalNewInvitationsCount;
        EventBus.getDefault().postSticky(new Events.RefreshChatListStickyUiEvent(totalChatCounter));
    }
	
	public void onEvent(Events.DownloadNextChatHistoryPageEvent event) {
		startGetChatHistory(false);
	}

	public void onEvent(Events.InviteUserEvent event) {
		startGetChatInvitation(event.mUserId);
	}

    /**
     * Disconnects, clears state but keeps the cookie, then kills the app's own process, so nothing
     * after this call runs.
     */
    public void onEvent(Events.CloseAllEvent event) {
        disconnectSockets();
        clearAll(false);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void onEvent(Events.StartGetChatsEvent event) {
        startGetChats();
    }

    public void onEvent(Events.ReportAbuseChatEvent event) {
        Bundle dataBundle = new Bundle();
		dataBundle.putInt("chat_id", event.mChatId);
        dataBundle.putInt("abuse_id", event.mAbuseId);

        ApiAsyncTask apiAsyncTask = new ApiAsyncTask(dataBundle, new PostAbuseApiHandler()) {

            @Override
            protected ApiResult doInBackground(Void... params) {
                return TalkIoHttpUtils.postChatAbuse(getInstance(),
                        (PostAbuseApiHandler) mApiHandler, mDataBundle);
            }

        };
        ApiExecutor.startAsyncTaskOnExecutor(apiAsyncTask);
    }

    public void onEvent(Events.ReportAbuseUserEvent event) {
        Bundle dataBundle = new Bundle();
		// Unlike the chat report, the user report uses the keys id and abuse_message for its
		// values.
		dataBundle.putInt("id", event.userId);
        dataBundle.putInt("abuse_message", event.abuseId);

        ApiAsyncTask apiAsyncTask = new ApiAsyncTask(dataBundle, new PostAbuseApiHandler()) {

            @Override
            protected ApiResult doInBackground(Void... params) {
                return TalkIoHttpUtils.postUserAbuse(getInstance(),
                        (PostAbuseApiHandler) mApiHandler, mDataBundle);
            }

        };
        ApiExecutor.startAsyncTaskOnExecutor(apiAsyncTask);
    }

    public void onEvent(Events.StartGetChatArchiveEvent event) {
        startGetChatArchive(event.mChatId, event.mMessageHash, event.mShowProgress);
    }

    public void onEvent(Events.StartUploadImageEvent event) {
        startImageUpload(event.mBundle);
    }

    public void onEventMainThread(Events.ShowShortToastEvent event) {
        String toastText;
        // A text resource id takes priority over literal text; event.mLength is passed straight to
        // Toast as its duration.
        if (event.mTextResourceId != null) {
            toastText = getString(event.mTextResourceId);
        } else {
            toastText = event.mText;
        }
        LOGD(TAG, "Toast shown:" + toastText);
        Toast.makeText(this, toastText, event.mLength).show();
    }

    /**
     * Runs after each API task, on the main thread (the ping posts from a background thread and
     * failures toast). The sticky event is removed first so it is not delivered again to later
     * subscribers.
     */
    public void onEventMainThread(Events.AfterTaskStickyEvent event) {
        EventBus.getDefault().removeStickyEvent(event);

        // A UI dialog refresh with false is posted only when the event names a task; result
        // handling below runs independently of this.
        if (event.mTask != null) {
            EventBus.getDefault().post(new Events.RefreshDialogStickyUiEvent(false));
        }

        if (event.mResult != null) {
        	// Status checks run in order, and the first matching one wins: an error with a server
        	// message, a ban, a missing URL (silent), any other failure (localized toast), then
        	// success, which lifts the ban.
        	if (event.mResult.getStatus().getCode() == ApiResult.ApiStatus.ERROR_WITH_MESSAGE.getCode()) {
        		Toast.makeText(this, event.mResult.getMessage(), Toast.LENGTH_LONG).show();
            } else if (event.mResult.getStatus().getCode() == ApiResult.ApiStatus.ACCOUNT_BANNED.getCode()) {
            	// Ban details are stored before the flag and the sticky dialog event, so a dialog
            	// that reads getBannedAccountMsg sees the new text.
            	getBannedAccountData( event.mResult.getDataBundle() );
            	setUserBanned(true);
            	/* Show custom banned dialog */
            	EventBus.getDefault().postSticky(new Events.ShowBannedDialog(true));
            }else if (event.mResult.getStatus().getCode() == ApiResult.ApiStatus.URL_NULL.getCode())
            {
            	// no message for a missing URL
            } else if (!event.mResult.isSuccess()) {
        		Toast.makeText(this, event.mResult.getLocalizedMessage(getApplicationContext()),
        				Toast.LENGTH_SHORT).show();
            }else if(event.mResult.isSuccess()){
            	setUserBanned(false);
            	/* Dismiss banned dialog */
            	EventBus.getDefault().postSticky(new Events.ShowBannedDialog(false));
            }

            // Follow-ups by task type run after the status handling and do not depend on which
            // status matched, except for the grid, which refreshes only on failure.
            if (event.mTask instanceof GetChatArchiveAsyncTask) {
                EventBus.getDefault().postSticky(new Events.RefreshChatStickyUiEvent(event.mResult.
                        getDataBundle().getInt("chat_id")));
			} else if (event.mTask instanceof PostGridAsyncTask) {
				if (!event.mResult.isSuccess()) {
					EventBus.getDefault().post(new Events.RefreshGridStickyUiEvent(true));
				}
			} else if (event.mTask instanceof PostChatHistoryAsyncTask) {
				EventBus.getDefault().post(new Events.RefreshChatHistoryGridEvent());
            }

            // Marks the end of the chat fetch and then posts RefreshChatListEvent, which
            // recomputes the counters and the notification in this class.
            if (event.mTask instanceof GetChatsListAsyncTask) {
                EventBus.getDefault().postSticky(new Events.EndGetChatsStickyUiEvent());
                EventBus.getDefault().post(new Events.RefreshChatListEvent());
            }

            if (event.mTask instanceof GetGroupsByUserIdAsyncTask) {
                EventBus.getDefault().postSticky(
                        new Events.RefreshUserGroupsStickyUiEvent(
                                event.mResult.getDataBundle().getInt("user_id", Constants.INVALID_USER_ID)
                        )
                );
            }
        }
    }

	/*
	 * Get the banned message, admin message and end date from the result bundle */
	public void getBannedAccountData(Bundle bundle) {
	
		// A null bundle leaves the previous ban fields unchanged.
		if (bundle != null) {
			setBannedMessage(bundle.getString("message"));
			setBannedAdminMsg(bundle.getString("adminMessage"));
			setBannedEndDate(bundle.getString("endDate"));
			
		}
	}
	
	/* Return banned data msg, so we can show dialog for banned users */
	public String getBannedAccountMsg() {
		
		// Joins the present parts, each with its label, separated by blank lines. Example: a
		// message "M", an empty admin message and end date "D" give "M", two newlines, then the
		// expires label, a space and "D". If all three are empty the result is an empty string.
		StringBuilder strBuilder = new StringBuilder("");
		
		if (!TextUtils.isEmpty( getBannedMessage())) {
			strBuilder.append(getBannedMessage());
			strBuilder.append("\n\n");
		}

		if (!TextUtils.isEmpty( getBannedAdminMsg())) {
			strBuilder.append(getResources().getString(R.string.api_account_banned_reason)+" ");
			strBuilder.append(getBannedAdminMsg());
			strBuilder.append("\n\n");
		}

		if (!TextUtils.isEmpty( getBannedEndDate())) {
			strBuilder.append(getResources().getString(R.string.api_account_banned_expires)+" ");
			strBuilder.append(getBannedEndDate());
		}
		
		return strBuilder.toString();
	}

	public void onEventMainThread(Events.SetChatShowEvent event) {
		// Showing a chat only triggers a recount, through the chat-list handler.
		EventBus.getDefault().post(new Events.RefreshChatListEvent());
    }

	public void onEvent(Events.MessageDeliveredStickyEvent event) {
		// The sticky copy is removed first, so the delivery is applied at most once even for
		// subscribers that register later.
		EventBus.getDefault().removeStickyEvent(event);

		Chat chat = mChatManager.getChat(event.chatId);
		Message message = chat != null ? chat.getMessageByHash(event.hash) : null;

		// Only a message still marked as sending is updated; an unknown chat or hash, or a
		// repeated delivery, is ignored. The date is replaced with the delivery time from the
		// event.
		if (chat != null && message != null && message.isSending()) {
			message.setSending(false);
			message.setDate(event.datetime);
            EventBus.getDefault().postSticky(new Events.RefreshChatStickyUiEvent(chat.getChatId()));
		}
	}

    public void onEvent(Events.ReloadUserLanguagesInApplication event) {
        EventBus.getDefault().removeStickyEvent(event);
        // Acts only when there are staged languages and a session manager; the staging list is
        // emptied afterwards, so a repeated event does nothing.
        if (!(mUserLanguagesTemp == null || mUserLanguagesTemp.isEmpty()) && mSessionManager != null) {
            mSessionManager.setUserLanguages(mUserLanguagesTemp);
            mUserLanguagesTemp.clear();
        }
    }

    public void onEventMainThread(Events.RefreshUserDataEvent event) {
        // Fans out one refresh into four sticky events, one per screen, so that each screen
        // receives its own sticky copy whenever it registers.
        EventBus.getDefault().postSticky(new Events.RefreshUserDataStickyUI_ForEditStatusFragmentEvent());
        EventBus.getDefault().postSticky(new Events.RefreshUserDataStickyUI_ForMyProfileFragmentEvent());
        EventBus.getDefault().postSticky(new Events.RefreshUserDataStickyUI_ForUsersGridFragmentEvent());
        EventBus.getDefault().postSticky(new Events.RefreshUserDataStickyUI_ForSettingsFragment());
    }

    public void onEvent(Events.ImageCroppedStickyUIEvent event) {
        // The original sticky event is removed and re-posted as one sticky event per screen, each
        // carrying the same image path.
        EventBus.getDefault().removeStickyEvent(event);
        EventBus.getDefault().postSticky(new Events.ImageCroppedStickyUI_ForEditStatusFragmentEvent(event.mPath));
        EventBus.getDefault().postSticky(new Events.ImageCroppedStickyUI_ForMyProfileFragmentEvent(event.mPath));
    }

	public void onEvent(Events.UpdateNotificationEvent event) {
		// Final step of the chat-list and notification chain that starts in the
		// RefreshChatListEvent handler.
		updateNotification(event.mCount, event.mInvitationsCount);
	}

    public Typeface getRobotoMedium() {
        return mRobotoMedium;
    }

    public ChatEmoticonsCache getChatEmoticonsCache() {
        return mChatEmoticonsCache;
    }

    public boolean isSessionStarted() {
        return mSessionStarted;
    }

    public void setSessionStarted(boolean mIsSessionStarted) {
        // Lets outside code clear or set the guard used by startGetSession.
        this.mSessionStarted = mIsSessionStarted;
    }

    public int getInvitationsFromPushCount() {
		return mInvitationsFromPushCount;
	}

	public void setInvitationsFromPushCount(int invitationsFromPushCount) {
		mInvitationsFromPushCount = invitationsFromPushCount;
	}

	public int getMessagesFromPushCount() {
		return mMessagesFromPushCount;
	}

	public void setMessagesFromPushCount(int messagesFromPushCount) {
		mMessagesFromPushCount = messagesFromPushCount;
	}

	public boolean wasTutorialShown() {
		return mTutorialShown;
	}

	public SendingMsgCache getSendingMsgCache() {
		return mSendingMsgCache;
	}

    public ChatManager getChatManager() {
        return mChatManager;
    }

    @VisibleForTesting
    public void setChatManager(ChatManager chatManager) {
        this.mChatManager = chatManager;
    }

    public DeviceUuidFactory getDeviceUuidFactory() {
        return mDeviceUuidFactory;
    }

    public SessionManager getSessionManager() {
        return mSessionManager;
    }

    public GridUsersCache getGridUsersCache() {
        return mGridUsersCache;
    }

    public ChatHistoryCache getChatHistoryCache() {
        return mChatHistoryCache;
    }

    public UsersManager getUsersManager() {
        return mUsersManager;
    }

    public EmoticonsCache getEmoticonsCache() {
        return mEmoticonsCache;
    }

	public boolean isApplicationInitialized() {
		return mApplicationInitialized;
	}

	/**
	 * Switches startGetSession between issuing a token request and restarting the service.
	 */
	public void setApplicationInitialized(boolean applicationInitialized) {
		mApplicationInitialized = applicationInitialized;
	}

	/**
	 * Reflects the last reading of updateIsConnected, or true if it has not run yet.
	 */
	public boolean isConnected() {
		return mConnected;
	}

	public NotificationSettings getNotificationSettings() {
		return mNotificationSettings;
	}

	/**
	 * Returns the shared Vector itself; changes made by callers are visible to every other holder.
	 */
	public Vector<URI> getRunningAsyncTask() {
		return mRunningAsyncTask;
	}

    public ArrayList<Language> getUserLanguagesTemp() {
        return mUserLanguagesTemp;
    }

    public void setUserLanguagesTemp(ArrayList<Language> userLanguagesTemp) {
        // Copies into the existing list instead of replacing it, so references from
        // getUserLanguagesTemp() stay valid. The argument must not be null.
        this.mUserLanguagesTemp.clear();
        this.mUserLanguagesTemp.addAll(userLanguagesTemp);
    }

    public boolean isFingerPrintSent() {
		return mFingerPrintSent;
	}

	public void setFingerPrintSent(boolean fingerPrintSent) {
		mFingerPrintSent = fingerPrintSent;
	}
	
	   public boolean isUserBanned() {
			return isUserBanned;
		}

		/**
		 * Set to true on an ACCOUNT_BANNED result and back to false on any successful result in
		 * the AfterTaskStickyEvent handler.
		 */
		public void setUserBanned(boolean isUserBanned) {
			this.isUserBanned = isUserBanned;
		}
	
	   public String getBannedMessage() {
			return mBannedMessage;
		}

		public void setBannedMessage(String mBannedMessage) {
			this.mBannedMessage = mBannedMessage;
		}

		public String getBannedAdminMsg() {
			return mBannedAdminMsg;
		}

		public void setBannedAdminMsg(String mBannedAdminMsg) {
			this.mBannedAdminMsg = mBannedAdminMsg;
		}

		public String getBannedEndDate() {
			return mBannedEndDate;
		}

		public void setBannedEndDate(String mBannedEndDate) {
			this.mBannedEndDate = mBannedEndDate;
		}
}
