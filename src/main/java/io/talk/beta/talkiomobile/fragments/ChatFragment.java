/*
 * Runs the screen for one chat: a pull-to-refresh message list, a text input, a popup panel over
 * the keyboard area for emoticons, badges and ice-breakers, a side menu, and banners and a dialog
 * for in-chat games. Most work goes through the global EventBus: user actions post events for
 * sending, uploading, answering and reporting, and the onEvent handlers redraw the screen when an
 * event carries the current chat id. Calls must come in order: setChatId picks the chat,
 * onActivityCreated builds the adapter and listeners, and onResume registers for sticky events and
 * runs refreshChat. After a delay, refreshChat rebuilds the game UI and marks the view
 * initialized, and onPause undoes the registration and the timers. A global layout listener
 * measures the soft keyboard and keeps the popup panel shown or hidden with it.
 */
package io.talk.beta.talkiomobile.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import de.greenrobot.event.EventBus;

import io.talk.beta.talkiomobile.Constants;
import io.talk.beta.talkiomobile.R;
import io.talk.beta.talkiomobile.TalkIoApplication;
import io.talk.beta.talkiomobile.activities.TalkIoActivity;
import io.talk.beta.talkiomobile.adapters.ChatListAdapter;
import io.talk.beta.talkiomobile.api.AbusesGson;
import io.talk.beta.talkiomobile.events.Events;
import io.talk.beta.talkiomobile.managers.SessionManager;
import io.talk.beta.talkiomobile.model.Chat;
import io.talk.beta.talkiomobile.model.QuestionGson;
import io.talk.beta.talkiomobile.model.User;
import io.talk.beta.talkiomobile.model.api.GameGson;
import io.talk.beta.talkiomobile.model.api.UserDataGson;
import io.talk.beta.talkiomobile.model.api.WYRQuestionGson;
import io.talk.beta.talkiomobile.utils.LogUtils;
import io.talk.beta.talkiomobile.utils.ViewUtils;
import io.talk.beta.talkiomobile.utils.i18nFromJavaScript;
import io.talk.beta.talkiomobile.views.ChatWaitingView;
import io.talk.beta.talkiomobile.views.CheckableImageView;
import io.talk.beta.talkiomobile.views.KeyboardPopupWindow;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

/**
 * Also the click listener for most buttons of the layout. The superclass supplies mContext,
 * getTalkIoActivity and the background-touch hook, which the last methods override.
 */
public class ChatFragment extends TalkIoFragment implements View.OnClickListener {
	private static final String TAG = LogUtils.makeLogTag(ChatFragment.class);

	/**
	 * Milliseconds between an adapter change and the scroll to the last row, applied by the
	 * DataSetObserver registered in setUpListeners.
	 */
	private static final int SCROLL_LIST_DELAY = 700;

	/**
	 * Sides menu
	 */
	@InjectView(R.id.chat_sidemenu_ll)
	private LinearLayout sideMenu;
	@InjectView(R.id.chat_see_profile_tv)
	private TextView mSeeProfileTv;
	@InjectView(R.id.chat_leave_tv)
	private TextView mLeaveChatTextView;
	@InjectView(R.id.chat_report_user_tv)
	private TextView mReportUserTv;
	// List of views that shouldn't consume OnTouch event so don't initialize
	// HideSofkeyboard
	private HashSet<Integer> mExcludedViews = new HashSet<Integer>();

	/**
	 * Msgs menu
	 */
	@InjectView(R.id.chat_show_msgs_menu)
	private CheckableImageView mChatShowMsgsMenuTglBtn;

	@InjectView(R.id.msgs_menu_container_rg)
	private LinearLayout mMsgsMenuRadioGroup;
	@InjectView(R.id.msgs_menu_container_fl)
	private FrameLayout mMsgsMenuContainerFl;
	@InjectView(R.id.msgs_menu_show_emoticons_tv)
	private RadioButton mMsgsMenuShowEmoticonsRbtn;
	@InjectView(R.id.msgs_menu_send_photo_tv)
	private RadioButton mMsgsMenuSendPhotoRbtn;
	@InjectView(R.id.msgs_menu_send_badge_tv)
	private RadioButton mMsgsMenuSendBadgeRbtn;
	@InjectView(R.id.msgs_menu_break_ice_tv)
	private RadioButton mMsgsMenuBreakIceRbtn;

	/**
	 * Checked state of the messages-menu toggle; the toggle's listener flips it and
	 * hideChatMsgsMenu resets it to false.
	 */
	private boolean isShowMsgsMenuChecked = false;
	/**
	 * The one menu option now checked, or null. mRadioGroupListener ignores a tap on this same
	 * option, and clearCheckRadioButton unchecks it and sets it to null.
	 */
	private RadioButton mSelectedRadioButton = null;
	/**
	 * Keyboard-area height from the previous global layout pass. A drop of more than 20 px between
	 * two passes is read as the keyboard closing.
	 */
	int previousHeightDifference = 0;
	/**
	 * Whether the popup panel should stay shown over the keyboard area. The layout listener reads
	 * it to re-show the popup when the keyboard appears, or to close the panel with the keyboard.
	 */
	private boolean mShowEmoticonsKeyboard = false;

	@InjectView(R.id.chat_text_et)
	private EditText mChatTextToSend;
	@InjectView(R.id.chat_send_tv)
	private TextView mSendButton;
	@InjectView(R.id.chat_parent_rl)
	private RelativeLayout parentLayout;
	@InjectView(R.id.emoticons_container_ll)
	private LinearLayout mEmoticonsContainerLl;

	/**
	 * Built anew by each prepareShowingKeyboard call. Many methods use it without a null check, so
	 * they may run only after onViewCreated.
	 */
	private KeyboardPopupWindow popupWindow;
	/**
	 * Set by the layout listener: true while the measured keyboard area is over 100 px.
	 * showSoftKeyboard relies on it, because a toggle would otherwise close an open keyboard.
	 */
	private boolean isKeyBoardVisible;
	/**
	 * Last keyboard height above 100 px. It starts from the keyboard_height dimension and sizes
	 * both the popup and the emoticons container.
	 */
	private int keyboardHeight;

	@InjectView(R.id.chat_wallpaper_iv)
	private ImageView mChatWallpaperImageView;
	@InjectView(R.id.chat_msg_photo_container)
	private LinearLayout mTextPhotoLinearLayout;

	@InjectView(R.id.chat_messages_lv)
	private PullToRefreshListView mPullToRefreshListView;

	/**
	 * Taken from the chat manager in setChatId; null until then, and most game handlers
	 * dereference it.
	 */
	private Chat mChat;

	/**
	 * ID of chat
	 */
	private Integer mChatId;

	private ListView chatMessagesList;
	private ChatListAdapter mChatListAdapter;

	/**
	 * Id of the question last shown by renderQuestions, sent with every answer event.
	 */
	private Integer mCurrentQuestionId;

	@InjectView(R.id.chat_game_invitation_container_rl)
	LinearLayout mChatGameInvitationContainerLl;
	@InjectView(R.id.chat_game_invitation_shadow_iv)
	private ImageView mChatGameInvitationShadow;
	@InjectView(R.id.chat_game_invitation_tv)
	TextView mChatGameInvitationTv;
	@InjectView(R.id.accept_chat_invitation_game_btn)
	Button mChatGameAcceptInvitationBtn;
	@InjectView(R.id.reject_chat_invitation_game_btn)
	Button mChatGameRejectInvitationBtn;
	@InjectView(R.id.cancel_sending_chat_invitation_game_btn)
	Button mChatInfoCancelSendingInvitationBtn;
	@InjectView(R.id.go_back_to_game_btn)
	Button mBackToGameButton;
	@InjectResource(R.string.back_to_game)
	String mBackToGameText;

	@InjectView(R.id.chat_game_information_container_ll)
	LinearLayout mGameInformationContainerLl;
	@InjectView(R.id.chat_game_information_tv)
	TextView mChatInfoStatusTv;
	private boolean mKeyboardVis;
	private boolean mEmoticonsKeyboardVis;
	@InjectView(R.id.chat_information_close_iv)
	ImageView mChatInfoCloseIv;
	@InjectView(R.id.chat_game_information_waiting_view)
	ChatWaitingView mChatInfoWaitingView;
	@InjectView(R.id.chat_game_information_emoticon_iv)
	ImageView mChatInfoEmoticonIv;

	/**
	 * Created at field initialisation, so it posts to the looper of the thread that builds the
	 * fragment. It drives the 30-second list refresh.
	 */
	private Handler mTimeRefreshHandler = new Handler();
	/**
	 * Time interval after which the chat list is refreshed
	 */
	public static final long REFRESH_DELAY_MILLIS = 30 * 1000;

	/**
	 * These values tell showGameInformationView which parts of the information banner to show;
	 * values 4 and 5 are used only inside this class.
	 */
	public static final int INFORMATION_TYPE__REJECTED_INVITATION = 0;
	public static final int INFORMATION_TYPE__STATUS = 1;
	public static final int INFORMATION_TYPE__WAITING = 2;
	public static final int INFORMATION_TYPE__CANCEL = 3;
	private static final int INFORMATION_TYPE__WAITING_WITH_CANCEL = 4;
	private static final int INFORMATION_TYPE__BACK_TO_GAME = 5;

	/**
	 * One dialog fragment, made in onCreate and reused for every game question;
	 * showChatGameDialogFragment swaps its arguments.
	 */
	private ChatGameDialogFragment mChatGameDialogFragment;
	/**
	 * Asset path under "wallpapers/", kept between calls, so a chat without a wallpaper string
	 * reuses the last path that was set.
	 */
	private String mLocalPathToWallpaper;

	/**
	 * Handles the four options of the messages menu. Each option except photo opens one tab of the
	 * popup panel.
	 */
	private View.OnClickListener mRadioGroupListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			// A second tap on the option already checked returns early, so its panel is not hidden
			// and shown again.
			if (mSelectedRadioButton != null && v.getId() == mSelectedRadioButton.getId()) {
				return;
			}

			// All tabs are hidden first, so at most one panel is visible after the switch.
			popupWindow.hideAllTabs();

			clearCheckRadioButton();
			// Starts by assuming the popup should show; the photo branch and unknown ids set it
			// back to false.
			mShowEmoticonsKeyboard = true;
			switch (v.getId()) {
				case R.id.msgs_menu_show_emoticons_tv:
					mSelectedRadioButton = mMsgsMenuShowEmoticonsRbtn;
					popupWindow.showEmoticons();
					break;
				case R.id.msgs_menu_send_photo_tv:
					mSelectedRadioButton = mMsgsMenuSendPhotoRbtn;
					// The photo option is unchecked at once because it opens the gallery, not a
					// panel. mSelectedRadioButton becomes null again, so the next photo tap is not
					// dropped as a repeat.
					clearCheckRadioButton();
					callGallery();
					mShowEmoticonsKeyboard = false;
					if (getTalkIoActivity() != null) {
						getTalkIoActivity().trackEvent("Chat_UI_Action", "Chat_Element_Tap", "Upload_Picture_Chat");
					}
					break;
				case R.id.msgs_menu_send_badge_tv:
					mSelectedRadioButton = mMsgsMenuSendBadgeRbtn;
					popupWindow.showBadges();
					break;
				case R.id.msgs_menu_break_ice_tv:
					mSelectedRadioButton = mMsgsMenuBreakIceRbtn;
					popupWindow.showBreakIce();
					break;
				default:
					mShowEmoticonsKeyboard = false;
					break;
			}
			// Shows the popup with the keyboard, or dismisses it, according to the flag left by
			// the switch.
			showEmoticonsKeyboard(mShowEmoticonsKeyboard);
		}
	};

	/**
	 * Refreshes the adapter if one exists; the sticky refresh handler removes any pending post of
	 * it from the list view.
	 */
	private final Runnable mRefreshChatList = new Runnable() {
		@Override
		public void run() {
			if (mChatListAdapter != null) mChatListAdapter.refresh();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.chat_fragment, container, false);

		setupUI(view);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The inner ListView gets the adapter later, in setUpAdapters, which runs in
		// onActivityCreated.
		chatMessagesList = mPullToRefreshListView.getRefreshableView();
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pulling from the top asks for archive messages from the adapter's last message
				// hash. onRefreshComplete is called when RefreshChatStickyUiEvent arrives.
				startRefreshOfChatFromArchive();
			}
		});
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

		// Any editor action, including the keyboard's send or done key, sends the text and
		// consumes the action.
		mChatTextToSend.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				sendTextMessage();
				return true;
			}
		});
		// Builds the popup here, because the listeners and lifecycle methods that follow
		// dereference it.
		prepareShowingKeyboard();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Made once per fragment instance and reused for every game question.
		mChatGameDialogFragment = new ChatGameDialogFragment();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Adapters must come before listeners: setUpListeners registers a DataSetObserver on
		// mChatListAdapter, which is null until setUpAdapters runs.
		setUpAdapters();
		setUpListeners();
		excludeViewsFromHidingKeyboard();
	}

	@Override
	@SuppressLint("NewApi")
	public void onPause() {
		super.onPause();
		// Closes the game dialog and menus, marks the chat hidden, then stops bus delivery, layout
		// callbacks and the refresh timer.
		hideChatGameFragment(false);
		saveOldChatData();
		EventBus.getDefault().unregister(this);
		// The layout listener is removed while paused; onResume adds it again through
		// checkKeyboardHeight.
		parentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(observer);
		stopRefreshingList();
		if (mChatWallpaperImageView != null) {
			Drawable drawable = mChatWallpaperImageView.getDrawable();
			if (drawable != null) {
				if (drawable instanceof BitmapDrawable) {
					Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
					if (bitmap != null) {
						// Clears the ImageView so it no longer holds the wallpaper bitmap while
						// paused. refreshWallpaper loads it again on resume when a chat is set.
						mChatWallpaperImageView.setImageBitmap(null);
					}
				}
			}
		}
	}

	/**
	 * Marks the current chat inactive and posts that its id is no longer shown. setChatId calls it
	 * before changing mChatId, so the event carries the previous id.
	 */
	private void saveOldChatData() {
		if (mChat != null) mChat.setActive(false);
		EventBus.getDefault().post(new Events.SetChatShowEvent(mChatId, false));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Adds the layout listener to parentLayout again after onPause removed it.
		checkKeyboardHeight(parentLayout);
		// Sticky registration delivers sticky events posted while the fragment was paused, such as
		// a chat refresh or an avatar change.
		EventBus.getDefault().registerSticky(this);

		refreshChat();
		// Starts the self-repeating 30-second list refresh that onPause stops.
		startRefreshingList();
	}

	/**
	 * Redraws the chat for the current id. mViewInitialized stays false until the delayed block
	 * ends, so the sticky refresh handler leaves its event in the bus until then.
	 * refreshDialog(true) on the activity here is paired with refreshDialog(false) at the end of
	 * the delayed block.
	 */
	public void refreshChat() {
		EventBus.getDefault().post(new Events.SetChatShowEvent(mChatId, true));
		getView().refreshDrawableState();
		mViewInitialized = false;
		if (getTalkIoActivity() != null) {
			getTalkIoActivity().refreshDialog(true);
		}
		if (mChat != null) {
			refreshWallpaper();
		}
		// The delayed work runs 450 ms later and stops if the fragment has left its activity or no
		// chat is set.
		getView().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getActivity() == null) return;
				if (mChat == null) return;
				hideEmoticonKeyboardWithRadioButtons();
				if (mChat != null) {
					mChat.setActive(true);
					if (mChat.isEmpty()) {
						// An empty chat requests its archive with a null hash, unlike the pull
						// refresh, which passes the last message hash.
						EventBus.getDefault().post(new Events.StartGetChatArchiveEvent(mChatId, null, true));
					}
					mChat.setGameMessagesCount(0);
				}
				// Makes a new popup and adds the layout listener again, because the popup is
				// rebuilt on every refresh.
				prepareShowingKeyboard();
				// Every game banner, dialog and cancel button is cleared first, so handleChatGame
				// below draws the game state from a blank screen.
				hideChatGameInvitation();
				ViewUtils.showView(mGameInformationContainerLl, false);
				hideChatGameFragment(false);
				hideGameInformationView();
				closeAllGameView();
				if (mChat.getGame() != null) {
					LogUtils.LOGD(TAG, "onResume, game: mChat.getGame() = " + mChat.getGame());
					LogUtils.LOGD(TAG, "onResume, game: status=" + mChat.getGame().status);
					handleChatGame(mChat.getGame().status);
				}
				// Brings the popup's panels and game counter in line with the chat.
				popupWindow.showStateFromChat(mChat);
				popupWindow.refreshGameCounter(mChat);
				mViewInitialized = true;
				// A refresh that arrived during the delay was left in the bus: it is taken now.
				Events.RefreshChatStickyUiEvent pending = EventBus.getDefault().getStickyEvent(Events.RefreshChatStickyUiEvent.class);
				if (pending != null) onEventMainThread(pending);
				if (getTalkIoActivity() != null) {
					getTalkIoActivity().refreshDialog(false);
				}
			}
		}, 350 + 100);
	}

	/**
	 * Gates RefreshChatStickyUiEvent handling; refreshChat sets it false and its delayed block
	 * sets it true.
	 */
	private boolean mViewInitialized;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

		switch (requestCode) {
			// picture selected from gallery
			case TalkIoActivity.SELECT_PHOTO_REQUEST_CODE:
				if (resultCode == Activity.RESULT_OK) {
					Uri selectedImage = imageReturnedIntent.getData();
					String[] filePathColumn = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE};
					// Asks MediaStore for the file path and MIME type of the picked image. A null
					// cursor, an empty cursor or a non-image type ends without posting anything.
					Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
					if (cursor != null) {
						if (!cursor.moveToFirst()) {
							cursor.close();
							return;
						}

						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						final String mimeType = cursor.getString(cursor.getColumnIndex(filePathColumn[1]));
						if (mimeType == null || !mimeType.startsWith("image")) {
							cursor.close();
							return;
						}

						String filePath = cursor.getString(columnIndex);
						cursor.close();
						File selectedFile = new File(filePath);
						// The size check runs only when the file exists. The limit is 5 * 1048576
						// = 5,242,880 bytes, so a 6,000,000-byte file shows a toast and stops. If
						// the path does not exist, the check is skipped and the upload is still
						// posted.
						if (selectedFile.exists()) {
							final int MEGABYTE = 1024 * 1024;
							if (selectedFile.length() > (long) (5) * MEGABYTE) {
								Toast.makeText(mContext, getString(R.string.image_file_to_large, String.valueOf(5)), Toast.LENGTH_LONG).show();
								if (getTalkIoActivity() != null) {
									getTalkIoActivity().refreshDialog(false);
								}
								return;
							}
						}

						// The upload event gets the File under "message_media_id" and the chat id
						// as a string under "chat_id".
						Bundle myData = new Bundle();
						myData.putSerializable("message_media_id", new File(filePath));
						myData.putString("chat_id", String.valueOf(mChatId));
						EventBus.getDefault().post(new Events.StartUploadImageEvent(myData));
						if (getTalkIoActivity() != null) {
							getTalkIoActivity().refreshDialog(true);
						}
					}
				}

				break;

			default:
				break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		LogUtils.LOGD(TAG, "onStart=" + mChat);

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Applies the keyboard_height dimension (used only if it is above 100 px), builds a new popup
	 * of that height, and attaches the layout listener to the fragment's root view.
	 */
	private void prepareShowingKeyboard() {
		float popUpheight = getResources().getDimension(R.dimen.keyboard_height);
		changeKeyboardHeight((int) popUpheight);
		enablePopUpView();
		checkKeyboardHeight(getView());
	}

	/**
	 * Unchecks the selected option and closes the popup panel.
	 */
	private void hideEmoticonKeyboardWithRadioButtons() {
		clearCheckRadioButton();
		popupWindow.dismiss();
	}

	/**
	 * Estimates the soft keyboard from the root view height minus the bottom of the visible window
	 * frame. For example, a root of 1920 px with a visible bottom of 1100 gives 820: the keyboard
	 * counts as visible and 820 becomes keyboardHeight. A visible bottom of 1920 gives 0: it
	 * counts as hidden.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener observer = new ViewTreeObserver.OnGlobalLayoutListener() {

		@SuppressWarnings("deprecation")
		@Override
		public void onGlobalLayout() {

			Rect r = new Rect();
			parentLayout.getWindowVisibleDisplayFrame(r);

			int screenHeight = parentLayout.getRootView().getHeight();
			int heightDifference = screenHeight - (r.bottom);

			// A shrink of over 20 px since the last pass, for example 820 to 0, closes the panel
			// unless an option has asked for it to stay.
			if (previousHeightDifference - heightDifference > 20) {
				if (!mShowEmoticonsKeyboard) {
					hideEmoticonKeyboardWithRadioButtons();
				}
			}

			previousHeightDifference = heightDifference;
			if (heightDifference > 100) {
				isKeyBoardVisible = true;

				if (popupWindow != null && popupWindow.isShowing()) {
					// The popup is resized to keyboardHeight as stored before this pass; this
					// pass's height is stored just below.
					if (popupWindow.getHeight() != keyboardHeight) {

						popupWindow.update(popupWindow.getWidth(), keyboardHeight);
					}
				}
				changeKeyboardHeight(heightDifference);

				// Shows the popup again after the keyboard opens, when a menu option asked for it.
				if (mShowEmoticonsKeyboard) {
					showEmoticonsKeyboard(true);
				}
			} else {
				isKeyBoardVisible = false;
				// With no keyboard the panel flag is cleared too, so the popup closes with the
				// keyboard.
				mShowEmoticonsKeyboard = false;
				hideEmoticonKeyboardWithRadioButtons();
			}

		}
	};

	/**
	 * Removing the listener before adding it keeps it registered at most once per
	 * ViewTreeObserver, even though onResume and prepareShowingKeyboard both call this.
	 */
	private void checkKeyboardHeight(View parentLayout) {
		if (parentLayout != null && parentLayout.getViewTreeObserver() != null) {
			parentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(observer);
			parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(observer);
		}
	}

	/**
	 * Does nothing until setUpAdapters has created the adapter.
	 */
	private void startRefreshOfChatFromArchive() {
		if (mChatListAdapter != null) {
			final String latestHash = mChatListAdapter.getLastMessageHash();
			EventBus.getDefault().post(new Events.StartGetChatArchiveEvent(mChatId, latestHash, false));
		}
	}

	/**
	 * sourceText is read as HTML, so its markup styles the banner text.
	 */
	private void setStyledMsg(TextView styledTv, String sourceText) {
		styledTv.setText(Html.fromHtml(sourceText));
	}


	/**
	 * Show view with information that current user was invited
	 * to play game.
	 */
	public void showChatGameInvitation(String gameInvitation, String userName, String gameName) {
		// Only gameInvitation is shown. Chat games are disabled in the popup while the invitation
		// is visible; hideGameInformationView or a reject turns them back on.
		ViewUtils.showView(mChatGameInvitationContainerLl, true);
		ViewUtils.showView(mChatGameInvitationShadow, true);
		popupWindow.setEnableChatGames(false);
		setStyledMsg(mChatGameInvitationTv, gameInvitation);
	}

	public void hideChatGameInvitation() {
		ViewUtils.showView(mChatGameInvitationContainerLl, false);
		ViewUtils.showView(mChatGameInvitationShadow, false);
	}

	/**
	 * If any of the three strings is empty, no dialog opens.
	 */
	public void showWouldYouRatherGameQuestion(String wouldYouRatherQuestion, String wouldYouRatherFirstAnswer, String wouldYouRatherSecondAnswer) {
		if (TextUtils.isEmpty(wouldYouRatherQuestion) || TextUtils.isEmpty(wouldYouRatherFirstAnswer) || TextUtils.isEmpty(wouldYouRatherSecondAnswer)) return;
		Bundle bundle = new Bundle();
		bundle.putInt(ChatGameDialogFragment.CHAT_GAME_TYPE, Constants.TYPE_WYR);
		bundle.putString(ChatGameDialogFragment.CHAT_GAME_WYR_QUESTION, wouldYouRatherQuestion);
		bundle.putString(ChatGameDialogFragment.CHAT_GAME_WYR_FIRST_ANSWER, wouldYouRatherFirstAnswer);
		bundle.putString(ChatGameDialogFragment.CHAT_GAME_WYR_SECOND_ANSWER, wouldYouRatherSecondAnswer);
		showChatGameDialogFragment(bundle);

	}

	public void showWhoAmIGameQuestion(String whoAmIQuestion) {
		if (TextUtils.isEmpty(whoAmIQuestion)) return;
		Bundle bundle = new Bundle();
		bundle.putInt(ChatGameDialogFragment.CHAT_GAME_TYPE, Constants.TYPE_WAI);
		bundle.putString(ChatGameDialogFragment.CHAT_GAME_WAI_QUESTION, whoAmIQuestion);
		showChatGameDialogFragment(bundle);
	}

	/**
	 * One dialog fragment is reused. Once it has arguments, they are replaced in place with clear
	 * and putAll, because setArguments may not be called on a fragment that is already added.
	 */
	private void showChatGameDialogFragment(Bundle bundle) {
		if (mChatGameDialogFragment == null) {
			mChatGameDialogFragment = new ChatGameDialogFragment();
		}
		Bundle args = mChatGameDialogFragment.getArguments();
		if (args == null) {
			mChatGameDialogFragment.setArguments(bundle);
		} else {
			args.clear();
			args.putAll(bundle);
		}

		// The dialog is shown only if it has no Dialog yet; refreshDialog then redraws it from the
		// new arguments in both cases.
		if (mChatGameDialogFragment.getDialog() == null) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			mChatGameDialogFragment.show(ft, "dialog");
		}

		mChatGameDialogFragment.refreshDialog();
	}

	/**
	 * Also closes the keyboard and the messages menu, whether or not the dialog was dismissed.
	 */
	public void hideChatGameFragment(boolean hideEvenIfHidden) {
		if (mChatGameDialogFragment != null) {
			// With hideEvenIfHidden true the dialog is dismissed even when it is not visible.
			if (mChatGameDialogFragment.isVisible() || hideEvenIfHidden) mChatGameDialogFragment.dismiss();
		}
		collapseAll();
	}

	/**
	 * Hides the soft keyboard through the activity and closes the messages menu and its popup.
	 */
	private void collapseAll() {
		if (getTalkIoActivity() != null) getTalkIoActivity().hideSoftKeyboard();
		hideChatMsgsMenu();
	}

	/**
	 * Turns a game status into screen state. A revoked invitation posts RevokeGameInvitationEvent,
	 * so its handler shows the same toast as a live revocation. Unknown statuses change nothing.
	 */
	private void handleChatGame(int gameStatus) {
		switch (gameStatus) {

			// invitation waiting for approval
			case Constants.STATUS_INVITATION:
				renderInvitation();
				break;

			// invitation canceled
			case Constants.STATUS_INVITATION_REVOKED:
				EventBus.getDefault().post(new Events.RevokeGameInvitationEvent(mChat.getChatId(), mChat.getGame().type));
				break;

			// questions to answer
			case Constants.STATUS_IN_PROGRESS:
				renderQuestions();
				break;

			// game canceled
			case Constants.STATUS_CANCELED:
				cancelGame();
				break;

			default:
				break;
		}
	}

	/**
	 * Posts one run. The runnable posts itself again, so it repeats every 30 s until
	 * stopRefreshingList removes it.
	 */
	private void startRefreshingList() {
		mTimeRefreshHandler.postDelayed(mRefreshRunnable, REFRESH_DELAY_MILLIS);
	}

	private void stopRefreshingList() {
		if (mTimeRefreshHandler != null) {
			mTimeRefreshHandler.removeCallbacks(mRefreshRunnable);
		}
	}

	/**
	 * Schedules the next run first, then notifies the adapter. A non-empty list gets
	 * notifyDataSetChanged, which also triggers the auto-scroll observer, so every 30 s the list
	 * scrolls to its last row 700 ms later.
	 */
	private final Runnable mRefreshRunnable = new Runnable() {
		@Override
		public void run() {
			startRefreshingList();

			if (mChatListAdapter.isEmpty()) {
				mChatListAdapter.notifyDataSetInvalidated();
			} else {
				mChatListAdapter.notifyDataSetChanged();
			}
		}
	};

	private void setUpListeners() {
		mChatShowMsgsMenuTglBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flips the menu state and mirrors it on the toggle image.
				isShowMsgsMenuChecked = !isShowMsgsMenuChecked;
				mChatShowMsgsMenuTglBtn.setChecked(isShowMsgsMenuChecked);
				clearCheckRadioButton();
				// The popup stays only if it is already showing and the menu is now open. Opening
				// the menu never shows the popup by itself, and closing it always dismisses the
				// popup.
				showEmoticonsKeyboard(popupWindow.isShowing() && isShowMsgsMenuChecked);
				ViewUtils.showView(mMsgsMenuContainerFl, isShowMsgsMenuChecked);
			}
		});
		mMsgsMenuBreakIceRbtn.setOnClickListener(this);
		mLeaveChatTextView.setOnClickListener(this);
		mSeeProfileTv.setOnClickListener(this);
		mReportUserTv.setOnClickListener(this);
		mSendButton.setOnClickListener(this);
		mChatGameAcceptInvitationBtn.setOnClickListener(this);
		mChatGameRejectInvitationBtn.setOnClickListener(this);
		mChatInfoCancelSendingInvitationBtn.setOnClickListener(this);
		mChatInfoCloseIv.setOnClickListener(this);
		mMsgsMenuShowEmoticonsRbtn.setOnClickListener(mRadioGroupListener);
		mMsgsMenuSendPhotoRbtn.setOnClickListener(mRadioGroupListener);

		mMsgsMenuSendBadgeRbtn.setOnClickListener(mRadioGroupListener);
		mMsgsMenuBreakIceRbtn.setOnClickListener(mRadioGroupListener);

		mBackToGameButton.setOnClickListener(this);

		// Tapping the input closes the popup and the messages menu and opens the soft keyboard if
		// it is hidden.
		mChatTextToSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearCheckRadioButton();

				if (popupWindow.isShowing()) {
					mShowEmoticonsKeyboard = false;
					popupWindow.dismiss();
				}
				if (!isKeyBoardVisible) {
					showSoftKeyboard();
				}
				hideChatMsgsMenu();
			}
		});
		// Each onChanged schedules a scroll to the last row after 700 ms; invalidation does not
		// scroll.
		mChatListAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				// auto-scroll
				mPullToRefreshListView.postDelayed(new Runnable() {
					@Override
					public void run() {
						chatMessagesList.setSelection(chatMessagesList.getCount() - 1);
					}
				}, SCROLL_LIST_DELAY);
			}

			@Override
			public void onInvalidated() {
				super.onInvalidated();
			}
		});
	}

	/**
	 * toggleSoftInput flips the keyboard state, so the call is made only while the layout listener
	 * reports the keyboard hidden.
	 */
	public void showSoftKeyboard() {
		if (getActivity() != null && !isKeyBoardVisible) {
			InputMethodManager systemService = (InputMethodManager) getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			systemService.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * Unchecks the current option and forgets it, so any option can be chosen next.
	 */
	protected void clearCheckRadioButton() {
		if (mSelectedRadioButton != null) {
			mSelectedRadioButton.setChecked(false);
			mSelectedRadioButton = null;
		}
	}

	/**
	 * True opens the soft keyboard and shows the popup at the bottom of the fragment view.
	 * INPUT_METHOD_NOT_NEEDED lets the popup cover the keyboard area without taking input. False
	 * dismisses it.
	 */
	private void showEmoticonsKeyboard(boolean showKeyboardForce) {

		if (showKeyboardForce) {
			showSoftKeyboard();
			mShowEmoticonsKeyboard = true;
			popupWindow.update();
			popupWindow.showAtLocation(getView(), Gravity.BOTTOM, 0, 0);
			popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
		} else {
			popupWindow.dismiss();
			mShowEmoticonsKeyboard = false;
		}
	}

	/**
	 * Runs in onActivityCreated, after the views are injected; isExcludedFromHidingKeyboard reads
	 * this set.
	 */
	private void excludeViewsFromHidingKeyboard() {
		mExcludedViews.add(mMsgsMenuSendPhotoRbtn.getId());
		mExcludedViews.add(mMsgsMenuShowEmoticonsRbtn.getId());
		mExcludedViews.add(mMsgsMenuSendBadgeRbtn.getId());
		mExcludedViews.add(mMsgsMenuBreakIceRbtn.getId());
		mExcludedViews.add(mChatShowMsgsMenuTglBtn.getId());
		mExcludedViews.add(mSendButton.getId());
		mExcludedViews.add(mBackToGameButton.getId());

		mExcludedViews.add(mChatInfoCancelSendingInvitationBtn.getId());
		mExcludedViews.add(mChatGameAcceptInvitationBtn.getId());
		mExcludedViews.add(mChatGameRejectInvitationBtn.getId());

	}

	/**
	 * The cast needs a TalkIoActivity host. If setChatId ran before the view existed, the stored
	 * id is applied to the new adapter here.
	 */
	private void setUpAdapters() {
		mChatListAdapter = new ChatListAdapter((TalkIoActivity) getActivity());
		chatMessagesList.setAdapter(mChatListAdapter);

		if (getChatId() != null) {
			mChatListAdapter.setChat(getChatId());
			setEnableOrDisableSendingMessages(getChatId());
		}
	}

	/**
	 * Ignores ids of other chats. Input, send button and photo row are enabled only while the chat
	 * status is CHAT_IN_PROGRESS. The menu toggle also needs uploadEnabled: in progress with
	 * uploadEnabled false enables text and send but disables the toggle.
	 */
	public void setEnableOrDisableSendingMessages(int chatId) {
		if (chatId == getChatId()) {
			Chat chat = TalkIoApplication.getInstance().getChatManager().getChat(getChatId());
			if (chat != null) {
				boolean enabled = chat.getChatStatus() == Chat.ChatStatus.CHAT_IN_PROGRESS;
				if (mChatTextToSend != null) {
					mChatTextToSend.setEnabled(enabled);
				}
				if (mSendButton != null) {
					mSendButton.setEnabled(enabled);
				}
				if (mTextPhotoLinearLayout != null) {
					mTextPhotoLinearLayout.setEnabled(enabled);
				}
				if (TalkIoApplication.getInstance().getSessionManager() != null
					&& TalkIoApplication.getInstance().getSessionManager().getSettings() != null
					&& mChatShowMsgsMenuTglBtn != null) {
					mChatShowMsgsMenuTglBtn.setEnabled(!(TalkIoApplication.getInstance().getSessionManager().getSettings().uploadEnabled) || !enabled ? false : true);
				}
			} else {
				LogUtils.LOGW(TAG, "Chat is null for chatId:" + chatId);
			}
		}
	}

	/**
	 * The picked image returns to onActivityResult with SELECT_PHOTO_REQUEST_CODE; with no picker
	 * app a toast is shown instead.
	 */
	private void callGallery() {
		try {
			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
			photoPickerIntent.setType("image/*");
			startActivityForResult(photoPickerIntent, TalkIoActivity.SELECT_PHOTO_REQUEST_CODE);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getActivity(), R.string.gallery_not_found, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The first switch picks the banner parts for the information type, the second picks the icon
	 * for the game type, and the text is read as HTML. The back-to-game button is hidden unless
	 * the type is BACK_TO_GAME, and an unknown type leaves the other parts as they were.
	 */
	private void showGameInformationView(int gameType, int informationType, String informationText) {
		ViewUtils.showView(mGameInformationContainerLl, true);
		ViewUtils.showView(mBackToGameButton, false);
		switch (informationType) {

			case INFORMATION_TYPE__REJECTED_INVITATION:
				ViewUtils.showView(mChatInfoWaitingView, false);
				ViewUtils.showView(mChatInfoEmoticonIv, true);
				ViewUtils.showView(mChatInfoCloseIv, false);
				ViewUtils.showView(mChatInfoCancelSendingInvitationBtn, true);
				break;
			case INFORMATION_TYPE__STATUS:
				ViewUtils.showView(mChatInfoWaitingView, false);
				ViewUtils.showView(mChatInfoEmoticonIv, true);
				ViewUtils.showView(mChatInfoCloseIv, true);
				ViewUtils.showView(mChatInfoCancelSendingInvitationBtn, false);
				break;
			case INFORMATION_TYPE__WAITING:
				ViewUtils.showView(mChatInfoWaitingView, true);
				ViewUtils.showView(mChatInfoEmoticonIv, false);
				ViewUtils.showView(mChatInfoCloseIv, false);
				ViewUtils.showView(mChatInfoCancelSendingInvitationBtn, false);
				break;
			case INFORMATION_TYPE__CANCEL:
				ViewUtils.showView(mChatInfoWaitingView, false);
				ViewUtils.showView(mChatInfoEmoticonIv, false);
				ViewUtils.showView(mChatInfoCloseIv, true);
				ViewUtils.showView(mChatInfoCancelSendingInvitationBtn, false);
				break;
			case INFORMATION_TYPE__WAITING_WITH_CANCEL:
				ViewUtils.showView(mChatInfoWaitingView, true);
				ViewUtils.showView(mChatInfoEmoticonIv, false);
				ViewUtils.showView(mChatInfoCloseIv, false);
				ViewUtils.showView(mChatInfoCancelSendingInvitationBtn, true);
				// A sent invitation also puts a cancel button for that game type into the popup
				// panel.
				popupWindow.showCancelButtonInEmoticonsContainer(true, true, gameType);
				break;
			case INFORMATION_TYPE__BACK_TO_GAME:
				ViewUtils.showView(mChatInfoWaitingView, false);
				ViewUtils.showView(mChatInfoEmoticonIv, true);
				ViewUtils.showView(mChatInfoCloseIv, false);
				ViewUtils.showView(mChatInfoCancelSendingInvitationBtn, false);
				ViewUtils.showView(mBackToGameButton, true);
				break;
			default:
				break;

		}
		switch (gameType) {
			case Constants.TYPE_WYR:
				mChatInfoEmoticonIv.setImageResource(R.drawable.chat_games_would_you_rather);
				break;
			case Constants.TYPE_WAI:
				mChatInfoEmoticonIv.setImageResource(R.drawable.chat_games_who_am_i_ico);
				break;
			case Constants.TYPE_IF:
				mChatInfoEmoticonIv.setImageResource(R.drawable.chat_games_crazy_quiz);
				break;
			case Constants.TYPE_WAIT_FOR_APPROVAL:
				mChatInfoEmoticonIv.setImageResource(R.drawable.chat_games_crazy_quiz);
				break;
			default:
				break;
		}
		mChatInfoStatusTv.setText(Html.fromHtml(informationText));
	}

	/**
	 * Hides the banner and enables chat games in the popup again.
	 */
	private void hideGameInformationView() {
		ViewUtils.showView(mGameInformationContainerLl, false);
		popupWindow.setEnableChatGames(true);
	}

	/**
	 * The flag is cleared before the keyboard hides, so the layout listener does not show the
	 * popup again as the keyboard closes.
	 */
	private void hideKeyboard() {
		mShowEmoticonsKeyboard = false;
		if (getTalkIoActivity() != null) {
			getTalkIoActivity().hideSoftKeyboard();
		}
		popupWindow.dismiss();
	}

	/**
	 * Shared handler for every button registered with this fragment as its listener.
	 */
	@Override
	public void onClick(final View v) {
		JSONObject properties;
		switch (v.getId()) {

			case R.id.chat_send_tv:
				sendTextMessage();
				break;
			case R.id.chat_information_close_iv:
				// Closing the banner of a pending invitation marks the game canceled here and
				// posts a cancel. For a revoked or canceled game, the game is removed from the
				// chat. Every branch resets the game message counter.
				if (mChat.getGame() != null) {
					if (mChat.getGame().status == Constants.STATUS_INVITATION) {
						mChat.getGame().status = Constants.STATUS_CANCELED;
						EventBus.getDefault().post(new Events.SendGameCancelEvent(mChatId, mChat.getGame().gameId));
					} else if (mChat.getGame().status == Constants.STATUS_INVITATION_REVOKED) {
						mChat.setGame(null);
					} else if (mChat.getGame().status == Constants.STATUS_CANCELED) {
						mChat.setGame(null);
					}
					mChat.setGameMessagesCount(0);
				}
				hideGameInformationView();
				break;

			case R.id.cancel_sending_chat_invitation_game_btn:
				cancelGameInvitation();
				break;
			case R.id.go_back_to_game_btn:
				hideGameInformationView();
				renderQuestions();
				break;

			// Accepting hides the banner, posts the acceptance and adds that game's cancel button
			// to the popup panel.
			case R.id.accept_chat_invitation_game_btn:
				hideChatGameInvitation();
				sendGameInvitationResponse(true);
				if (mChat.getGame() != null) {
					popupWindow.showCancelButtonInEmoticonsContainer(true, false, mChat.getGame().type);
				}
				break;

			// Rejecting enables chat games again before posting the refusal.
			case R.id.reject_chat_invitation_game_btn:
				popupWindow.setEnableChatGames(true);
				sendGameInvitationResponse(false);
				hideChatGameInvitation();
				mChat.setGameMessagesCount(0);
				break;
			case R.id.msgs_menu_send_photo_tv:
				clearCheckRadioButton();
				hideKeyboard();
				if (getTalkIoActivity() != null) {
					getTalkIoActivity().trackEvent("Chat_UI_Action", "Chat_Element_Tap", "Upload_Picture_Chat");
				}
				callGallery();
				break;

			case R.id.chat_see_profile_tv:
				if (getTalkIoActivity() != null) {
					getTalkIoActivity().trackEvent("Chat_UI_Action", "Context_Menu_Element_Tap", "See_Profile_Context_Menu_Chat");
				}
				((TalkIoActivity) getActivity()).showUserProfileFragment(mChat.getUserId());
				showSideMenu(false);
				if (getTalkIoActivity() != null) {
					getTalkIoActivity().hideSoftKeyboard();
				}
				break;

			// Posts CloseChatFragmentEvent, which this fragment handles by popping the back stack,
			// then the close-chat and list-refresh events. The chat id is also tracked as an
			// analytics property, and a JSON failure is only logged.
			case R.id.chat_leave_tv:
				if (getTalkIoActivity() != null) {
					getTalkIoActivity().trackEvent("Chat_UI_Action", "Context_Menu_Element_Tap", "Exit_Context_Menu_Chat");
				}
				EventBus.getDefault().post(new Events.CloseChatFragmentEvent(getChatId()));
				showSideMenu(false);
				EventBus.getDefault().post(new Events.CloseChatEvent(getChatId()));
				EventBus.getDefault().post(new Events.RefreshChatListEvent());
				try {
					properties = new JSONObject();
					properties.put("chatId", getChatId());
					((TalkIoActivity) getActivity()).getMixpanel().track("TouchChatClose", properties);
				} catch (JSONException e) {
					LogUtils.LOGE(TAG, "MixPanel error", e);
				}
				if (getTalkIoActivity() != null) {
					getTalkIoActivity().hideSoftKeyboard();
				}
				break;
			case R.id.chat_report_user_tv:
				if (getTalkIoActivity() != null) {
					getTalkIoActivity().trackEvent("Chat_UI_Action", "Context_Menu_Element_Tap", "Report_User_Context_Menu_Chat");
				}
				showReportUserDialog();
				showSideMenu(false);
				if (getTalkIoActivity() != null) {
					getTalkIoActivity().hideSoftKeyboard();
				}
				break;

			case R.id.chat_game_answer_yes_btn:
				sendGameYesNoAnswer(Constants.YES_GAME_ANSWER);
				break;

			case R.id.chat_game_answer_no_btn:
				sendGameYesNoAnswer(Constants.NO_GAME_ANSWER);
				break;
		}
	}

	/**
	 * Does nothing when the chat has no game; otherwise posts the cancel and resets the game
	 * message counter.
	 */
	public void cancelGameInvitation() {
		if (mChat.getGame() != null) {
			LogUtils.LOGD(TAG, "cancelGameInvitation");
			EventBus.getDefault().post(new Events.SendGameCancelEvent(mChatId, mChat.getGame().gameId));
			mChat.setGameMessagesCount(0);
		}
	}

	/**
	 * Posts the accept or reject answer with the chat and game id; does nothing without a game.
	 */
	private void sendGameInvitationResponse(boolean accepted) {
		if (mChat.getGame() != null) {
			EventBus.getDefault().post(new Events.SendGameInvitationResponseEvent(mChat, mChat.getGame().gameId, accepted));
		}
	}

	/**
	 * The answer goes with mCurrentQuestionId, the question last shown by renderQuestions.
	 */
	private void sendGameYesNoAnswer(Integer answer) {
		EventBus.getDefault().post(new Events.SendGameAnswerEvent(mChat, mCurrentQuestionId, answer));
	}

	protected void sendGameStringAnswer(String answer) {
		EventBus.getDefault().post(new Events.SendGameAnswerEvent(mChat, mCurrentQuestionId, answer));
	}

	/**
	 * Copies the abuse map into a SparseArray, which keeps keys in ascending order, so list
	 * position maps back to an abuse id through keyAt. For example {7:"Spam", 2:"Rude"} lists
	 * "Rude", "Spam", and tapping position 1 reports id 7. With no abuse data no dialog opens.
	 */
	private void showReportUserDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(mContext.getString(R.string.report_user_dialog_title));
		final AbusesGson abusesGson = TalkIoApplication.getInstance().getSessionManager().getAbuses();
		if (abusesGson != null) {
			Map<Integer, String> abuses = abusesGson.chat;
			final SparseArray<String> abusesSparseArray = new SparseArray<String>(abuses.size());

			for (Map.Entry<Integer, String> entry : abuses.entrySet()) {
				abusesSparseArray.put(entry.getKey(), entry.getValue());
			}

			String[] abusesReasons = new String[abuses.size()];
			for (int i = 0; i < abusesSparseArray.size(); i++) {
				int key = abusesSparseArray.keyAt(i);
				abusesReasons[i] = abusesSparseArray.get(key);
			}

			builder.setItems(abusesReasons, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					int abuseId = abusesSparseArray.keyAt(which);
					getTalkIoActivity().trackEvent("Chat_UI_Action", "Report_Menu_Element_Tap", "Report_User_" + abuseId);
					EventBus.getDefault().post(new Events.ReportAbuseChatEvent(mChatId, abuseId));
				}
			});
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					if (getTalkIoActivity() != null) {
						getTalkIoActivity().trackEvent("Chat_UI_Action", "Report_Menu_Element_Tap", "Cancel_User_Report_Chat");
					}
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Blank input is ignored; the field is cleared before the message event is posted.
	 */
	private void sendTextMessage() {
		String message = mChatTextToSend.getText().toString();
		if (!TextUtils.isEmpty(message)) {
			mChatTextToSend.setText("");
			EventBus.getDefault().post(new Events.SendMessageEvent(getChatId(), message));
		}
	}

	public Integer getChatId() {
		return mChatId;
	}

	/**
	 * Order matters: the old chat is marked hidden under its own id first, then the new id is
	 * stored and given to the adapter, the chat lookup and the enable state.
	 */
	public void setChatId(int chatId) {
		saveOldChatData();
		mChatId = chatId;
		if (mChatListAdapter != null) mChatListAdapter.setChat(chatId);
		mChat = TalkIoApplication.getInstance().getChatManager().getChat(mChatId);
		setEnableOrDisableSendingMessages(mChatId);
	}

	@Override
	public String getActionBarStringTitle() {
		// Nickname of the chat partner, or an empty string when the chat or user is unknown.
		return (mChat != null && TalkIoApplication.getInstance().getUsersManager().getUser(mChat.getUserId()) != null) ? TalkIoApplication.getInstance().getUsersManager().getUser(mChat.getUserId()).nickname : "";
	}

	@Override
	public String getViewNameForTracking() {
		return "Chat";
	}

	/**
	 * Uses the last segment of the wallpaper string as an asset name: "x/y/blue.jpg" loads
	 * "wallpapers/blue.jpg". A missing asset is logged and the image is left unchanged.
	 */
	private void refreshWallpaper() {
		if (mChat != null) {
			String chatWallpaper = mChat.getChatWallpaper();
			LogUtils.LOGD(TAG, "chatWallpaper = " + chatWallpaper);
			if (chatWallpaper != null) {
				String[] pathSegments = chatWallpaper.split("/");
				if (pathSegments.length > 0) {
					final String wallpaperId = pathSegments[pathSegments.length - 1];
					mLocalPathToWallpaper = "wallpapers/" + wallpaperId;
				}
			}
		}
		LogUtils.LOGD(TAG, "refreshWallpaper path=" + mLocalPathToWallpaper + " iv=" + mChatWallpaperImageView);

		if (mLocalPathToWallpaper != null && mChatWallpaperImageView != null) {
			AssetManager assetManager = mContext.getAssets();
			InputStream istr;
			Bitmap bitmap = null;
			try {
				istr = assetManager.open(mLocalPathToWallpaper);
				bitmap = BitmapFactory.decodeStream(istr);
				istr.close();
				mChatWallpaperImageView.setImageBitmap(bitmap);
			} catch (IOException e) {
				LogUtils.LOGE(TAG, "", e);
			}
		}
	}

	/**
	 * Ids from excludeViewsFromHidingKeyboard; touches on these views skip the superclass keyboard
	 * hiding.
	 */
	@Override
	protected boolean isExcludedFromHidingKeyboard(int id) {
		return mExcludedViews.contains(id);
	}

	/**
	 * Heights of 100 px or less are ignored; larger ones are stored and set as the height of the
	 * emoticons container.
	 */
	private void changeKeyboardHeight(int height) {

		if (height > 100) {

			keyboardHeight = height;
			ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, keyboardHeight);
			mEmoticonsContainerLl.setLayoutParams(params);

		}
	}

	/**
	 * Creates a popup of the current keyboardHeight, bound to this fragment and the application
	 * context.
	 */
	private void enablePopUpView() {

		popupWindow = new KeyboardPopupWindow(this, getActivity().getApplicationContext(), keyboardHeight);

		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
			}
		});
	}

	/**
	 * Removes the popup cancel button for all three game types, then hides the invitation, dialog
	 * and banner.
	 */
	public void closeAllGameView() {
		LogUtils.LOGD(TAG, "closeAllGameView");
		popupWindow.showCancelButtonInEmoticonsContainer(false, false, Constants.TYPE_IF);
		popupWindow.showCancelButtonInEmoticonsContainer(false, false, Constants.TYPE_WAI);
		popupWindow.showCancelButtonInEmoticonsContainer(false, false, Constants.TYPE_WYR);
		hideChatGameInvitation();
		hideChatGameFragment(false);
		hideGameInformationView();
	}

	/**
	 * Like most handlers below, it acts only when the event's chat id matches the shown chat.
	 */
	public void onEventMainThread(Events.CancelInvitationGameEvent event) {
		if (event.chatId == mChatId) {
			hideChatGameInvitation();
			hideGameInformationView();
			popupWindow.showCancelButtonInEmoticonsContainer(false, false, event.type);
		}
	}

	/**
	 * Not filtered by chat id: the emoticon text is appended to the current input.
	 */
	public void onEventMainThread(Events.EmoticonClickedEvent emoticonClickedEvent) {
		mChatTextToSend.append(emoticonClickedEvent.mEmoticonText);
	}

	public void onEventMainThread(final Events.WaitForInterlocutorEvent event) {
		if (event.chatId == mChatId) waitForInterlocutor();
	}

	public void onEventMainThread(final Events.GameCancelEvent event) {
		if (event.chatId == mChatId) {
			cancelGame();
		}
	}

	public void onEventMainThread(final Events.ShowGameQuestionEvent event) {
		if (event.chatId == mChatId) {
			renderQuestions();
		}
	}

	/**
	 * Hides chat game dialog
	 */
	public void onEventMainThread(Events.HideGameQuestionEvent event) {
		if (event.chatId == mChatId) {
			hideChatGameFragment(true);
		}
	}

	public void onEventMainThread(Events.HideGameWaitViewEvent event) {
		if (event.chatId == mChatId) {
			hideGameInformationView();
		}
	}

	/**
	 * Back in the game dialog leaves a back-to-game banner. Its button hides the banner and calls
	 * renderQuestions to reopen the question.
	 */
	public void onEventMainThread(Events.OnChatGameDialogBackPressedEvent event) {
		showGameInformationView(event.gameType, INFORMATION_TYPE__BACK_TO_GAME, mBackToGameText);
		collapseAll();
	}

	/**
	 * Plain onEvent handlers run on the posting thread. Who-am-I answers keep the dialog open,
	 * while the answers below close it.
	 */
	public void onEvent(Events.OnYesSelectedWAIAnswerEvent event) {
		sendGameYesNoAnswer(Constants.YES_GAME_ANSWER);
	}

	public void onEvent(Events.OnNoSelectedWAIAnswerEvent event) {
		sendGameYesNoAnswer(Constants.NO_GAME_ANSWER);
	}

	public void onEvent(Events.OnFirstAnswerWYRSelectedEvent event) {
		sendGameYesNoAnswer(Constants.FIRST_GAME_ANSWER);
		hideChatGameFragment(false);
	}

	public void onEvent(Events.OnSecondAnswerWYRSelectedEvent event) {
		sendGameYesNoAnswer(Constants.SECOND_GAME_ANSWER);
		hideChatGameFragment(false);
	}

	public void onEvent(Events.OnSendAnswerIFSelectedEvent event) {
		sendGameStringAnswer(event.answer);
		hideChatGameFragment(false);
	}

	public void onEventMainThread(final Events.RefreshGameCounterEvent event) {
		if (event.chatId == mChatId) {
			popupWindow.refreshGameCounter(mChat);
		}
	}

	/**
	 * Shows the refusal text for the chat partner and removes the popup cancel button for the
	 * chat's game type.
	 */
	public void onEventMainThread(final Events.ShowGameInformationViewEvent event) {
		if (event.chatId == mChatId) {
			int userId = mChat.getUserId();
			User user = TalkIoApplication.getInstance().getUsersManager().getUser(userId);
			String infoText = TalkIoApplication.getInstance().getChatManager().getI18n().getInvitationRefusedTxt(user.sex, event.gameType, user.nickname);
			showGameInformationView(event.gameType, event.informationType, infoText);
			popupWindow.showCancelButtonInEmoticonsContainer(false, false, mChat.getGame().type);
		}
	}

	public void onEventMainThread(Events.HideGameInformationViewEvent event) {
		if (event.chatId == mChatId) {
			hideGameInformationView();
			popupWindow.showCancelButtonInEmoticonsContainer(false, false, event.gameType);
		}
	}

	public void onEventMainThread(Events.HideGameInvitationEvent event) {
		if (event.chatId == mChatId) {
			hideChatGameInvitation();
		}
	}

	/**
	 * Compares with equals, matching the chat id by value.
	 */
	public void onEventMainThread(Events.HideAllGameViewEvent event) {
		if (event.chatId.equals(mChatId)) {
			closeAllGameView();
		}
	}

	public void onEventMainThread(Events.ShowGameInvitationEvent event) {
		if (event.chatId == mChatId) {
			renderInvitation();
		}
	}

	public void onEventMainThread(Events.RevokeGameInvitationEvent event) {
		if (event.chatId == mChatId) {
			Toast.makeText(getActivity(), R.string.chat_game_cancel_invitation, Toast.LENGTH_LONG).show();
			popupWindow.showCancelButtonInEmoticonsContainer(false, false, event.gameType);
			hideChatGameInvitation();
		}
	}

	/**
	 * Closing this chat removes the fragment by popping the activity's back stack.
	 */
	public void onEventMainThread(Events.CloseChatFragmentEvent event) {
		if (mChatId == event.mChatId) {
			getActivity().getSupportFragmentManager().popBackStack();
		}
	}

	/**
	 * Shows or hides the popup cancel button as the event asks.
	 */
	public void onEventMainThread(Events.ShowWaitingForApprovalView event) {
		if (mChatId == event.chatId) {
			popupWindow.showCancelButtonInEmoticonsContainer(event.showView, false, event.gameType);
		}
	}

	/**
	 * Picks the other player: if the current user is game.from, the other is game.to, else
	 * game.from. For user 10 with from 10 and to 42, the waiting text names user 42. The question
	 * dialog is then closed.
	 */
	public void waitForInterlocutor() {
		GameGson game = mChat.getGame();
		int interlocutorId = 0;

		if (TalkIoApplication.getInstance().getSessionManager().getUserData().userId == game.from) {
			interlocutorId = game.to;
		} else {
			interlocutorId = game.from;
		}

		User chatUser = TalkIoApplication.getInstance().getUsersManager().getUser(interlocutorId);
		String waitingHtml = TalkIoApplication.getInstance().getChatManager().getI18n().getGameWaitingTxt(chatUser.sex, game.type, chatUser.nickname);
		showGameInformationView(game.type, INFORMATION_TYPE__WAITING, waitingHtml);
		hideChatGameFragment(false);
	}

	/**
	 * Without a game it only logs. Otherwise it shows the cancel banner with the partner's text.
	 */
	public void cancelGame() {

		LogUtils.LOGI(TAG, "cancelGame");
		if (mChat.getGame() == null) {
			LogUtils.LOGE(TAG, "game is null");
			return;
		}

		User user = TalkIoApplication.getInstance().getUsersManager().getUser(mChat.getUserId());
		String infoText = TalkIoApplication.getInstance().getChatManager().getI18n().getGameCanceledTxt(user.sex, mChat.getGame().type, user.nickname);
		showGameInformationView(mChat.getGame().type, INFORMATION_TYPE__CANCEL, infoText);
		// The question dialog of the cancelled game is closed, as on resume.
		hideChatGameFragment(false);

	}

	/**
	 * The current user's side is "to" when game.to equals their id, else "from". A finished side
	 * waits for the other player; otherwise the next unanswered question opens in the dialog for
	 * the game type. Nothing happens without user data.
	 */
	private void renderQuestions() {
		mChat.setGameMessagesCount(0);
		final GameGson game = mChat.getGame();
		SessionManager sessionManager = TalkIoApplication.getInstance().getSessionManager();
		collapseAll();

		final UserDataGson userData = sessionManager.getUserData();
		if (userData != null) {
			final String index = (game.to == userData.userId) ? "to" : "from";
			if (mChat.isGameFinished(index)) {
				waitForInterlocutor();
			} else {
				int questionIndex = mChat.getNextNotAnsweredQuestion(index);

				// Index 0, the first question, records whether the keyboard and popup were
				// showing.
				if (questionIndex == 0) {
					mKeyboardVis = isKeyBoardVisible;
					mEmoticonsKeyboardVis = popupWindow.isShowing();
				}

				// The question index is used directly against game.questions, so
				// getNextNotAnsweredQuestion must return a valid position whenever the game is not
				// finished for this side.
				QuestionGson questionGson = game.questions[questionIndex];
				mCurrentQuestionId = questionGson.id;
				final String locale = i18nFromJavaScript.getValidatedLocale(getActivity());
				final String question = questionGson.getQuestion(userData.sex, locale);
				// The cancel button and soft keyboard are shown before the dialog opens.
				popupWindow.showCancelButtonInEmoticonsContainer(true, false, game.type);
				showSoftKeyboard();
				switch (game.type) {
					// would you rather
					case Constants.TYPE_WYR:
						// Would-you-rather questions are cast to WYRQuestionGson and provide two
						// answers, at positions 0 and 1.
						final String answer1 = ((WYRQuestionGson) questionGson).getAnswer(userData.sex, locale, 0);
						final String answer2 = ((WYRQuestionGson) questionGson).getAnswer(userData.sex, locale, 1);
						showWouldYouRatherGameQuestion(question, answer1, answer2);
						break;

					// who am I
					case Constants.TYPE_WAI:
						showWhoAmIGameQuestion(question);
						break;

					// if I were
					case Constants.TYPE_IF:
						showIFGameQuestion(question);
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * An empty question opens no dialog.
	 */
	private void showIFGameQuestion(String question) {
		if (TextUtils.isEmpty(question)) return;
		Bundle bundle = new Bundle();
		bundle.putInt(ChatGameDialogFragment.CHAT_GAME_TYPE, Constants.TYPE_IF);
		bundle.putString(ChatGameDialogFragment.CHAT_GAME_IF_QUESTION, question);
		showChatGameDialogFragment(bundle);
	}

	/**
	 * The inviter (game.from equals the current user) sees a waiting banner with a cancel button.
	 * The invitee sees the invitation banner built from the inviter's data, and a missing inviter
	 * is only logged. Nothing happens without user data.
	 */
	private void renderInvitation() {
		mChat.setGameMessagesCount(0);
		final GameGson game = mChat.getGame();
		if (TalkIoApplication.getInstance().getSessionManager().getUserData() != null) {
			int myUserId = TalkIoApplication.getInstance().getSessionManager().getUserData().userId;
			if (game.from == myUserId) {
				User chatUser = TalkIoApplication.getInstance().getUsersManager().getUser(mChat.getUserId());
				String invitationHtml = TalkIoApplication.getInstance().getChatManager().getI18n().getInvitationW8Txt(chatUser.sex, game.type, chatUser.nickname);
				showGameInformationView(game.type, INFORMATION_TYPE__WAITING_WITH_CANCEL, invitationHtml);
			} else {
				User chatUser = TalkIoApplication.getInstance().getUsersManager().getUser(game.from);
				if (chatUser == null) {
					LogUtils.LOGE(TAG, "!!!   chatUser is null   !!!");
					LogUtils.LOGD(TAG, "game;  " + (mChat.getGame() == null ? "null" : mChat.getGame().toString()));
				} else {
					String invitationHtml = TalkIoApplication.getInstance().getChatManager().getI18n().getInvitationTxt(chatUser.sex, game.type, chatUser.nickname);
					showChatGameInvitation(invitationHtml, "", "");
				}
			}
		}
	}

	public void onEventMainThread(final Events.HideEmoticonsKeyboardUiEvent event) {
		hideKeyboard();
	}

	/**
	 * Before initialization the event stays sticky, and refreshChat's delayed block handles it
	 * later. Removing it stops another delivery at the next registerSticky. The pull refresh is
	 * then marked complete and the list refreshed.
	 */
	public void onEventMainThread(final Events.RefreshChatStickyUiEvent event) {
		if (mViewInitialized) {
			EventBus.getDefault().removeStickyEvent(event);
			mPullToRefreshListView.onRefreshComplete();
			setEnableOrDisableSendingMessages(event.mChatId);
			chatMessagesList.removeCallbacks(mRefreshChatList);
			if (mChatListAdapter != null) {
				mChatListAdapter.refresh();
			}
		}
	}

	/**
	 * The sticky event is removed only when it concerns this chat's partner; other avatar events
	 * stay in the bus.
	 */
	public void onEventMainThread(final Events.PostUserChangedAvatarStickyUiEvent event) {
		if (mChat != null && mChat.getUserId() == event.mUserId) {
			EventBus.getDefault().removeStickyEvent(event);
			mChatListAdapter.refresh();
		}
	}

	/**
	 * Hiding moves focus to the menu, and showing clears it. The state is kept for
	 * isSideMenuVisible.
	 */
	public void showSideMenu(boolean visibility) {
		if (!visibility) {
			sideMenu.requestFocus();
		} else {
			sideMenu.clearFocus();
		}
		mMenuVisible = visibility;
		ViewUtils.showView(sideMenu, visibility);
	}

	private boolean mMenuVisible = false;

	public boolean isSideMenuVisible() {
		return mMenuVisible;
	}

	/**
	 * Callback which implements background onTouch
	 */
	@Override
	public void onBackgroundTouch() {
		// A touch on the background closes the messages menu and its popup.
		hideChatMsgsMenu();
	}

	/**
	 * Since the flag is set to false, the showEmoticonsKeyboard call always dismisses the popup.
	 */
	private void hideChatMsgsMenu() {
		isShowMsgsMenuChecked = false;
		mChatShowMsgsMenuTglBtn.setChecked(isShowMsgsMenuChecked);
		clearCheckRadioButton();
		showEmoticonsKeyboard(popupWindow.isShowing() && isShowMsgsMenuChecked);
		ViewUtils.showView(mMsgsMenuContainerFl, isShowMsgsMenuChecked);
	}
}
