/*
 * Hosts the app's screens in one content frame, with a left and a right sliding menu, and keeps
 * the custom action bar matched to whichever fragment sits in that frame. Navigation pushes
 * fragments through replace or add transactions onto the back stack; each back-stack change runs
 * onBackStackChanged, which hides every action bar icon and then shows the set that belongs to the
 * top fragment's tag. Other components drive the screen through EventBus: the onEvent and
 * onEventMainThread handlers open chats, queue invitations, show ban, version and lost-session
 * dialogs, and remove sticky events once handled. UI actions are reported to Google Analytics and
 * Mixpanel through trackView and trackEvent, using a Mixpanel identity created in onCreate and
 * kept in preferences. Incoming chat invitations pass through an inner queue that shows each one
 * and hides it again after a timeout.
 */
package io.talk.beta.talkiomobile.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.droid4you.util.cropimage.CropUtils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.inject.Inject;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.slidingmenu.lib.SlidingMenu;

import de.greenrobot.event.EventBus;

import io.talk.beta.talkiomobile.Constants;
import io.talk.beta.talkiomobile.R;
import io.talk.beta.talkiomobile.TalkIoApplication;
import io.talk.beta.talkiomobile.api.SearchCriteria;
import io.talk.beta.talkiomobile.api.TalkIoHttpUtils;
import io.talk.beta.talkiomobile.events.Events;
import io.talk.beta.talkiomobile.fragments.BannedUserDialogFragment;
import io.talk.beta.talkiomobile.fragments.ChatFragment;
import io.talk.beta.talkiomobile.fragments.ChatHistoryFragment;
import io.talk.beta.talkiomobile.fragments.EditStatusFragment;
import io.talk.beta.talkiomobile.fragments.FiltersFragment;
import io.talk.beta.talkiomobile.fragments.ImagePreviewDialogFragment;
import io.talk.beta.talkiomobile.fragments.InvitationFragment;
import io.talk.beta.talkiomobile.fragments.LoginSignUpFragment;
import io.talk.beta.talkiomobile.fragments.PickLocationDialogFragment;
import io.talk.beta.talkiomobile.fragments.SettingsFragment;
import io.talk.beta.talkiomobile.fragments.TalkIoFragment;
import io.talk.beta.talkiomobile.fragments.UserProfileFragment;
import io.talk.beta.talkiomobile.fragments.UsersGridFragment;
import io.talk.beta.talkiomobile.managers.GridUsersCache;
import io.talk.beta.talkiomobile.model.Chat;
import io.talk.beta.talkiomobile.model.User;
import io.talk.beta.talkiomobile.utils.LogUtils;
import io.talk.beta.talkiomobile.utils.ViewUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectFragment;
import roboguice.inject.InjectView;

import static io.talk.beta.talkiomobile.utils.LogUtils.LOGD;
import static io.talk.beta.talkiomobile.utils.LogUtils.LOGE;
import static io.talk.beta.talkiomobile.utils.LogUtils.LOGV;
import static io.talk.beta.talkiomobile.utils.LogUtils.LOGW;

/**
 * Main activity consists of fragments defined below. Only one fragment is shown in the content_frame element. Other fragments reside in sliding menus which appear from both
 * sides of the screen.
 * mUsersGridFragment
 * mChatFragment
 */
public class TalkIoActivity extends TalkIoFragmentActivity implements FragmentManager.OnBackStackChangedListener {
    /**
     * The tags double as screen identifiers: onBackStackChanged compares the content frame's
     * fragment tag with them to decide which action bar icons to show, so a fragment pushed under
     * another tag ends up with every icon hidden.
     */
    private static final String USER_GRID_FRAGMENT_TAG = "user_grid_fragment_tag";
    private static final String CHAT_FRAGMENT_TAG = "chat_fragment_tag";
    private static final String USER_PROFILE_FRAGMENT_TAG = "user_profile_fragment_tag";
    private static final String LOGIN_SIGNUP_FRAGMENT_TAG = "login_signup_fragment_tag";
    private static final String FACEBOOK_LOGIN_FRAGMENT_TAG = "facebook_login_fragment_tag";
    private static final String EDIT_STATUS_FRAGMENT_TAG = "edit_status_fragment_tag";
    private static final String SETTINGS_FRAGMENT_TAG = "settings_fragment_tag";
    private static final String CHAT_HISTORY_FRAGMENT_TAG = "chat_history_fragment_tag";
    private static final String PICK_LOCATION_DIALOG_FRAGMENT_TAG = "pick_location_dialog_fragment_tag";
    public static final String TAG = LogUtils.makeLogTag(TalkIoActivity.class);
    /**
     * Key in this activity's private preferences under which the generated Mixpanel distinct id is
     * stored, so the same id is reused on later launches.
     */
    private static final String MIXPANEL_DISTINCT_ID_NAME = "Mixpanel Example $distinctid";
    public static final String DIALOG_BANNED_TAG = "dialog_banned";
    /**
     * Side-menu offset in density-independent units; setUpSlidingMenu multiplies it by screen
     * density, so 45 becomes 90 px on a density-2.0 screen.
     */
    public static final int DRAWER_OFFSET = 45;
    // The object used to do the work of tracking events in mixpanel
    private MixpanelAPI mMixpanel;
    @InjectView(R.id.actionbar_talkio_logo)
    ImageView mActionBarLogo;
    @InjectView(R.id.actionbar_screen_name_tv)
    TextView mActionBarTitle;
    @InjectView(R.id.facebook_login_popup_rl)
    RelativeLayout mLoginPopupRl;
    @InjectView(R.id.actionbar_actions_counter_tv)
    TextView mActionbarActionsCounterTv;
    @InjectView(R.id.actionbar_back_ibtn)
    ImageButton mActionbarBackIbtn;
    @InjectView(R.id.actionbar_bookmarks_ibtn)
    ImageButton mActionbarBookmarksIbtn;
    @InjectView(R.id.actionbar_filters_ibtn)
    ImageButton mActionbarFiltersIbtn;
    @InjectView(R.id.actionbar_sidemenu_ibtn)
    ImageButton mActionbarSideMenuIbtn;
    @InjectView(R.id.tutorial_first_page_include)
    ViewStub mTutorialUserFirstPgStub;
    /**
     * These tutorial views stay null until inflateTutorialFirstPage or inflateTutorialSecondPage
     * replaces the matching stub and looks them up by id.
     */
    ImageView mTutorialAvatarIv;
    TextView mTutorialUserNickName;
    RelativeLayout mTutorialFirstPage;
    @InjectView(R.id.tutorial_second_page_include)
    ViewStub mTutorialUserSecondPgStub;
    RelativeLayout mTutorialLastPage;
    /**
     * One grid instance is kept for the activity's life: onCreate installs it on a fresh start and
     * clearFragmentStackAndShowUserGrid puts this same object back into the content frame.
     */
    final UsersGridFragment mUsersGridFragment = new UsersGridFragment();
    @InjectFragment(R.id.invitaion_fragment)
    InvitationFragment mInvitationFragment;
    /**
     * Queue of pending invitations; it shows them through mInvitationFragment and is fed by the
     * ShowInvitation, ShowNextInvitation and HideInvitationFragment events.
     */
    final InvitationFragmentsStack mInvitationFragmentsStack = new InvitationFragmentsStack();
    @Inject
    private InputMethodManager inputManager;
    // id of the ImageButton action bar
    public static final int BACK_BTN = R.id.actionbar_back_ibtn;
    public static final int BOOKMARKS_BTN = R.id.actionbar_bookmarks_ibtn;
    public static final int SIDEMENU_BTN = R.id.actionbar_sidemenu_ibtn;
    public static final int FILTERS_BTN = R.id.actionbar_filters_ibtn;
    public static final int ACTION_BAR_TITLE = R.id.actionbar_screen_name_tv;
    public static final int ACTION_BAR_LOGO = R.id.actionbar_talkio_logo;
    public static final int SELECT_PHOTO_REQUEST_CODE = 100;
    private AQuery mAQ;
    private SlidingMenu mSlidingMenu;
    private TalkIoApplication mApplication;
    private ChatFragment mChatFragment;
    private BannedUserDialogFragment mBannedUserDialogFragment;
    /**
     * Static, so the value is shared by every instance of the activity; tapping the login popup
     * sets it true and tapping the register link sets it false.
     */
    public static boolean sLoginPanelVisible = false;
    /**
     * Keeps a second lost-session dialog from stacking on the first; both the OK button and cancel
     * reset it.
     */
    public boolean isLostSessionDialogVisible = false;
    /**
     * Static flag set false on every back-stack change and set true again only when the grid
     * fragment is on top.
     */
    public static boolean sIsUserGridVisible = true;
    /**
     * Shared by the version-too-low and new-version dialogs, so once either has been shown the
     * other is skipped for the rest of this instance's life.
     */
    private boolean mVersionDialogShown = false;
    /**
     * Last counter value, kept so onBackStackChanged can re-apply it after hideAllIcons hides the
     * counter view.
     */
    private int mCurrentActionCounter = 0;
    /**
     * File path handed to CropUtils when a picked image comes back; selectPhoto sets it
     * beforehand.
     */
    private String mContactPicturePath;
    /**
     * Passed as the show flag when the grid returns to the top in onBackStackChanged;
     * onBackPressed clears it when leaving the profile screen, so the grid shown after that keeps
     * the login popup hidden.
     */
    private boolean mShowLoginFragment = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setSlidingMenuEnabled(true);
        super.onCreate(savedInstanceState);
        // Mixpanel must exist before onResume, trackView or trackEvent run, since each of them
        // calls mMixpanel directly.
        setupMixpanel();
        setContentView(R.layout.activity_talk_io);
        mAQ = new AQuery(this);
        setUpSlidingMenu();
        setUpListeners();

        // Only on a fresh start: after recreation the fragment manager restores the saved
        // fragments itself, so adding the grid again would place a second copy in the frame.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, mUsersGridFragment, USER_GRID_FRAGMENT_TAG)
                    .commit();
        }

        mApplication = TalkIoApplication.getInstance();
        // A session request is started on every creation, including recreation after a
        // configuration change.
        mApplication.startGetSession();
        getWindow().setBackgroundDrawableResource(R.color.sidemenu_background_color);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Flushing makes Mixpanel send whatever events are still queued before the activity goes
        // away.
        mMixpanel.flush();
    }

    @Override
    protected void onStop() {
        EasyTracker.getInstance().activityStop(this);
        super.onStop();
        // The idle wait starts when the activity leaves the screen; onStart posts the matching
        // stop event when it returns.
        EventBus.getDefault().post(new Events.StartIdleWaitEvent());
    }

    @Override
    protected void onStart() {
        EasyTracker.getInstance().activityStart(this);
        super.onStart();
        EventBus.getDefault().post(new Events.StopIdleWaitEvent());
    }

    @Override
    protected void onPause() {
        hideSoftKeyboard();
        // The banned dialog is removed on pause and the reference cleared, so if the user is still
        // banned onResume builds a new dialog instead of reusing a detached one.
        if (mBannedUserDialogFragment != null) {
            FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
            tx.remove(mBannedUserDialogFragment);
            tx.commit();
            mBannedUserDialogFragment = null;
        }
        // Runs the removal right away, before super.onPause, instead of leaving the transaction
        // queued while the activity is being paused.
        getSupportFragmentManager().executePendingTransactions();
        super.onPause();
    }

    /**
     * Dismisses the banned dialog only when one exists and is currently visible; otherwise the
     * call does nothing.
     */
    private void hideBanDialog(boolean force) {
        if ((mBannedUserDialogFragment != null) && mBannedUserDialogFragment.isVisible()) {
            mBannedUserDialogFragment.dismiss();
        }
    }

    /**
     * Restarts this activity
     */
    public void restartActivity() {
        // Reuses the intent that launched the activity; finish and start are both paired with a
        // zero transition, so the restart shows no animation.
        Intent intent = getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume re-checks the ban flag, which brings the dialog back after onPause removed
        // it.
        if (getTalkioApplication().isUserBanned()) {
            showBannedUserDialogFragment();
        }
        // registerSuperPropertiesOnce leaves properties that are already registered untouched, so
        // "first viewed on" keeps the hour count from the first resume ever recorded.
        long nowInHours = hoursSinceEpoch();
        int hourOfTheDay = hourOfTheDay();
        try {
            JSONObject properties = new JSONObject();
            properties.put("first viewed on", nowInHours);
            properties.put("user domain", "(unknown)");
            mMixpanel.registerSuperPropertiesOnce(properties);
        } catch (JSONException e) {
            LOGE(TAG, "", e);
        }

        // Each resume is tracked separately, tagged with the local hour (0 to 23).
        try {
            JSONObject properties = new JSONObject();
            properties.put("hour of the day", hourOfTheDay);
            mMixpanel.track("App Resumed", properties);
        } catch (JSONException e) {
            LOGE(TAG, "", e);
        }

        // Re-evaluates the login popup; it becomes visible only when the user is logged out and
        // the grid is showing.
        showLoginInformation(true, false);
    }

    @Override
    public void onBackPressed() {
        // The keyboard is hidden first, so a back press never leaves it open over the screen
        // underneath.
        View view = getWindow().getCurrentFocus();
        if (view != null) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // Whatever sits in the content frame is cast to TalkIoFragment, so every fragment put
        // there must extend it.
        TalkIoFragment fragment = (TalkIoFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
        trackEvent("Hardware_Back", "Hardware_Back", "Hardware_Back_" + fragment.getClass().getSimpleName());
        // While the grid shows a zoomed user, back closes the zoom and returns to the grid instead
        // of popping the back stack.
        if (fragment instanceof UsersGridFragment && ((UsersGridFragment) fragment).isZoomShown()) {
            ((UsersGridFragment) fragment).showUsersGrid();
        } else {
            // The flag is cleared before the pop so that onBackStackChanged, which the pop
            // triggers, reads false and keeps the login popup hidden on the returning grid.
            if (fragment instanceof UserProfileFragment) {
                mShowLoginFragment = false;
                super.onBackPressed();
                return;
            }
            super.onBackPressed();
        }
    }

    /**
     * Refreshes the action bar title from the fragment shown in the content frame.
     */
    public void refreshActionBarTitle() {
        // An empty or null title from the fragment makes setActionBarTitle show the logo in place
        // of text.
        TalkIoFragment frag = (TalkIoFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
        setActionBarTitle(frag.getActionBarStringTitle());
    }

    @Override
    public void onBackStackChanged() {
        // Everything is hidden first, then only the branch for the top fragment's tag turns its
        // icons back on.
        hideAllIcons();
        refreshActionBarTitle();
        TalkIoFragment frag = (TalkIoFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The grid is assumed hidden unless the grid branch below sets it true again.
        sIsUserGridVisible = false;
        // The login popup is hidden for every screen; only the grid branch may show it again,
        // through showLoginInformation.
        ViewUtils.showView(mLoginPopupRl, false);
        String tag = frag.getTag();
        if (tag.equals(EDIT_STATUS_FRAGMENT_TAG)) {
            ViewUtils.showView(mActionbarBackIbtn, true);
        } else if (tag.equals(CHAT_FRAGMENT_TAG)) {
            ViewUtils.showView(mActionbarBookmarksIbtn, true);
            ViewUtils.showView(mActionbarSideMenuIbtn, true);
            // The counter is re-applied after the bookmarks button is shown because
            // setActionbarActionsCounter reveals the counter only while that button is visible;
            // reversing the order would keep the counter hidden.
            setActionbarActionsCounter(mCurrentActionCounter);
        } else if (tag.equals(USER_GRID_FRAGMENT_TAG)) {
            showLoginInformation(mShowLoginFragment, false);
            sIsUserGridVisible = true;
            ViewUtils.showView(mActionbarBookmarksIbtn, true);
            ViewUtils.showView(mActionbarFiltersIbtn, true);
            // Same order as the chat branch: bookmarks button first, then the counter, which
            // depends on the button's visibility.
            setActionbarActionsCounter(mCurrentActionCounter);
        } else if (tag.equals(USER_PROFILE_FRAGMENT_TAG)) {
            showButton(R.id.actionbar_back_ibtn, true);
        } else if (tag.equals(LOGIN_SIGNUP_FRAGMENT_TAG)) {
            showButton(R.id.actionbar_back_ibtn, true);
        } else if (tag.equals(FACEBOOK_LOGIN_FRAGMENT_TAG)) {
            showButton(R.id.actionbar_back_ibtn, true);
        } else if (tag.equals(CHAT_HISTORY_FRAGMENT_TAG)) {
            showButton(R.id.actionbar_back_ibtn, true);
        } else if (tag.equals(SETTINGS_FRAGMENT_TAG)) {
            showButton(R.id.actionbar_back_ibtn, true);
        }
    }

    /**
     * Registers this activity for back-stack changes, which is what keeps the action bar in step
     * with the screen.
     */
    private void setUpListeners() {
        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    private void setUpSlidingMenu() {
        setBehindContentView(R.layout.sidemenu_content);
        // Density converts the dp sizes below into pixels, for example a 5 dp shadow becomes 10 px
        // at density 2.0.
        float scale = getResources().getDisplayMetrics().density;

        mSlidingMenu = getSlidingMenu();
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        mSlidingMenu.setFadeEnabled(true);
        mSlidingMenu.setFadeDegree(1.f);
        // LEFT_RIGHT enables both menus: the behind view set above is the left menu and
        // settings_activity becomes the right (secondary) menu.
        mSlidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
        mSlidingMenu.setSecondaryMenu(R.layout.settings_activity);
        mSlidingMenu.setSecondaryShadowDrawable(R.drawable.settings_shadow);
        mSlidingMenu.setAlphaFront(80);
        mSlidingMenu.setFadePaintFront(255, 255, 255);
        mSlidingMenu.setShadowDrawable(R.drawable.sidemenu_left_shadow);
        mSlidingMenu.setShadowWidth((int) (5 * scale));
        mSlidingMenu.setBehindOffset((int) (DRAWER_OFFSET * scale));
        // On opening either menu, the side that opened is tracked, the left menu is asked to
        // refresh, and both the soft keyboard and the emoticons keyboard are hidden.
        mSlidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
            @Override
            public void onOpened() {
                // The secondary menu is checked first; only when it is not showing is the left
                // menu considered, and only the left one posts the refresh event.
                if (mSlidingMenu.isSecondaryMenuShowing()) {
                    trackView("RightSidebar");
                } else if (mSlidingMenu.isMenuShowing()) {
                    trackView("LeftSidebar");
                    EventBus.getDefault().post(new Events.RefreshSidemenuFragmentStickyUiEvent());
                }
                hideSoftKeyboard();
                EventBus.getDefault().post(new Events.HideEmoticonsKeyboardUiEvent());
            }
        });
        setSlidingActionBarEnabled(true);
    }

    /**
     * Sets action bar value. Will hide/show TextView for title and ImageView with png logo.
     *
     * @param title Name of the title to display. If null or empty then {logo} will be set.
     */
    public void setActionBarTitle(String title) {
        // TextUtils.isEmpty covers both null and "", so either case hides the title text and shows
        // the logo.
        if(!TextUtils.isEmpty(title)) {
            mActionBarTitle.setText(title);
            ViewUtils.showView(mActionBarTitle, true);
            ViewUtils.showView(mActionBarLogo, false);
        } else {
            ViewUtils.showView(mActionBarTitle, false);
            ViewUtils.showView(mActionBarLogo, true);
        }
    }

    /**
     * Dispatches clicks by view id; most cases record a tracking event, built from the top
     * screen's name where one applies, before acting.
     */
    public void onClickHandler(View view) {
        switch (view.getId()) {
            case BOOKMARKS_BTN:
                mSlidingMenu.showMenu();
                trackEvent(getTopViewName() + "_UI_Action", "Button_Tap", "Left_Sidebar_" + getTopViewName());
                hideSoftKeyboard();
                break;
            case BACK_BTN:
                trackEvent(getTopViewName() + "_UI_Action", "Button_Tap", "Previous_Screen_" + getTopViewName());
                onBackPressed();
                break;
            case SIDEMENU_BTN: {
                // The chat fragment is found by tag and its side menu toggled; when no chat
                // fragment exists the tap does nothing.
                ChatFragment frag = (ChatFragment) getSupportFragmentManager().findFragmentByTag(CHAT_FRAGMENT_TAG);
                if(frag != null) {
                    frag.showSideMenu(!frag.isSideMenuVisible());
                }
                break;
            }
            case FILTERS_BTN:
                getSlidingMenu().showSecondaryMenu();
                trackEvent(getTopViewName() + "_UI_Action", "Button_Tap", "Right_Sidebar_" + getTopViewName());
                break;
            // Tapping the login popup marks the login panel as visible, hides the popup and opens
            // the login screen.
            case R.id.facebook_login_popup_rl:
                trackEvent("Home_UI_Action", "C2A_Bar_Tap", "Login_Home");
                sLoginPanelVisible = true;
                ViewUtils.showView(mLoginPopupRl, false);
                showMyLoginSignUpFragment(LoginSignUpFragment.LOGIN_MODE);
                break;
            case R.id.container_login:
                // Tapping the login container hides the keyboard if some view holds focus.
                if (getWindow().getCurrentFocus() != null) {
                    inputManager.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
                }
                break;
            case R.id.not_logged_register_tv:
                trackEvent("Login_UI_Action", "Link_Tap", "Register_Login");
                sLoginPanelVisible = false;
                showMyLoginSignUpFragment(LoginSignUpFragment.SIGNUP_MODE);
                break;
            case R.id.close_tutorial_page_iv:
                trackEvent("Tutorial_UI_Action", "Button_Tap", "Close_Tutorial");
                closeTutorial();
                break;
            case R.id.tutorial_edit_profile:
                trackEvent("Tutorial_UI_Action", "C2A_Bar_Tap", "MyProfile_Tutorial");
                // The static field tells EditStatusFragment which tab to open, so it is set before
                // showEditStatusFragment creates that fragment.
                EditStatusFragment.sSelectedTab = R.id.edit_status_change_photo_btn;
                showEditStatusFragment();
                closeTutorial();
                break;
            case R.id.tutorial_login_button_tv:
                trackEvent("Tutorial_UI_Action", "Link_Tap", "Link_to_Login_Tutorial");
                showMyLoginSignUpFragment(LoginSignUpFragment.LOGIN_MODE);
                closeTutorial();
                break;
            case R.id.tutorial_next_page_btn:
                trackEvent("Tutorial_UI_Action", "Button_Tap", "Continue_Tutorial");
                // The second tutorial page is inflated only when the user continues; the first
                // page is hidden and removed from the layout before the second is shown.
                inflateTutorialSecondPage();
                ViewUtils.showView(mTutorialFirstPage, false);
                ViewUtils.removeFromLayout(mTutorialFirstPage);
                ViewUtils.showView(mTutorialLastPage, true);
                trackView("Turorial2");
                break;
            case R.id.tutorial_accept_btn:
                trackEvent("Tutorial2_UI_Action", "C2A_Bar_Tap", "OK_I_Understand_Tutorial2");
                closeTutorial();
                break;
        }
    }

    /**
     * Finds the title of the view which is on top. It is used to track events for different views.
     *
     * @return the name of the view calculated based on the actual fragment which is in the top of the stack.
     */
    private String getTopViewName() {
        // The name feeds the tracking category, so a screen that reports "Home" produces events in
        // the category "Home_UI_Action".
        TalkIoFragment fragment = (TalkIoFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return fragment.getViewNameForTracking();
    }

    /**
     * Removes both tutorial pages and restores the margin touch mode that showTutorial switched
     * off, letting the sliding menus be swiped open again.
     */
    private void closeTutorial() {
        ViewUtils.showView(mTutorialFirstPage, false);
        ViewUtils.removeFromLayout(mTutorialFirstPage);
        ViewUtils.showView(mTutorialLastPage, false);
        ViewUtils.removeFromLayout(mTutorialLastPage);
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // Only successful results are handled; the cropped file path is posted sticky so a
        // subscriber registered later still receives it.
        if (resultCode == RESULT_OK) {
            // The path prepared earlier by selectPhoto is handed to CropUtils together with the
            // upload width constant.
            CropUtils.handleCropResult(this, requestCode, imageReturnedIntent, Constants.AVATAR_WIDTH_FOR_UPLOAD,
                    279, mContactPicturePath, new CropUtils.CropResultListener() {
                        @Override
                        public void onCropResult(String path) {
                            EventBus.getDefault().postSticky(new Events.ImageCroppedStickyUIEvent(path));
                        }
                    });
        }
    }

    /**
     * Sets up mixpanel. Identifies this user.
     */
    private void setupMixpanel() {
        // The event stream and the people profile are both identified with the same stored
        // distinct id.
        mMixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
        String trackingDistinctId = getTrackingDistinctId();
        mMixpanel.identify(trackingDistinctId);
        mMixpanel.getPeople().identify(trackingDistinctId);
    }

    /**
     * Enable google analytics debug mode
     */
    private void enableGADebugMode() {
        final GoogleAnalytics ga = GoogleAnalytics.getInstance(this);
        ga.setDebug(true);
    }

    /**
     * Tracks google analytics and mixpanel view
     *
     * @param viewName View name to track
     */
    public void trackView(final String viewName) {
        // View names get a leading slash, so "Tutorial" is sent as "/Tutorial" to both Google
        // Analytics and Mixpanel.
        String nameToSend = "/" + viewName;
        LOGV(TAG, "TrackView:" + nameToSend);
        EasyTracker.getTracker().sendView(nameToSend);
        mMixpanel.track(nameToSend, null);
    }

    /**
     * Tracks google analytics and mixpanel event. The mixpanel event name is built as "category|action|label".
     */
    public void trackEvent(final String category, String action, String label) {
        // Google Analytics receives the three fields separately with no value; Mixpanel receives
        // them as one joined event name plus a JSON copy of the same fields.
        LOGV(TAG, "TrackEvent category:" + category + " action:" + action + " label:" + label);
        EasyTracker.getTracker().sendEvent(category, action, label, null);
        JSONObject params = new JSONObject();
        // If building the JSON fails, a warning is logged and the Mixpanel event is still sent
        // with whatever fields were already added.
        try {
            params.put("category", category);
            params.put("action", action);
            params.put("label", label);
        } catch (JSONException e) {
            LOGW(TAG, "", e);
        }

        mMixpanel.track(String.format("%s|%s|%s", category, action, label), params);
    }

    /**
     * Only records the target file; an empty or null argument yields a fresh name of the form
     * "image_" plus current milliseconds plus ".png".
     */
    public void selectPhoto(String contactPicture) {
        if (TextUtils.isEmpty(contactPicture)) {
            mContactPicturePath = "image_" + System.currentTimeMillis() + ".png";
        } else {
            mContactPicturePath = contactPicture;
        }
    }

    public void showEditStatusFragment() {
        EditStatusFragment editStatusFragment = new EditStatusFragment();
        showFragment(editStatusFragment, EDIT_STATUS_FRAGMENT_TAG);
    }

    /**
     * Shows an incoming chat invitation. Will grab a user details for this chat and fill the invitation with nickname and avatar
     */
    public void showInvitationFragment(Chat chat) {
        // Without a cached user the invitation is not shown and only an error is logged; the queue
        // entry created by addToStack is still removed by its timer.
        User user = TalkIoApplication.getInstance().getUsersManager().getUser(chat.getUserId());
        if (user == null) {
            LOGE(TAG, "UsersManager doesn't have User with id=" + chat.getUserId());
            return;
        }

        mInvitationFragment.setUserName(user.nickname);
        mInvitationFragment.setChatId(chat.getChatId());
        mInvitationFragment.setAvatar(TalkIoHttpUtils.getSanitizedUrl(user.avatarChat));
        mInvitationFragment.showIncomingInvitation(true);
        // Closing any open sliding menu makes sure the invitation is not hidden behind it.
        mSlidingMenu.showContent();
    }

    private void hideInvitationFragmentIfShown(int chatId) {
        // The invitation is hidden only if the one on screen belongs to this chat, so the timeout
        // of an older invitation does not hide a newer one.
        if (mInvitationFragment.isInvitationVisible() && (mInvitationFragment.getChatId() == chatId)) {
            mInvitationFragment.showIncomingInvitation(false);
        }
    }

    /**
     * One ChatFragment is reused: if it is new or off screen it gets the id and is pushed onto the
     * back stack; if it is on screen with another id it is refreshed in place. For example, with
     * chat 5 visible, a call for 7 skips the push and refreshes; with chat 5 off screen, the push
     * sets 7 and the later check then finds 7 equal to 7 and skips the refresh.
     */
    public void showChatFragment(int chatId) {
        // Set directly here; onBackStackChanged resets the icons again once the transaction has
        // run.
        mActionbarSideMenuIbtn.setVisibility(View.VISIBLE);
        mActionbarFiltersIbtn.setVisibility(View.GONE);
        EventBus.getDefault().post(new Events.RefreshChatListEvent());
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (mChatFragment == null) {
            mChatFragment = new ChatFragment();
        }
        if (mChatFragment.getChatId() == null || !mChatFragment.isVisible()) {
            mChatFragment.setChatId(chatId);
            fragmentTransaction.replace(R.id.content_frame, mChatFragment, CHAT_FRAGMENT_TAG);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
        // getChatId returns an object, so equals compares it with the auto-boxed int rather than
        // using ==.
        if (mChatFragment.getChatId() != null && !mChatFragment.getChatId().equals(chatId)) {
            mChatFragment.setChatId(chatId);
            mChatFragment.refreshChat();
        }
        refreshActionBarTitle();
        mSlidingMenu.showContent();
        try {
            JSONObject properties = new JSONObject();
            properties.put("chat_id", chatId);
            mMixpanel.track("Chat Shown", properties);
        } catch (JSONException e) {
            LOGE(TAG, "MixPanel error", e);
        }
    }

    /**
     * The sticky event is removed in both branches so it is not delivered again when the activity
     * re-registers.
     */
    public void onEventMainThread(Events.ShowBannedDialog event) {
        if (event.show) {
            showBannedUserDialogFragment();
            EventBus.getDefault().removeStickyEvent(event);
        } else {
            hideBanDialog(false);
            EventBus.getDefault().removeStickyEvent(event);
        }
    }

    public void onEventMainThread(Events.VersionTooLowStickyUiEvent event) {
        // The event is removed before the check, so a second too-low notice is dropped rather than
        // kept sticky.
        EventBus.getDefault().removeStickyEvent(event);
        if (!mVersionDialogShown) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.version_too_low, event.mAndroidMinVersion, event.mCurrentVersion));
            // The dialog cannot be cancelled, which leaves OK as the only way out, and OK finishes
            // the activity.
            builder.setCancelable(false);

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    TalkIoActivity.this.finish();
                }
            });

            final AlertDialog dialog = builder.create();
            mVersionDialogShown = true;
            dialog.show();
        }
    }

    /**
     * Shows a dialog which notifies a user about version update.
     */
    private void showNewVersionDialog(Events.NewVersionAvailableStickyUiEvent event) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The version string is appended straight after the resource text, with no separator added
        // here.
        builder.setMessage(getString(R.string.new_version_available) + event.mNewestVersion);

        builder.setPositiveButton(getString(R.string.update_button_text), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                final String appName = getApplicationContext().getPackageName();
                // Opens the store app through the market scheme first; if no activity handles that
                // intent, it falls back to the store web page for the same package name.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse("market://details?id=" + appName)));
                } catch (ActivityNotFoundException ex) {
                    startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id="
                                    + appName)));
                }

            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            // Cancel only closes the dialog; mVersionDialogShown stays true, so no further version
            // dialog appears in this instance.
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        final AlertDialog dialog = builder.create();
        mVersionDialogShown = true;
        dialog.show();
    }

    public void onEventMainThread(Events.RefreshActionBarTitleEvent event) {
        refreshActionBarTitle();
    }

    /**
     * Delivered on the posting thread rather than the main thread; the chat id is passed to the
     * invitation queue, which looks up the matching chat.
     */
    public void onEvent(Events.HideInvitationFragmentEvent event) {
        mInvitationFragmentsStack.removeFromStackByChatId(event.mChatId);
    }

    /**
     * The sticky event is removed first, then a new location dialog is created and filled with the
     * event's location.
     */
    public void onEventMainThread(Events.PickLocationStickyUiEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        // Create and show the dialog.
        final PickLocationDialogFragment locationDialogFragment = new PickLocationDialogFragment();
        locationDialogFragment.setLocation(event.mLocation);
        locationDialogFragment.show(getSupportFragmentManager(), PICK_LOCATION_DIALOG_FRAGMENT_TAG);
    }

    public void onEventMainThread(Events.ShowNextInvitationEvent event) {
        mInvitationFragmentsStack.showFromStack();
    }

    public void onEventMainThread(Events.RefreshDialogStickyUiEvent event) {
        refreshDialog(event.show);
    }

    public void onEventMainThread(Events.NewVersionAvailableStickyUiEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        if (!mVersionDialogShown) {
            showNewVersionDialog(event);
        }
    }

    /**
     * The event's bundle is forwarded unchanged to the application's edit-profile task.
     */
    public void onEvent(Events.StartEditProfileEvent event) {
        mApplication.startEditProfile(event.mBundle);
    }

    /**
     * Logging out marks the user as logged out, lets the popup show again, and then resets
     * everything through startGetNewUser.
     */
    public void onEventMainThread(Events.LogoutSuccessEvent event) {
        TalkIoApplication.getInstance().setUserLoggedIn(false);
        showLoginInformation(true, false);
        startGetNewUser();
    }

    /**
     * When instance state has already been saved, the sticky event is left in place, so it is
     * delivered again and handled after the activity is back.
     */
    public void onEvent(Events.CancelTaskStickyEvent event) {
        if (!mInstanceSaved) {
            EventBus.getDefault().removeStickyEvent(event);
            refreshDialog(false);
        }
    }

    /**
     * Each filter field that differs from the cached criteria is tracked first; only afterwards is
     * it decided whether to reload the grid.
     */
    public void onEventMainThread(Events.NewQueryStickyUiEvent event) {
        EventBus.getDefault().removeStickyEvent(event);

        // The filter fragment lives in the right sliding menu layout, so it is looked up by id in
        // that menu rather than in the content frame.
        FiltersFragment filtersFragment = (FiltersFragment) getSupportFragmentManager().findFragmentById(R.id.settingsFragment);
        SearchCriteria searchCriteria = filtersFragment.getSearchCriteria();
        GridUsersCache gridUsersCache = TalkIoApplication.getInstance().getGridUsersCache();
        SearchCriteria oldSearchCriteria = gridUsersCache.getSearchCriteria();

        // One event is sent per changed field, so changing only the minimum age and the distance
        // produces exactly two events.
        if (oldSearchCriteria.mAgeFrom != searchCriteria.mAgeFrom)
            trackEvent("RightSidebar_UI_Action", "RightSidebar_Element_Tap", "Min_Age_RightSidebar");
        if (oldSearchCriteria.mAgeTo != searchCriteria.mAgeTo)
            trackEvent("RightSidebar_UI_Action", "RightSidebar_Element_Tap", "Max_Age_RightSidebar");
        if (oldSearchCriteria.mGenderWoman != searchCriteria.mGenderWoman)
            trackEvent("RightSidebar_UI_Action", "RightSidebar_Element_Tap", "Gender_Woman_RightSidebar");
        if (oldSearchCriteria.mGenderMan != searchCriteria.mGenderMan)
            trackEvent("RightSidebar_UI_Action", "RightSidebar_Element_Tap", "Gender_Man_RightSidebar");
        if (oldSearchCriteria.mGenderNotSet != searchCriteria.mGenderNotSet)
            trackEvent("RightSidebar_UI_Action", "RightSidebar_Element_Tap", "Gender_None_RightSidebar");
        if (oldSearchCriteria.mIsAnonymous != searchCriteria.mIsAnonymous)
            trackEvent("RightSidebar_UI_Action", "RightSidebar_Element_Tap", "Properties_Anonymous_RightSidebar");
        if (oldSearchCriteria.mStatusEmpty != searchCriteria.mStatusEmpty)
            trackEvent("RightSidebar_UI_Action", "RightSidebar_Element_Tap", "No_Status_RightSidebar");
        if (oldSearchCriteria.mDistance != searchCriteria.mDistance)
            trackEvent("RightSidebar_UI_Action", "RightSidebar_Element_Tap", "Distance_RightSidebar");

        // A continuation (next page) always fetches, without clearing anything; a new query
        // fetches only when changeSearchCriteria returns true, and then clears the cached users
        // and resets the list. For example, mContinue false with unchanged criteria requests
        // nothing, while mContinue true calls startGetGrid(false, true).
        if (event.mContinue || gridUsersCache.changeSearchCriteria(searchCriteria)) {
            if (!event.mContinue) {
                gridUsersCache.clearUsers();
            }
            final boolean resetList = !event.mContinue;
            mApplication.startGetGrid(resetList, event.mContinue);
        }
    }

    /**
     * Each new invitation is queued and shown at once; addToStack also schedules its removal.
     */
    public void onEventMainThread(Events.ShowInvitationEvent event) {
        mInvitationFragmentsStack.addToStack(event.mChat);
    }

    public void onEventMainThread(Events.ShowChatStickyUiEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        showChatFragment(event.mChatId);
    }

    /**
     * At most one lost-session dialog is shown; pressing OK and cancelling it both start a new
     * user and clear the flag.
     */
    public void onEventMainThread(Events.LostSessionStickyEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        if (!isLostSessionDialogVisible) {
            isLostSessionDialogVisible = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.lost_session_msg_txt)
                    .setPositiveButton(R.string.lost_session_ok_btn, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            startGetNewUser();
                            isLostSessionDialogVisible = false;
                        }
                    });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    startGetNewUser();
                    isLostSessionDialogVisible = false;
                }
            });
            builder.show();
        }
    }

    /**
     * Disconnects sockets, clears all local storage manager objects, shows the users grid fragment and starts a new session.
     */
    public void startGetNewUser() {
        // The fragment stack is reset first, then sockets are disconnected, local data cleared,
        // refresh events posted, and a new session requested.
        clearFragmentStackAndShowUserGrid();
        TalkIoApplication.getInstance().disconnectSockets();
        TalkIoApplication.getInstance().clearAll(true);
        EventBus.getDefault().post(new Events.RefreshChatListEvent());
        // Posted sticky so the grid receives the refresh even if its subscriber registers after
        // this point.
        EventBus.getDefault().postSticky(new Events.RefreshGridStickyUiEvent(true));
        TalkIoApplication.getInstance().startGetSession();
    }

    /**
     * Hides all icons from the left & right side of action bar.
     */
    private void hideAllIcons() {
        // The counter is hidden together with the buttons; setActionbarActionsCounter brings it
        // back where a screen needs it.
        ViewUtils.showView(mActionbarBackIbtn, false);
        ViewUtils.showView(mActionbarBookmarksIbtn, false);
        ViewUtils.showView(mActionbarFiltersIbtn, false);
        ViewUtils.showView(mActionbarSideMenuIbtn, false);
        ViewUtils.showView(mActionbarActionsCounterTv, false);
    }

    /**
     * Shows/hides the given action bar button.
     *
     * @param buttonId   Id of the button to show/hide
     * @param visibility Set to true to show the button
     */
    public void showButton(int buttonId, boolean visibility) {
        // Ids that match none of the four buttons are ignored.
        switch (buttonId) {
            case BOOKMARKS_BTN:
                ViewUtils.showView(mActionbarBookmarksIbtn, visibility);
                break;
            case BACK_BTN:
                ViewUtils.showView(mActionbarBackIbtn, visibility);
                break;
            case SIDEMENU_BTN:
                ViewUtils.showView(mActionbarSideMenuIbtn, visibility);
                break;
            case FILTERS_BTN:
                ViewUtils.showView(mActionbarFiltersIbtn, visibility);
                break;
        }
    }

    /**
     * Get the mixpanel distinct ID for this device/client. The way this works is we just generate a pseudo-random id for the first call, and put it in shared
     * storage for calls going forwards.
     *
     * @return The distinct tracking id, which is created or recovered if previously created.
     */
    private String getTrackingDistinctId() {
        // getPreferences opens a preferences file private to this activity; the first call
        // generates an id and commits it synchronously, and every later call returns the stored
        // one.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        String ret = prefs.getString(MIXPANEL_DISTINCT_ID_NAME, null);
        if (null == ret) {
            ret = generateDistinctId();
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString(MIXPANEL_DISTINCT_ID_NAME, ret);
            prefsEditor.commit();
        }
        return ret;
    }

    /**
     * Generate a new distinct id string
     *
     * @return A new, random distinct id
     */
    private String generateDistinctId() {
        // 32 random bytes encoded in Base64 without padding or line breaks always give a
        // 43-character id.
        final Random random = new Random();
        final byte[] randomBytes = new byte[32];
        random.nextBytes(randomBytes);
        return Base64.encodeToString(randomBytes, Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Shows the dialog which states that this user has been banned.
     */
    private void showBannedUserDialogFragment() {
        LOGD(TAG, "show dialog:" + mBannedUserDialogFragment);
        if (mBannedUserDialogFragment == null || !mBannedUserDialogFragment.isAdded()) {
            // Create the dialog. One already removed (startGetNewUser pops the back stack) is not
            // reused: shown again, it does not stay on screen.
            mBannedUserDialogFragment = new BannedUserDialogFragment();
        }
        // Any dialog already under the same tag is removed in the same transaction; adding the
        // transaction to the back stack means a back-stack pop also removes the dialog.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(DIALOG_BANNED_TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        mBannedUserDialogFragment.show(ft, DIALOG_BANNED_TAG);
    }

    // The time (in hours) since the current epoch time.
    private long hoursSinceEpoch() {
        // Whole hours since the epoch, rounded down, so 7,200,000 ms gives 2.
        Date now = new Date();
        return now.getTime() / (1000L * 60L * 60L);
    }

    // The hour of the day (in 24-hr time.)
    private int hourOfTheDay() {
        // Uses the device's default time zone and returns values from 0 to 23.
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Uses add rather than replace, so the previous fragment stays in the frame underneath instead
     * of being removed; the transaction still goes onto the back stack.
     */
    public void showUserProfileFragment(final int userId) {
        UserProfileFragment userProfileFragment = new UserProfileFragment();
        userProfileFragment.setUserId(userId);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.content_frame, userProfileFragment, USER_PROFILE_FRAGMENT_TAG);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public void showSettingsFragment() {
        SettingsFragment settingsFragment = new SettingsFragment();
        showFragment(settingsFragment, SETTINGS_FRAGMENT_TAG);
    }

    public void showMyLoginSignUpFragment(int signupLoginMode) {
        LoginSignUpFragment loginSignUpFragment = new LoginSignUpFragment();
        loginSignUpFragment.setLoginSignupMode(signupLoginMode);
        showFragment(loginSignUpFragment, LOGIN_SIGNUP_FRAGMENT_TAG);
    }

    public void showMyChatHistoryFragment() {
        ChatHistoryFragment chatHistoryFragment = new ChatHistoryFragment();
        showFragment(chatHistoryFragment, CHAT_HISTORY_FRAGMENT_TAG);
    }

    /**
     * Shared by the edit-status, settings, login and history screens: replacing the frame's
     * content and pushing it onto the back stack lets back return to the previous screen.
     */
    private void showFragment(TalkIoFragment fragment, String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, fragment, tag);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * popBackStack only queues a pop and the entry count stays the same until the queue runs, so
     * the loop queues one pop per entry; the grid is then put back under its tag.
     */
    public void clearFragmentStackAndShowUserGrid() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); ++i) {
            fragmentManager.popBackStack();
        }
        fragmentTransaction.replace(R.id.content_frame, mUsersGridFragment, USER_GRID_FRAGMENT_TAG);
        fragmentTransaction.commit();
        // Both sliding menus are closed and their layouts re-requested, so they show fresh content
        // the next time they open.
        getSlidingMenu().showContent();
        getSlidingMenu().getMenu().requestLayout();
        getSlidingMenu().getSecondaryMenu().requestLayout();
    }

    /**
     * Shows login popup with useful information how to log in or register. Will show it only if current user is not logged in and only if the grid is shown.
     *
     * @param show             true to show, false to hide
     * @param changeVisibility if true then the grid visibility is taken as the opposite value
     */
    public void showLoginInformation(boolean show, boolean changeVisibility) {
        TalkIoFragment frag = (TalkIoFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (frag != null) {
            // The XOR inverts the grid state when changeVisibility is true: a shown grid counts as
            // hidden and a zoomed view counts as grid, which suits callers that are about to
            // toggle between the two.
            boolean isOnGrid = (frag instanceof UsersGridFragment && ((UsersGridFragment) frag).isGridShown()) ^ changeVisibility;

            LOGD(TAG, "logged=" + mApplication.isUserLoggedIn() + " show=" + show + " grid=" + isOnGrid + " changeVisibility=" + changeVisibility);
            // The popup needs all three conditions at once: user logged out, caller asking to show
            // it, and the grid (as adjusted above) on screen.
            final boolean visible = !mApplication.isUserLoggedIn() && show && isOnGrid;

            ViewUtils.showView(mLoginPopupRl, visible);
        }
    }

    /**
     * The value is stored and its text set even when the counter stays hidden; it is shown only
     * for values above zero while the bookmarks button is visible, and INVISIBLE keeps its layout
     * space.
     */
    public void setActionbarActionsCounter(int counter) {
        mCurrentActionCounter = counter;
        mActionbarActionsCounterTv.setText(Integer.toString(mCurrentActionCounter));
        if (counter > 0 && mActionbarBookmarksIbtn.getVisibility() == View.VISIBLE) {
            mActionbarActionsCounterTv.setVisibility(View.VISIBLE);
        } else {
            mActionbarActionsCounterTv.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Open a browser page with the regulations
     */
    public void openRegulationsWebPage() {
        TalkIoApplication.getInstance().getSessionManager().getUrlsGson();

        // Each level is checked in turn, and the browser opens only when the session manager, its
        // URLs and the regulations URL are all present.
        if (TalkIoApplication.getInstance().getSessionManager() != null) {
            if (TalkIoApplication.getInstance().getSessionManager().getUrlsGson() != null) {
                if (TalkIoApplication.getInstance().getSessionManager().getUrlsGson().regulations != null) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(TalkIoApplication.getInstance().getSessionManager().getUrlsGson().regulations));
                    startActivity(browserIntent);
                }
            }
        }
    }

    /**
     * Open a browser page with the Privacy Policy
     */
    public void openPrivacyPolicyWebPage() {
        TalkIoApplication.getInstance().getSessionManager().getUrlsGson();

        // Same chain of checks as for the regulations page, ending with the privacy URL.
        if (TalkIoApplication.getInstance().getSessionManager() != null) {
            if (TalkIoApplication.getInstance().getSessionManager().getUrlsGson() != null) {
                if (TalkIoApplication.getInstance().getSessionManager().getUrlsGson().privacy != null) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(TalkIoApplication.getInstance().getSessionManager().getUrlsGson().privacy));
                    startActivity(browserIntent);
                }
            }
        }
    }

    /**
     * Presents tutorial for a first time user. Will fill in user's nick name and avatar.
     */
    public void showTutorial(String nickName, String avatarUrl) {
        // The tutorial appears once: it is marked as shown as soon as it is displayed, and touch
        // mode is switched off so the menus cannot be swiped open until closeTutorial restores it.
        if (!TalkIoApplication.getInstance().wasTutorialShown()) {
            inflateTutorialFirstPage();
            trackView("Tutorial");
            if (!TextUtils.isEmpty(avatarUrl)) {
                // The cached default avatar is shown while the real avatar loads, with memory and
                // file caching enabled for the request.
                Bitmap placeholder = mAQ.getCachedImage(R.drawable.default_avatar);
                mAQ.id(mTutorialAvatarIv).image(TalkIoHttpUtils.getSanitizedUrl(avatarUrl), true, true, 0, 0, placeholder, 0);
            }

            if (!TextUtils.isEmpty(nickName)) {
                mTutorialUserNickName.setText(nickName);
            } else {
                // Cleared explicitly so an empty nickname shows no text.
                mTutorialUserNickName.setText("");
            }

            ViewUtils.showView(mTutorialFirstPage, true);
            TalkIoApplication.getInstance().markTutorialAsShown(true);
            mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        }
    }

    private void inflateTutorialFirstPage() {
        // Inflating replaces the stub with its layout; the tutorial views can only be looked up by
        // id after that.
        mTutorialUserFirstPgStub.inflate();
        mTutorialFirstPage = (RelativeLayout) findViewById(R.id.tutorial_first_page);
        mTutorialAvatarIv = (ImageView) findViewById(R.id.tutorial_avatar_iv);
        mTutorialUserNickName = (TextView) findViewById(R.id.tutorial_nickname_tv);
    }

    private void inflateTutorialSecondPage() {
        // Making a ViewStub visible inflates it too, after which the last page can be found by its
        // id.
        mTutorialUserSecondPgStub.setVisibility(View.VISIBLE);
        mTutorialLastPage = (RelativeLayout) findViewById(R.id.tutorial_last_page);
    }

    /**
     * Hides the keyboard only when some view currently has focus; otherwise nothing happens.
     */
    public void hideSoftKeyboard() {
        View focused = getCurrentFocus();
        if (focused != null) {
            getInputManager().hideSoftInputFromWindow(focused.getWindowToken(),0);
        }
    }

    /**
     * A new dialog is built for each call, and the URL is passed in its arguments under the key
     * "image_url" before the dialog is shown.
     */
    public void showImagePreview(String sanitizedUrl) {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.
        ImagePreviewDialogFragment imagePreviewDialogFragment = new ImagePreviewDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("image_url", sanitizedUrl);
        Bundle args = imagePreviewDialogFragment.getArguments();
        if(args == null) {
            imagePreviewDialogFragment.setArguments(bundle);
        } else {
            args.clear();
            args.putAll(bundle);
        }
        // Show the dialog.
        if(imagePreviewDialogFragment.getDialog() == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            imagePreviewDialogFragment.show(ft, "dialog");
        }
    }

    public MixpanelAPI getMixpanel() {
        return mMixpanel;
    }

    public final InputMethodManager getInputManager() {
        return inputManager;
    }

    public TalkIoApplication getTalkioApplication() {
        return (TalkIoApplication) getApplication();
    }

    /**
     * If the kept chat fragment already holds this chat id, the call acts as a back press;
     * otherwise the chat is opened through showChatFragment.
     */
    public void showChatById(int chatId) {
        if (mChatFragment != null &&
                mChatFragment.getChatId() != null &&
                mChatFragment.getChatId().equals(chatId)) {
            onBackPressed();
        } else {
            showChatFragment(chatId);
        }
    }

    /**
     * Stores invitations which are waiting to be shown
     */
    class InvitationFragmentsStack {
        /**
         * The Handler is created with the activity, so the delayed removals run on the main
         * thread.
         */
        private Handler mHandler = new Handler();
        private static final int INVITATION_HIDE_TIMEOUT = 5000; // ms
        private LinkedList<Chat> mChats = new LinkedList<Chat>();

        /**
         * Each chat is appended, shown right away, and removed 5000 ms later. For example,
         * invitation A at 0 ms and B at 1000 ms: B replaces A on screen, at 5000 ms A is dropped
         * without hiding B, and at 6000 ms B is dropped and hidden.
         */
        public void addToStack(final Chat chat) {
            mChats.addLast(chat);

            showInvitationFragment(chat);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    removeFromStack(chat);
                }
            }, INVITATION_HIDE_TIMEOUT);
        }

        public void removeFromStack(final Chat chat) {
            // LinkedList.remove drops only the first equal entry, so a chat queued twice leaves
            // one copy behind.
            mChats.remove(chat);
            hideInvitationFragmentIfShown(chat.getChatId());
        }

        /**
         * Shows the most recent invitation from stack.
         */
        public void showFromStack() {
            // The newest remaining invitation is shown; an empty queue shows nothing.
            if (!mChats.isEmpty()) {
                showInvitationFragment(mChats.getLast());
            }
        }

        public void removeFromStackByChatId(int chatId) {
            // The chat is looked up in the chat manager; if the manager has none for this id, the
            // queue is left as it is.
            Chat chat = TalkIoApplication.getInstance().getChatManager().getChat(chatId);
            if (chat != null) {
                removeFromStack(chat);
            }
        }
    }

}
