/*
 * Runs the home screen: a pull-to-refresh grid of users, a vertical gallery ("zoom" view) over the
 * same user list, and a status bar with the signed-in user's avatar, emoticon and status text.
 * Data arrives through sticky EventBus events. The fragment registers in onResume and unregisters
 * in onPause, and each handler removes its sticky event before refreshing the adapters or the
 * status bar. Tapping a grid cell stores its position and opens the zoom view, whose gallery
 * selection then drives the chat and profile buttons. Pulling the grid, or reaching the last user
 * in the zoom view, posts a new query event. Screen switches run as two steps posted to the root
 * view.
 */
package io.talk.beta.talkiomobile.fragments;

import static io.talk.beta.talkiomobile.utils.LogUtils.LOGD;
import static io.talk.beta.talkiomobile.utils.LogUtils.LOGE;
import static io.talk.beta.talkiomobile.utils.LogUtils.makeLogTag;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import de.greenrobot.event.EventBus;

import io.talk.beta.talkiomobile.R;
import io.talk.beta.talkiomobile.TalkIoApplication;
import io.talk.beta.talkiomobile.activities.TalkIoActivity;
import io.talk.beta.talkiomobile.adapters.AllUsersGridAdapter;
import io.talk.beta.talkiomobile.api.TalkIoHttpUtils;
import io.talk.beta.talkiomobile.events.Events;
import io.talk.beta.talkiomobile.model.api.UserDataGson;
import io.talk.beta.talkiomobile.model.api.UserOnGridGson;
import io.talk.beta.talkiomobile.views.GalleryGestureListener;
import io.talk.beta.talkiomobile.views.GalleryVertical;
import io.talk.beta.talkiomobile.views.OnGalleryImageChangedEvent;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

@SuppressLint("NewApi")
public class UsersGridFragment extends TalkIoFragment {

    private static final String TAG = makeLogTag(UsersGridFragment.class);
    /**
     * Child codes for switchToChild; any value other than USER_ZOOM_SCREEN falls into its default
     * branch and shows the grid.
     */
    private static final int GRID_USERS_SCREEN = 0;
    private static final int USER_ZOOM_SCREEN = 1;
    /**
     * Static, so every instance shares it; set true by showZoomScreen and false by the close
     * button and showUsersGrid.
     */
    public static boolean mIsZoomViewVisible = false;
    private GridView mUsersGrid;
    private AllUsersGridAdapter mAllUsersGridAdapter;
    private AllUsersGridAdapter mAllUsersZoomAdapter;

    /**
     * Set by a grid tap, or by the zoom buttons from the gallery selection; showZoomScreen reopens
     * the zoom view at this position, including when onResume returns from a profile.
     */
    private UserOnGridGson currentlySelectedContact = null;
    private int currentlySelectedContactPosition = 0;

    @InjectView(R.id.close_zoom_screnn_btn)
    private ImageView mCloseZoomScreenBtn;
    @InjectView(R.id.zoom_start_chat_btn)
    private Button mStartChatBtn;
    @InjectView(R.id.see_user_profile)
    private Button mSeeProfileBtn;
    @InjectView(R.id.galleryVertical)
    private GalleryVertical mGalleryVertical;
    private Bitmap mEmoticonPlaceholder;

    @InjectView(R.id.all_users_grid_rl)
    private RelativeLayout allUserViewRl;
    @InjectView(R.id.user_zoom_view)
    private RelativeLayout mUserZoomView;

    @InjectView(R.id.users_grid)
    private PullToRefreshGridView mPullToRefreshGridView;

    @InjectView(R.id.status_bar_description_ll)
    private LinearLayout mStatusBarDescriptionLl;
    @InjectView(R.id.status_bar_avatar_iv)
    private ImageView mStatusBarAvatarImageView;
    @InjectView(R.id.status_bar_emoticon_iv)
    private ImageView mStatusBarEmoticonImageView;
    @InjectView(R.id.status_bar_description_tv)
    private TextView mStatusTextView;
    @InjectView(R.id.status_bar_edit_btn)
    private ImageView mStatusBarEditBtn;

    private RelativeLayout.LayoutParams mStatusLayoutParams;
    private RelativeLayout.LayoutParams mUserDataLayoutParams;
    private View mPlaceholderView;
    private View mView;

    /**
     * Bound to the root view in onCreateView; refreshUserData uses it for the avatar, so it must
     * not run before the view exists.
     */
    private AQuery mAQ;
    private boolean mShowStatusBar;
    private int mUserDataContainerHeight;
    private int mUserDataContainerRightMargin;

    private View.OnTouchListener mGestureListener;
    private GestureDetector mGestureDetector;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mStatusLayoutParams = new RelativeLayout.LayoutParams(new MarginLayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        mUserDataContainerHeight = getResources().getDimensionPixelSize(R.dimen.zoom_view_icon_size);
        mUserDataContainerRightMargin = getResources().getDimensionPixelSize(R.dimen.user_profile_data_right_margin);

        mUserDataLayoutParams = new RelativeLayout.LayoutParams(new MarginLayoutParams(LayoutParams.WRAP_CONTENT,
                mUserDataContainerHeight));
        mEmoticonPlaceholder = ((BitmapDrawable) getResources().getDrawable(R.drawable.emot0_placeholder)).getBitmap();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mGalleryVertical != null) {
            mGalleryVertical.releaseAll();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        mIsUserDataContainerVisible = false;
    }

    @Override
    public void onResume() {
        // registerSticky delivers any sticky events posted while paused. If a profile was opened
        // from the zoom view, the flag is cleared and the zoom view is reopened at the last
        // selected position.
        super.onResume();
        EventBus.getDefault().registerSticky(this);
        refreshUserData();
        if(isUserProfileVisible()){
            setIsUserProfileVisible(false);
            showZoomScreen();
        }
    }

    private final int DEFAULT_THRESHOLD = 9;
    private int mVisibleItemThreshold = DEFAULT_THRESHOLD;

    @Override
    public String getViewNameForTracking() {
        return isZoomShown() ? "UserZoom" : "Home";
    }

    /**
     * Does nothing when the session has no user data. An empty or null status clears the text, so
     * an old status never remains. The avatar loads with memory and file caching and shows the
     * cached default avatar until it arrives. A null emoticon hides its view instead of leaving an
     * old image.
     */
    private void refreshUserData() {
        UserDataGson userDataGson = TalkIoApplication.getInstance().getSessionManager().getUserData();
        if (null != userDataGson) {
            if (!TextUtils.isEmpty(userDataGson.statusText)) {
                mStatusTextView.setText(userDataGson.statusText);
            } else {
                mStatusTextView.setText("");
            }
            Bitmap placeholder = mAQ.getCachedImage(R.drawable.default_avatar);
            mAQ.id(mStatusBarAvatarImageView).image(
                    TalkIoHttpUtils.selectAvatarForThumbnail(userDataGson.userAvatar), true, true, 0, 0, placeholder, 0);

            if (null == userDataGson.userEmoticon) {
                mStatusBarEmoticonImageView.setVisibility(View.GONE);
            } else {
                StateListDrawable drawable = TalkIoApplication.getInstance().getEmoticonsCache()
                        .getStateListForImage(userDataGson.userEmoticon);
                mStatusBarEmoticonImageView.setImageDrawable(drawable);
                mStatusBarEmoticonImageView.setVisibility(View.VISIBLE);
            }
            ((TalkIoActivity) getActivity()).showTutorial(userDataGson.userNick, userDataGson.userAvatar);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent because bindFields hands it to the pull-to-refresh grid as the
        // view shown while the adapter is empty.
        mPlaceholderView = inflater.inflate(R.layout.history_placeholder_view, null, false);
        ((TextView) mPlaceholderView.findViewById(R.id.loading_history_tv)).setText(R.string.loading_grid);
        mView = inflater.inflate(R.layout.users_grid_fragment, container, false);
        mAQ = new AQuery(mView);

        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindFields();
        setUpAdapters();
        setUpListeners();
    }

    /**
     * Records the tapped user and index before showZoomScreen, which selects that index in the
     * gallery.
     */
    private OnItemClickListener onItemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            getTalkIoActivity().trackEvent("Home_UI_Action", "Picture_Tap", "Profile_Avatar_Home");
            currentlySelectedContact = mAllUsersGridAdapter.getItem(position);
            currentlySelectedContactPosition = position;

            showZoomScreen();
        }

    };

    /**
     * One listener serves every button; it branches on the id of the clicked view.
     */
    private OnClickListener onClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.status_bar_avatar_iv:
                    getTalkIoActivity().trackEvent("Home_UI_Action", "Picture_Tap", "Profile_Avatar_Home");
                    EditStatusFragment.sSelectedTab = R.id.edit_status_change_photo_btn;
                    ((TalkIoActivity)getActivity()).showEditStatusFragment();
                    break;
                // Both ids open the status tab of the edit screen and differ only in the tracked
                // event.
                case R.id.status_bar_description_ll:
                case R.id. status_bar_edit_btn:
                    if (v.getId() == R.id.status_bar_edit_btn) {
                        getTalkIoActivity().trackEvent("Home_UI_Action", "Button_Tap", "Status_Pencil_Button_Home");
                    } else {
                        getTalkIoActivity().trackEvent("Home_UI_Action", "Input_Tap", "Status_Input_Home");
                    }
                    EditStatusFragment.sSelectedTab = R.id.edit_status_change_status_btn;
                    ((TalkIoActivity)getActivity()).showEditStatusFragment();
                    break;



                // Going back to the grid also passes !isLoggedIn on to switchToChild through
                // showUsersGrid.
                case R.id.close_zoom_screnn_btn: {
                    mIsZoomViewVisible = false;
                    getTalkIoActivity().trackEvent("UserZoom_UI_Action", "Button_Tap", "Close_UserZoom");
                    showUsersGrid();

                    JSONObject jsonObject = new JSONObject();
                    ((TalkIoActivity) getActivity()).getMixpanel().track("TouchZoomClose", jsonObject);
                    break;
                }

                case R.id.zoom_start_chat_btn:
                    // The position comes from the gallery, not the grid tap, because the user may
                    // have swiped to another person since opening the zoom view.
                    currentlySelectedContactPosition = mGalleryVertical.getSelection();
                    currentlySelectedContact = mAllUsersZoomAdapter.getItem(currentlySelectedContactPosition);

                    // An offline user gets only a toast. A null item skips both the toast and the
                    // invite, yet the chat tap is still tracked.
                    if (null != currentlySelectedContact && !currentlySelectedContact.isOnline) {
                        Toast.makeText(mContext, R.string.grid_zoom_user_offline_msg, Toast.LENGTH_SHORT).show();
                    } else {
                        getTalkIoActivity().trackEvent("UserZoom_UI_Action", "Button_Tap", "Chat_Button_UserZoom");
                        if (null != currentlySelectedContact) {
                            EventBus.getDefault().post(new Events.InviteUserEvent(currentlySelectedContact.userId));

                        }
                        JSONObject jsonObject = new JSONObject();
                        ((TalkIoActivity) getActivity()).getMixpanel().track("TouchChatZoom", jsonObject);
                    }
                    break;

                case R.id.see_user_profile:
                    getTalkIoActivity().trackEvent("UserZoom_UI_Action", "Button_Tap", "View_Profile_Button_UserZoom");
                    // The profile flag is set only when an item exists, so onResume reopens the
                    // zoom view only after a profile was actually shown.
                    currentlySelectedContactPosition = mGalleryVertical.getSelection();
                    currentlySelectedContact = mAllUsersZoomAdapter.getItem(currentlySelectedContactPosition);
                    if (null != currentlySelectedContact) {
                        ((TalkIoActivity) getActivity()).showUserProfileFragment(currentlySelectedContact.userId);
                        setIsUserProfileVisible(true);
                    }
                    break;

                default:
                    break;
            }

        }
    };

    /**
     * Needs bindFields to have run first; otherwise mUsersGrid is null and the first call throws.
     */
    private void setUpListeners() {
        mUsersGrid.setOnItemClickListener(onItemClickListener);
        mCloseZoomScreenBtn.setOnClickListener(onClickListener);
        mStatusBarEditBtn.setOnClickListener(onClickListener);
        mStartChatBtn.setOnClickListener(onClickListener);
        mSeeProfileBtn.setOnClickListener(onClickListener);
        mStatusBarAvatarImageView.setOnClickListener(onClickListener);
        mStatusBarDescriptionLl.setOnClickListener(onClickListener);
    }

    /**
     * Two adapters of the same type: one feeds the grid and one the gallery. The grid refresh
     * event refreshes both together.
     */
    private void setUpAdapters() {

        mAllUsersGridAdapter = new AllUsersGridAdapter(getActivity());

        mAllUsersZoomAdapter = new AllUsersGridAdapter(getActivity());
        mUsersGrid.setAdapter(mAllUsersGridAdapter);
        mGalleryVertical.setGalleryAdapter(mAllUsersZoomAdapter);

    }

    private boolean mIsUserDataContainerVisible = false;

    private void bindFields() {
        mUsersGrid = mPullToRefreshGridView.getRefreshableView();
        // Mode.BOTH enables pulling from either end; both directions post the same new query
        // event.
        mPullToRefreshGridView.setMode(Mode.BOTH);
        mPullToRefreshGridView.setEmptyView(mPlaceholderView);
        // The spinner started by a pull stops only when a RefreshGridStickyUiEvent arrives and
        // calls onRefreshComplete.
        mPullToRefreshGridView.setOnRefreshListener(new OnRefreshListener2<GridView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                if (getTalkIoActivity() != null) {
                	getTalkIoActivity().trackEvent("Home_UI_Action", "Pull_To_Refresh_Bottom", "Bottom_Pull_To_Refresh_Home");
                }
                EventBus.getDefault().post(new Events.NewQueryStickyUiEvent(true));
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                if (getTalkIoActivity() != null) {
                	getTalkIoActivity().trackEvent("Home_UI_Action", "Pull_To_Refresh_Top", "Top_Pull_To_Refresh_Home");
                }
                EventBus.getDefault().post(new Events.NewQueryStickyUiEvent(true));
            }

        });


        // Each gallery page change is routed to userChangedOnZoom; swipes are only tracked by
        // direction.
        mGalleryVertical.setOnGalleryImageChangedEvent(new OnGalleryImageChangedEvent() {

            @Override
            public void galleryImageChangedEvent(int imageIndex) {
                userChangedOnZoom(imageIndex);
            }

            @Override
            public void swipe(boolean bottomToTop) {
                if(bottomToTop) {
                    if (getTalkIoActivity() != null) {
                        getTalkIoActivity().trackEvent("UserZoom_UI_Action", "BtT_Swipe", "BtT_Swipe_UserZoom");
                    }
                } else {
                    if (getTalkIoActivity() != null) {
                        getTalkIoActivity().trackEvent("UserZoom_UI_Action", "TtB_Swipe", "TtB_Swipe_UserZoom");
                    }
                }
            }

            @Override
            public void onLayoutFinished() {

            }

        });
        // The gesture listener gets the gallery as its target, so flings detected here move the
        // gallery.
        GalleryGestureListener simpleOnGestureListener = new GalleryGestureListener(getActivity().getApplicationContext());
        mGestureDetector = new GestureDetector(simpleOnGestureListener);
        simpleOnGestureListener.setViewToUpdate(mGalleryVertical);

        mGestureListener = new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mGestureDetector.onTouchEvent(event);
                // Returning true consumes every touch, so the gallery's own onTouchEvent never
                // sees them; all scrolling comes from the gesture detector.
                return true;
            }
        };


        mGalleryVertical.setOnTouchListener(mGestureListener);


    }


    /**
     * Reads from the grid adapter. Example: with 20 users, index 19 is the last one, so a new
     * query is posted, and since 19 < 20 the gallery selects it. With 0 users and index 0, neither
     * branch runs.
     */
    private void userChangedOnZoom(int imageIndex) {
        LOGD(TAG, "userChangedOnZoom");
        // Reaching the last user asks for more data while that user is still shown.
        if(imageIndex == mAllUsersGridAdapter.getCount()-1){
            EventBus.getDefault().post(new Events.NewQueryStickyUiEvent(true));
        }
        LOGD(TAG, "userChangedOnZoom delay");
        // Guards getItem against indexes past the list, for example right after a refresh shrank
        // it.
        if(imageIndex < mAllUsersGridAdapter.getCount()) {
            LOGD(TAG, "userChangedOnZoom index:" + imageIndex + " count:" + mAllUsersGridAdapter.getCount());
            mGalleryVertical.setSelection(imageIndex);
            UserOnGridGson currentSelection = mAllUsersGridAdapter.getItem(imageIndex);
            // The chat button's selected state marks the current user as offline.
            mStartChatBtn.setSelected(currentSelection.isOnline ? false : true);
        }
    }


    /**
     * Marks the zoom view open, starts the switch, then syncs the gallery to the stored position
     * and tracks that position.
     */
    public void showZoomScreen() {

        mIsZoomViewVisible = true;
        switchToChild(USER_ZOOM_SCREEN, false);

		// switchToChild only posts its work, so the gallery selection is set before the zoom view
		// becomes visible.
		userChangedOnZoom(currentlySelectedContactPosition);

        // JSONObject.put declares a checked JSONException; a failure is logged and the open event
        // is not tracked.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("selected", currentlySelectedContactPosition);
            ((TalkIoActivity) getActivity()).getMixpanel().track("TouchZoomOpen", jsonObject);
        } catch (JSONException e) {
            LOGE(TAG, "MixPanel error", e);
        }

    }

    /**
     * Resets both zoom flags, passes !isLoggedIn so a signed-out user is shown login information,
     * and shows the filters button again.
     */
    public void showUsersGrid() {
        mIsZoomViewVisible = false;
        mIsUserDataContainerVisible = false;
        boolean isLoggedIn = TalkIoApplication.getInstance().isUserLoggedIn();
        switchToChild(GRID_USERS_SCREEN, !isLoggedIn);
        ((TalkIoActivity) getActivity()).showButton(R.id.actionbar_filters_ibtn, true);
    }


    /**
     * visibleView is the view currently on screen that will be hidden, and invisibleView is the
     * one to be shown. Going to zoom, the grid hides and the zoom view shows; any other code does
     * the reverse.
     */
    public void switchToChild(int child, final boolean showLoginFragment) {
        // Decide which views are visible
        final View visibleView;
        final View invisibleView;
        switch (child) {
            case USER_ZOOM_SCREEN:
                visibleView = allUserViewRl;
                invisibleView = mUserZoomView;
                break;
            default:
                visibleView = mUserZoomView;
                invisibleView = allUserViewRl;
                mShowStatusBar = false;
                break;

        }

        // If already visible, don't switch again.
        if (invisibleView.getVisibility() == View.VISIBLE) {
            return;
        }


        // Second step: hides the old view and its children after the new one is already visible,
        // so the screen is never left blank in between.
        final Runnable invisToVis = new Runnable() {
            public void run() {

                // Zoom-to-grid: the zoom view is still visible at this check, so login information
                // is shown here. Grid-to-zoom: the first step has already made zoom visible, so
                // this call runs as well.
                if(isZoomShown()) {
                    getTalkIoActivity().showLoginInformation(showLoginFragment, true);
                }

                mZoomReadyToShow = true;

                setChildrenVisibility((ViewGroup) visibleView, View.GONE);
                visibleView.setVisibility(View.GONE);
            }
        };

        // First step: shows the new view and its children, then queues the second step behind it
        // on the UI thread.
        final Runnable visToInvis = new Runnable() {
            public void run() {
                // Going to zoom, the zoom view is still hidden at this point, so login information
                // is shown. Going to the grid, zoom is still visible and this is skipped.
                if(!isZoomShown()) {
                    getTalkIoActivity().showLoginInformation(showLoginFragment, true);
                }
                invisibleView.setVisibility(View.VISIBLE);
                setChildrenVisibility((ViewGroup) invisibleView, View.VISIBLE);

                mView.post(invisToVis);
            }
        };
        // Posting runs the switch after the current UI work, as two separate passes.
        mView.post(visToInvis);

    }

    private boolean mZoomReadyToShow;

    /**
     * Touches direct children only; deeper descendants keep their own visibility.
     */
    private void setChildrenVisibility(ViewGroup view, int visibility) {
        for (int i = 0; i < view.getChildCount(); ++i) {
            View child = view.getChildAt(i);
            child.setVisibility(visibility);
        }
    }

    /**
     * Removing the sticky event stops it from being delivered again at the next registerSticky in
     * onResume.
     */
    public void onEventMainThread(Events.RefreshVerticalGalleryStickyUiEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        mGalleryVertical.refreshViews();
    }

    /**
     * Refreshes both adapters, optionally rewinds both views to the first user, updates the
     * Mixpanel profile from the session, then stops the pull-to-refresh spinner.
     */
    public void onEventMainThread(Events.RefreshGridStickyUiEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        LOGD(TAG, "RefreshGridStickyUiEvent");
        mAllUsersGridAdapter.refresh();
        mAllUsersZoomAdapter.refresh();
        // Scrolls the grid to the top and moves the gallery to index 0 through the same path a
        // swipe takes.
        if (event.mResetPosition) {
            mUsersGrid.smoothScrollToPosition(0);
            userChangedOnZoom(0);

        }

        // Each refresh pushes the signed-in user's id, nick, sex and age to the Mixpanel people
        // profile; skipped when the session has no user data.
        UserDataGson userData = TalkIoApplication.getInstance().getSessionManager().getUserData();
        if (null != userData) {
            TalkIoActivity activity = (TalkIoActivity) getActivity();
            MixpanelAPI.People people = activity.getMixpanel().getPeople();
            people.set("user_id", userData.userId);
            people.set("nick", userData.userNick);
            people.set("sex", userData.sex);
            people.set("age", userData.age);
        }
        mPullToRefreshGridView.onRefreshComplete();
        LOGD(TAG, "Grid refreshed");
    }

    /**
     * Same remove-then-handle pattern, here refreshing only the status bar.
     */
    public void onEventMainThread(Events.RefreshUserDataStickyUI_ForUsersGridFragmentEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        refreshUserData();
    }

    /**
     * Based on the view's visibility, so it turns true once the first step of switchToChild has
     * run, not when showZoomScreen is called.
     */
    public boolean isZoomShown() {
        return mUserZoomView.getVisibility() == View.VISIBLE;
    }

    /**
     * True only while attached, while this fragment class occupies the content frame, and while
     * the zoom view is hidden.
     */
    public boolean isGridShown() {
        return getActivity() != null
                && (getActivity().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof UsersGridFragment)
                && !isZoomShown();
    }

    /**
     * Set when a profile is opened from the zoom view; onResume reads it, clears it and reopens
     * the zoom view.
     */
    private boolean mIsUserProfileVisible = false;

    public boolean isUserProfileVisible() {
        return mIsUserProfileVisible;
    }

    public void setIsUserProfileVisible(boolean isUserProfileVisible) {
        this.mIsUserProfileVisible = isUserProfileVisible;
    }

}
