/*
 * Shows the side menu: a list of active chats, a list of pending invitations, and navigation
 * buttons whose visibility depends on whether a user is logged in. After the activity is created,
 * the adapters and click listeners are set up and a first list refresh is queued through
 * mFilterHandler. While the fragment is resumed it is registered on EventBus, and its events queue
 * more refreshes, switch the empty-list progress indicator, set the header's selected state and
 * rebuild the buttons. Each refresh reloads both adapters and notifies them, and their observers
 * switch between each list and its empty state. Clicks are routed by view id to tracking, activity
 * navigation, logout or closing the app.
 */
package io.talk.beta.talkiomobile.fragments;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import io.talk.beta.talkiomobile.R;
import io.talk.beta.talkiomobile.TalkIoApplication;
import io.talk.beta.talkiomobile.activities.TalkIoActivity;
import io.talk.beta.talkiomobile.adapters.ActiveChatsAdapter;
import io.talk.beta.talkiomobile.adapters.InvitationsAdapter;
import io.talk.beta.talkiomobile.adapters.SideMenuAbstractAdapter;
import io.talk.beta.talkiomobile.events.Events;
import io.talk.beta.talkiomobile.model.Chat;
import io.talk.beta.talkiomobile.utils.ViewUtils;

import org.json.JSONObject;

import roboguice.inject.InjectView;

public class SideMenuFragment extends TalkIoFragment implements View.OnClickListener {
	/**
	 * These ids serve both as switch labels in showApplicationButton and onClick and as
	 * identifiers for callers; each button has a matching _BAR view that is always shown or hidden
	 * together with it.
	 */
	public static final int LOGIN_BTN = R.id.sidemenu_login_app;
	public static final int LOGIN_BTN_BAR = R.id.sidemenu_login_app_bar;
	public static final int SETTINGS_BTN = R.id.sidemenu_settings_app;
	public static final int SETTINGS_BTN_BAR = R.id.sidemenu_settings_app_bar;
	public static final int LOGOUT_BTN = R.id.sidemenu_logout_app;
	public static final int LOGOUT_BTN_BAR = R.id.sidemenu_logout_app_bar;
	public static final int CHAT_LOG_BTN = R.id.sidemenu_history_log_tv;
	public static final int CHAT_LOG_BTN_BAR = R.id.sidemenu_history_log_tv_bar;
	public static final int DISCONNECT_BTN = R.id.sidemenu_disconnect_app;
	public static final int DISCONNECT_BTN_BAR = R.id.sidemenu_disconnect_app_bar;

	private View mMainView;
	private ActiveChatsAdapter mChatListAdapter;
	private InvitationsAdapter mInvitationsListAdapter;

	@InjectView(R.id.sideMenuHeader)
	private TextView mSideMenuHeader;

	@InjectView(R.id.sidemenu_login_app)
	private TextView mLoginBtn;
	@InjectView(R.id.sidemenu_login_app_bar)
	private TextView mLoginBtnBar;

	@InjectView(R.id.sidemenu_settings_app)
	private TextView mSettingsBtn;
	@InjectView(R.id.sidemenu_settings_app_bar)
	private TextView mSettingsBtnBar;

	@InjectView(R.id.sidemenu_logout_app)
	private TextView mLogoutBtn;
	@InjectView(R.id.sidemenu_logout_app_bar)
	private TextView mLogoutBtnBar;

	@InjectView(R.id.sidemenu_history_log_tv)
	private TextView mChatLogBtn;
	@InjectView(R.id.sidemenu_history_log_tv_bar)
	private TextView mChatLogBtnBar;

	@InjectView(R.id.sidemenu_disconnect_app)
	private TextView mDisconnectBtn;
	@InjectView(R.id.sidemenu_disconnect_app_bar)
	private TextView mDisconnectBtnBar;

	@InjectView(R.id.side_menu_chats_lv)
	private ListView mChatList;
	@InjectView(R.id.side_menu_invitations_lv)
	private ListView mInvitationsList;

	@InjectView(R.id.empty_chats_tv)
	private TextView mEmptyChatsTextView;

	@InjectView(R.id.empty_chats_pb)
	private ProgressBar mEmptyChatsProgressBar;

	@InjectView(R.id.empty_chats_list_info_ll)
	private LinearLayout mEmptyChatsListInfo;

	@InjectView(R.id.invitations_and_chats_container)
	private LinearLayout mInvitationsChatsContainer;

	@InjectView(R.id.invitations_title_tv)
	private TextView mInvitationTitle;

	@InjectView(R.id.invitations_and_chats_container_sv)
	private ScrollView mInvitationsChatsContainerSv;

	@InjectView(R.id.begin_chat_btn)
	private TextView mBeginChatBtn;

	@Override
	public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) {
		// The view is inflated without being attached to the container, and the returned view is
		// where the @InjectView fields are looked up, so those fields cannot be used before it
		// exists.
		mMainView = aInflater.inflate(R.layout.sidemenu_fragment, aContainer, false);
		return mMainView;
	}

	@Override
	public boolean isFragmentViewTracked() {
		// Views are instead tracked in setUserVisibleHint, and only when the fragment becomes
		// visible to the user.
		return false;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		if (isVisibleToUser) {
			// setUserVisibleHint can run while no activity is attached, and then tracking is
			// skipped instead of failing.
			if (getTalkIoActivity() != null) {
				getTalkIoActivity().trackView(getViewNameForTracking());
			}
		}
	}

	/**
	 * Observers are registered before the adapters are attached to their lists. refreshList picks
	 * the callback: a non-empty adapter fires onChanged, which shows the list, and an empty one
	 * fires onInvalidated, which shows the empty placeholder; for invitations the list and its
	 * title are hidden together when there are none.
	 */
	private void setUpAdapters() {
		mChatListAdapter = new ActiveChatsAdapter((TalkIoActivity) getActivity());
		mChatListAdapter.registerDataSetObserver(new DataSetObserver() {

			@Override
			public void onChanged() {
				super.onChanged();
				ViewUtils.showView(mEmptyChatsListInfo, false);
				ViewUtils.showView(mChatList, true);
			}

			@Override
			public void onInvalidated() {
				super.onInvalidated();
				ViewUtils.showView(mEmptyChatsListInfo, true);
				ViewUtils.showView(mChatList, false);
			}
		});

		mInvitationsListAdapter = new InvitationsAdapter((TalkIoActivity) getActivity());
		mInvitationsListAdapter.registerDataSetObserver(new DataSetObserver() {

			@Override
			public void onChanged() {
				super.onChanged();
				ViewUtils.showView(mInvitationTitle, true);
				ViewUtils.showView(mInvitationsList, true);
			}

			@Override
			public void onInvalidated() {
				super.onInvalidated();
				ViewUtils.showView(mInvitationTitle, false);
				ViewUtils.showView(mInvitationsList, false);

			}
		});
		mInvitationsList.setAdapter(mInvitationsListAdapter);
		mChatList.setAdapter(mChatListAdapter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setUpAdapters();
		setUpListeners();
		// Message 200 only schedules a refresh, so the lists are first filled about 500 ms later
		// rather than during creation.
		mFilterHandler.sendEmptyMessage(200);

	}

	private void setUpListeners() {
		mDisconnectBtn.setOnClickListener(this);
		mSideMenuHeader.setOnClickListener(this);

		mBeginChatBtn.setOnClickListener(this);
		mLoginBtn.setOnClickListener(this);
		mChatLogBtn.setOnClickListener(this);
		mLogoutBtn.setOnClickListener(this);
		mSettingsBtn.setOnClickListener(this);
		mChatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A null item is ignored, so a tap that has no backing chat opens nothing.
				Chat chat = mChatListAdapter.getItem(position);
				if (chat != null) {
					((TalkIoActivity) getActivity()).showChatFragment(chat.getChatId());
				}
			}
		});
		mInvitationsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Chat chat = mInvitationsListAdapter.getItem(position);
				if (chat != null) {
					((TalkIoActivity) getActivity()).showInvitationFragment(chat);
				}
			}

		});
	}

	/**
	 * Both lists are refreshed one after the other in the same pass: invitations first, then
	 * chats.
	 */
	private void refreshView() {
		refreshList(mInvitationsListAdapter, mInvitationsList);
		refreshList(mChatListAdapter, mChatList);
	}

	/**
	 * Reloads the adapter's data, then notifies it according to its new size. For example, with
	 * zero items notifyDataSetInvalidated runs, and the observer shows the empty view and hides
	 * the list.
	 */
	private void refreshList(final SideMenuAbstractAdapter adapter, final ListView aList) {
		adapter.refreshUsersList();
		if (adapter.isEmpty()) {
			adapter.notifyDataSetInvalidated();
		} else {
			adapter.notifyDataSetChanged();
		}
		// The height is computed 10 ms later, on a later pass of the main thread after the notify
		// above, and is set from the adapter's current item count.
		aList.postDelayed(new Runnable() {

			@Override
			public void run() {
				ViewUtils.setListViewHeightBasedOnChildren(aList, adapter.getCount());
			}
		}, 10);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregistering here stops event delivery while the fragment is paused.
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// registerSticky delivers the latest sticky events straight away, so updates posted while
		// paused still reach the menu. The buttons are then rebuilt for the current login state.
		EventBus.getDefault().registerSticky(this);
		prepareActivityBasedOnUserAccess();

	}

	@Override
	public String getViewNameForTracking() {
		return "LeftSidebar";
	}

	private void prepareActivityBasedOnUserAccess() {
		// Login, logout, chat log and settings buttons and their bars are hidden first, so only
		// the ones matching the current login state end up visible.
		showAllApplicationButtons(false);
		// The disconnect button and its bar are not touched here, so they keep whatever visibility
		// they already have.
		if (((TalkIoApplication) getActivity().getApplication()).isUserLoggedIn()) {
			showApplicationButton(LOGOUT_BTN);
			showApplicationButton(CHAT_LOG_BTN);
			showApplicationButton(SETTINGS_BTN);
		} else {
			showApplicationButton(LOGIN_BTN);
		}
	}

	/**
	 * Show - hide all application buttons
	 * 
	 * @param areButtonsVisible
	 */
	private void showAllApplicationButtons(boolean areButtonsVisible) {
		ViewUtils.showView(mLoginBtn, areButtonsVisible);
		ViewUtils.showView(mLoginBtnBar, areButtonsVisible);
		ViewUtils.showView(mLogoutBtn, areButtonsVisible);
		ViewUtils.showView(mLogoutBtnBar, areButtonsVisible);
		ViewUtils.showView(mChatLogBtn, areButtonsVisible);
		ViewUtils.showView(mChatLogBtnBar, areButtonsVisible);
		ViewUtils.showView(mSettingsBtn, areButtonsVisible);
		ViewUtils.showView(mSettingsBtnBar, areButtonsVisible);
	}

	/**
	 * Show specified button
	 * 
	 * @param button
	 */
	public void showApplicationButton(int button) {
		// Each case shows a button together with its bar and hides nothing; an unknown id falls to
		// default and changes nothing.
		switch (button) {
		case SETTINGS_BTN:
			ViewUtils.showView(mSettingsBtn, true);
			ViewUtils.showView(mSettingsBtnBar, true);
			break;
		case LOGIN_BTN:
			ViewUtils.showView(mLoginBtn, true);
			ViewUtils.showView(mLoginBtnBar, true);
			break;
		case LOGOUT_BTN:
			ViewUtils.showView(mLogoutBtn, true);
			ViewUtils.showView(mLogoutBtnBar, true);
			break;
		case CHAT_LOG_BTN:
			ViewUtils.showView(mChatLogBtn, true);
			ViewUtils.showView(mChatLogBtnBar, true);
			break;
		case DISCONNECT_BTN:
			ViewUtils.showView(mDisconnectBtn, true);
			ViewUtils.showView(mDisconnectBtnBar, true);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View aView) {
		// Only views given this listener in setUpListeners reach this switch; the _BAR views and
		// the disconnect bar have no case of their own.
		switch (aView.getId()) {
		case R.id.sideMenuHeader:
			// Tapping the header returns to the user grid and posts a sticky-named query event
			// with false.
			getTalkIoActivity().trackEvent("LeftSidebar_UI_Action", "LeftSidebar_Element_Tap", "Back_to_Home_LeftSidebar");
			((TalkIoActivity) getActivity()).clearFragmentStackAndShowUserGrid();
			EventBus.getDefault().post(new Events.NewQueryStickyUiEvent(false));
			break;
		case R.id.begin_chat_btn:
			getTalkIoActivity().trackEvent("LeftSidebar_UI_Action", "LeftSidebar_Element_Tap", "Start_Chat_LeftSidebar");
			((TalkIoActivity) getActivity()).clearFragmentStackAndShowUserGrid();
			break;
		case SETTINGS_BTN:
			((TalkIoActivity) getActivity()).showSettingsFragment();
			((TalkIoActivity) getActivity()).getSlidingMenu().showContent();
			break;
		case LOGIN_BTN:
			getTalkIoActivity().trackEvent("LeftSidebar_UI_Action", "LeftSidebar_Element_Tap", "Log_In_LeftSidebar");
			((TalkIoActivity) getActivity()).showMyLoginSignUpFragment(LoginSignUpFragment.LOGIN_MODE);
			((TalkIoActivity) getActivity()).getSlidingMenu().showContent();
			break;

		case LOGOUT_BTN:
			getTalkIoActivity().trackEvent("LeftSidebar_UI_Action", "LeftSidebar_Element_Tap", "Log_Out_LeftSidebar");
			// Logout is started with an empty bundle; the buttons are not changed here.
			final Bundle bundle = new Bundle();
			TalkIoApplication.getInstance().startLogoutUser(bundle);
			break;
		case CHAT_LOG_BTN:
			getTalkIoActivity().trackEvent("LeftSidebar_UI_Action", "LeftSidebar_Element_Tap", "Chat_History_LeftSidebar");
			((TalkIoActivity) getActivity()).showMyChatHistoryFragment();
			((TalkIoActivity) getActivity()).getSlidingMenu().showContent();
			break;
		case DISCONNECT_BTN:
			getTalkIoActivity().trackEvent("LeftSidebar_UI_Action", "LeftSidebar_Element_Tap", "Close_App_LeftSidebar");
			// Other subscribers are told to close before this activity finishes; the close is then
			// tracked with an empty property set.
			EventBus.getDefault().post(new Events.CloseAllEvent());
			getActivity().finish();
			JSONObject properties = new JSONObject();
			((TalkIoActivity) getActivity()).getMixpanel().track("TouchCloseApp", properties);
			break;
		default:
			break;
		}
	}

	// Debounces list refreshes: 200 schedules a refresh, 201 performs it
	private Handler mFilterHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Message 200 restarts a 500 ms wait. For example, refresh requests at 0 ms and 300 ms
			// cancel the first pending 201, so only one refresh runs, at about 800 ms.
			if (msg.what == 200) {
				removeMessages(200);
				removeMessages(201);
				sendEmptyMessageDelayed(201, 500);
			} else if (msg.what == 201) {
				// A 200 still waiting in the queue is dropped, because the refresh about to run
				// already covers it.
				removeMessages(201);
				removeMessages(200);
				refreshView();
			} else {
				super.handleMessage(msg);
			}
		}
	};

	public void onEventMainThread(final Events.RefreshChatListStickyUiEvent event) {
		// The sticky event is removed first, so it is not delivered again on the next resume; the
		// new-message count then goes to the action bar and a debounced refresh is queued.
		EventBus.getDefault().removeStickyEvent(event);
		((TalkIoActivity) getActivity()).setActionbarActionsCounter(event.mNewMessagesCount);
		mFilterHandler.sendEmptyMessage(200);
	}

	public void onEventMainThread(final Events.StartGetChatsEvent event) {
		// The spinner replaces the empty-chats text while chats are being fetched.
		mEmptyChatsTextView.setVisibility(View.GONE);
		mEmptyChatsProgressBar.setVisibility(View.VISIBLE);
	}

	public void onEventMainThread(final Events.RefreshSidemenuFragmentStickyUiEvent event) {
		// The header's selected state follows TalkIoActivity.sIsUserGridVisible at the time the
		// event is received.
		mSideMenuHeader.setSelected(TalkIoActivity.sIsUserGridVisible);
	}

	public void onEventMainThread(final Events.EndGetChatsStickyUiEvent event) {
		// Removing the sticky event keeps a later resume from hiding the spinner again for a fetch
		// that has already ended.
		EventBus.getDefault().removeStickyEvent(event);
		mEmptyChatsProgressBar.setVisibility(View.GONE);
		mEmptyChatsTextView.setVisibility(View.VISIBLE);
	}

	public void onEventMainThread(final Events.RefreshLoggedUserDataStickyEvent event) {
		// The sticky event is removed before it is handled, so each login-data update is applied
		// once.
		EventBus.getDefault().removeStickyEvent(event);
		((TalkIoActivity) getActivity()).showLoginInformation(true, false);
		// Buttons are rebuilt from the current login state, and the seek bar visibility follows
		// the same state (sticky: the filters menu may register after this runs).
		prepareActivityBasedOnUserAccess();
		EventBus.getDefault().postSticky(
				new Events.SetVisibilityOfDistanceSeekBar(TalkIoApplication.getInstance().isUserLoggedIn() ? View.VISIBLE
						: View.GONE));
	}

}
