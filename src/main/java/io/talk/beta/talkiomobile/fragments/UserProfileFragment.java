/*
 * Shows another user's profile: the id given to setUserId is looked up when the view is created,
 * and the nickname, age, location, avatar and sex icon are filled in from that user. The user's
 * groups are listed as wrapped rows of tappable-coloured labels divided by thin vertical bars, and
 * they are rebuilt whenever a RefreshUserGroupsStickyUiEvent for this user arrives over EventBus.
 * The fragment is registered for these events only between onResume and onPause. Pulling from the
 * bottom asks for the groups again. The buttons either open or request a chat, or report the user
 * for an abuse reason picked from a dialog.
 */
package io.talk.beta.talkiomobile.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import de.greenrobot.event.EventBus;

import io.talk.beta.talkiomobile.Constants;
import io.talk.beta.talkiomobile.R;
import io.talk.beta.talkiomobile.TalkIoApplication;
import io.talk.beta.talkiomobile.activities.TalkIoActivity;
import io.talk.beta.talkiomobile.api.AbusesGson;
import io.talk.beta.talkiomobile.api.TalkIoHttpUtils;
import io.talk.beta.talkiomobile.events.Events;
import io.talk.beta.talkiomobile.model.Chat;
import io.talk.beta.talkiomobile.model.User;
import io.talk.beta.talkiomobile.model.api.GroupGson;
import io.talk.beta.talkiomobile.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class UserProfileFragment extends TalkIoFragment implements
		View.OnClickListener {

	/**
	 * Sizes in dp; onCreate turns each into pixels by multiplying by screen density and rounding
	 * up, e.g. 0.5 at density 1.5 gives 0.75, which becomes 1 px.
	 */
	private static final float SPLIT_BAR_WIDTH = 0.5f;
	private static final int SPLIT_BAR_HEIGHT = 12;
	private static final int SPLIT_BAR_MARGIN = 5;
	private static final float LINE_TOP_MARGIN = 6.5f;
	/**
	 * Pixel values derived in onCreate from the dp constants above.
	 */
	private int lineTopMargin;
	private int mSplitBarWidth;
	private int mSplitBarHeight;
	private int mSplitBarMargin;
	private User mUser;
	@InjectResource(R.color.user_profile_titles_color)
	private int mSplitBarColor;
	@InjectResource(R.color.user_profile_clickable_color)
	private int mClickableTextColor;
	@InjectView(R.id.user_profile_sv)
	private PullToRefreshScrollView mPullToRefreshScrollView;
	@InjectView(R.id.user_profile_avatar_iv)
	private ImageView mAvatarIv;
	@InjectView(R.id.user_profile_login_tv)
	private TextView mLoginTv;
	@InjectView(R.id.user_profile_age_tv)
	private TextView mAgeTv;
	@InjectView(R.id.user_profile_female_iv)
	private ImageView mFemaleIv;
	@InjectView(R.id.user_profile_male_iv)
	private ImageView mMaleIv;
	@InjectView(R.id.user_profile_languages_tv)
	private TextView mLanguagesTv;
	@InjectView(R.id.user_location_container_lr)
	private LinearLayout mUserLocationContainer;
	@InjectView(R.id.user_location_splitter_tv)
	private TextView mUserLocationSplitterTextView;
	@InjectView(R.id.user_profile_location_tv)
	private TextView mLocationTv;
	@InjectView(R.id.user_profile_interests_container)
	private LinearLayout mInterestsContainer;
	@InjectView(R.id.user_profile_start_chat_btn)
	private Button mStartChatBtn;
	@InjectView(R.id.user_profile_report_user_btn)
	private Button mReportUserBtn;
	@InjectView(R.id.user_profile_interests_title_tv)
	private TextView mUserProfileInterestsTitleTextView;
	@InjectView(R.id.user_profile_splitbar_tv)
	private TextView mUserProfileSplitbarTextView;

	/**
	 * Widest a row of group labels may be: display width minus the interests container's left and
	 * right margins, e.g. 1080 - (16 + 16) = 1048 px.
	 */
	private int mMaxWidth;
	private AQuery mAQ;
	/**
	 * For each group, holds its label followed by its vertical bar; cleared and refilled on every
	 * groups event.
	 */
	private ArrayList<View> views = new ArrayList<View>();
	/**
	 * Views already placed by populateViews, which skips them; cleared together with views.
	 */
	private ArrayList<View> displayedViews = new ArrayList<View>();

	/**
	 * Set through setUserId before the view is created; while it is null, onViewCreated leaves the
	 * profile at its layout defaults.
	 */
	private Integer mUserId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.user_profile_fragment, container,
				false);
		// AQuery bound to the root view; used later to load the avatar.
		mAQ = new AQuery(view);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		mPullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				
				if (getTalkIoActivity() != null)
					getTalkIoActivity().trackEvent("UserProfile_UI_Action",
					"Pull_To_Refresh_Bottom", "Bottom_Pull_To_View_More_Profile_Details_UserProfile");

				// Passes true here, whereas the first load in onViewCreated passes false; the
				// spinner is stopped by the groups event handler calling onRefreshComplete.
				TalkIoApplication.getInstance().startGetGroupsByUserId(mUser, true);
				
			}
		});
		mPullToRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		
		
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mInterestsContainer.getLayoutParams();
        // Needs the layout params already inflated, so it must run after onCreateView.
        mMaxWidth = display.getWidth() - (lp.leftMargin + lp.rightMargin);
		
		if (mUserId != null) {
			mUser = TalkIoApplication.getInstance().getUsersManager()
					.getUser(mUserId);
			// If the users manager has no such user, every view keeps its layout default.
			if (mUser != null) {

				mLoginTv.setText(mUser.nickname);
				if (mUser.age != null)
					mAgeTv.setText(Integer.toString(mUser.age));

				if (!TextUtils.isEmpty(mUser.localization))
					mLocationTv.setText(mUser.localization);
				
				// The location row and its splitter are shown or hidden together, by the same
				// emptiness test.
				ViewUtils.showView(mUserLocationContainer, !TextUtils.isEmpty(mUser.localization));
				ViewUtils.showView(mUserLocationSplitterTextView, !TextUtils.isEmpty(mUser.localization));

				Bitmap placeholder = mAQ
						.getCachedImage(R.drawable.default_avatar);

				String avatarUrl = TalkIoHttpUtils.selectAvatarWithRightSize(
						mUser.avatarChat, getActivity()
								.getApplicationContext());

				// Loads the sized avatar URL with memory and file caching on, showing the default
				// avatar bitmap until it arrives.
				mAQ.id(mAvatarIv).image(avatarUrl, true, true, 0, 0,
						placeholder, 0);
				

				// The event is posted sticky because registration happens later, in onResume;
				// registerSticky then delivers it, so already-known groups are drawn without a
				// request.
				if (mUser.groups.size() > 0)
					EventBus.getDefault().postSticky(new Events.RefreshUserGroupsStickyUiEvent(mUserId));
				
				else {
					// With no groups yet, the interests title and split bar stay hidden until the
					// handler sees a non-empty group list.
					mUserProfileInterestsTitleTextView.setVisibility(View.GONE);
					mUserProfileSplitbarTextView.setVisibility(View.GONE);
					
					TalkIoApplication.getInstance().startGetGroupsByUserId(mUser, false);	

				}

				// Each icon shows only when sex equals its constant, so any other value shows
				// neither icon.
				ViewUtils.showView(mFemaleIv,
						(mUser.sex == Constants.FEMALE_SEX));
				ViewUtils.showView(mMaleIv, (mUser.sex == Constants.MALE_SEX));
			}
		}

		setUpListeners();
	}

	/**
	 * Appends two views per group to the list: a single-line, ellipsized label, then a vertical
	 * bar. The label's max width leaves room for three margins and two bar widths, e.g. 1048 - (3
	 * * 10 + 2 * 1) = 1016 px.
	 */
	private void createGroupTextView(String groupName, ArrayList<View> views) {
		TextView tv = new TextView(getActivity());
		
		tv.setText(groupName);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 0, 0, 0);
		tv.setLayoutParams(lp);
		tv.setSingleLine(true);
		tv.setMaxWidth(mMaxWidth - (3 * mSplitBarMargin + 2 * mSplitBarWidth));
		tv.setEllipsize(TextUtils.TruncateAt.END);
		tv.setTextColor(mClickableTextColor);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		
		views.add(tv);
		
		View verticalBar = new View(getActivity());
		LinearLayout.LayoutParams verticalBarParams = new LinearLayout.LayoutParams(
				mSplitBarWidth,
				mSplitBarHeight);
		// Margins on both sides of the bar space it from the labels before and after it.
		verticalBarParams.setMargins(mSplitBarMargin, 0, mSplitBarMargin, 0);
		verticalBarParams.gravity = Gravity.CENTER_VERTICAL;
		verticalBar.setLayoutParams(verticalBarParams);
		verticalBar.setBackgroundColor(mSplitBarColor);

		views.add(verticalBar);


	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before onViewCreated, so these pixel sizes are ready before any group view is
		// built.
		lineTopMargin = (int) Math.ceil(LINE_TOP_MARGIN
				* getResources().getDisplayMetrics().density);
		mSplitBarWidth = (int) Math.ceil(SPLIT_BAR_WIDTH
				* getResources().getDisplayMetrics().density);
		mSplitBarHeight = (int) Math.ceil(SPLIT_BAR_HEIGHT
				* getResources().getDisplayMetrics().density);
		mSplitBarMargin = (int) Math.ceil(SPLIT_BAR_MARGIN
				* getResources().getDisplayMetrics().density);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Keeps this instance across configuration changes, so mUserId and the loaded user survive
		// an activity being recreated.
		setRetainInstance(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Events posted while paused are missed unless they are sticky; sticky ones are delivered
		// by registerSticky on the next resume.
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Also delivers any pending sticky groups event right away, including the one posted from
		// onViewCreated.
		EventBus.getDefault().registerSticky(this);
	}

	/**
	 * 
	 * All the listeners are set up here
	 * 
	 */
	private void setUpListeners() {
		mStartChatBtn.setOnClickListener(this);
		mReportUserBtn.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.user_profile_start_chat_btn:

			if (getTalkIoActivity() != null) {
				getTalkIoActivity().trackEvent("UserProfile_UI_Action",
						"Button_Tap", "Chat_Button_UserProfile");
			}

			// An open chat with this user is shown directly; otherwise an invite event is posted
			// and the tap is tracked with empty properties.
			Chat chat = TalkIoApplication.getInstance().getChatManager()
					.getOpenChatFromUser(mUserId);
			if (chat != null) {
				getTalkIoActivity().showChatById(chat.getChatId());

			} else {
				EventBus.getDefault().post(
						new Events.InviteUserEvent(mUserId));

				JSONObject properties = new JSONObject();
				((TalkIoActivity)getActivity()).getMixpanel().track("TouchChatProfile", properties);

			}

			break;

		case R.id.user_profile_report_user_btn:
			if (getTalkIoActivity() != null) {
				getTalkIoActivity().trackEvent("UserProfile_UI_Action",
						"Button_Tap", "Report_User_UserProfile");
			}
			showReportUserDialog();

			break;

		default:
			break;
		}

	}

	private void showReportUserDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(mContext
				.getString(R.string.report_user_dialog_title));

		AbusesGson abusesGson = TalkIoApplication.getInstance()
				.getSessionManager().getAbuses();

		// When the session has no abuse list, no dialog is shown.
		if (abusesGson != null) {
			Map<Integer, String> abuses = abusesGson.user;

			// SparseArray keeps keys in ascending order, so the reasons are listed by abuse id and
			// a tapped index maps back to its id through keyAt. For example, {3:"Spam",
			// 1:"Insult"} lists Insult then Spam, and tapping index 1 gives id 3.
			final SparseArray<String> abusesSparseArray = new SparseArray<String>(
					abuses.size());

			for (Map.Entry<Integer, String> entry : abuses.entrySet()) {
				abusesSparseArray
						.put(entry.getKey().intValue(), entry.getValue());
			}

			// Map keys are unique, so the sparse array has as many entries as the map and fills
			// the array exactly.
			String[] abusesReasons = new String[abuses.size()];
			for (int i = 0; i < abusesSparseArray.size(); i++) {
				int key = abusesSparseArray.keyAt(i);
				abusesReasons[i] = abusesSparseArray.get(key);

			}
			builder.setItems(abusesReasons,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							int abuseId = abusesSparseArray.keyAt(which);

							getTalkIoActivity().trackEvent("Chat_UI_Action",
									"Report_Menu_Element_Tap",
									"Report_User_" + abuseId);

							EventBus.getDefault().post(
									new Events.ReportAbuseUserEvent(mUserId,
											abuseId));
						}
					});
			// Cancel only records the tap; no report is posted.
			builder.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (getTalkIoActivity() != null) {
								getTalkIoActivity()
										.trackEvent("Chat_UI_Action",
												"Report_Menu_Element_Tap",
												"Cancel_User_Report_Chat");
							}
						}
					});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Wraps each view in its own horizontal wrapper and measures it, adding its width and margins
	 * to a running total. Once the total reaches mMaxWidth, the current row is added to the
	 * container and a new row starts with that wrapper, and the total resets to the wrapper's
	 * width. For example, with a max of 1000 and widths 400, 12, 500, 12 and 300, the totals are
	 * 400, 412, 912, 924 and 1224, so the first four views form row one and the 300 view starts
	 * row two.
	 */
	private void populateViews(LinearLayout linearLayout,
			ArrayList<View> views, Context context) {

		// Removes earlier rows so repeated events do not stack duplicate lists.
		linearLayout.removeAllViews();

		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) linearLayout
				.getLayoutParams();

		linearLayout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout newLL = new LinearLayout(context);

		newLL.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		newLL.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		newLL.setOrientation(LinearLayout.HORIZONTAL);

		int widthSoFar = 0;

		// Wrap the views into rows no wider than mMaxWidth
		for (int i = 0; i < views.size(); i++) {

			// Both lists are cleared just before this is called, so in practice each view is
			// placed exactly once.
			if (!displayedViews.contains(views.get(i))) {
				LinearLayout linearLine = new LinearLayout(context);
				linearLine.setOrientation(LinearLayout.HORIZONTAL);
				
				linearLine.setGravity(Gravity.CENTER_VERTICAL);

				linearLine.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.WRAP_CONTENT,
						AbsListView.LayoutParams.WRAP_CONTENT));

				// A zero unspecified spec measures the view at its natural size, with no width
				// limit.
				views.get(i).measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				linearLine.addView(views.get(i), views.get(i).getLayoutParams());
				
				displayedViews.add(views.get(i));
				
				linearLine.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) views.get(i)
						.getLayoutParams();
				widthSoFar += views.get(i).getMeasuredWidth()+lp.leftMargin+lp.rightMargin;

				if (widthSoFar >= mMaxWidth) {

					linearLayout.addView(newLL);

					newLL = new LinearLayout(context);

					newLL.setLayoutParams(new ViewGroup.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));

					newLL.setOrientation(LinearLayout.HORIZONTAL);
					newLL.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							linearLine.getMeasuredWidth(), linearLine.getMeasuredHeight());
					params.setMargins(0, lineTopMargin, 0, lineTopMargin);
					
					newLL.addView(linearLine, params);

					widthSoFar = linearLine.getMeasuredWidth();

				} else {

					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					params.setMargins(0, lineTopMargin, 0, lineTopMargin);
					newLL.addView(linearLine, params);

				}
			

			}

		}
		// The last row is added even when it is partly filled, which it usually is.
		linearLayout.addView(newLL);
	}
	
	/**
	 * Must be called before onViewCreated, or the profile is never filled in.
	 */
	public void setUserId(int userId) {
		mUserId = userId;
	}
	
	public int getUserId() {
		return mUserId;
	}

	/**
	 * The ActionBar title is the user's nickname.
	 */
	@Override
	public String getActionBarStringTitle() {
		// Gives an empty title while the user is unknown.
		return (mUser != null) ? mUser.nickname : "";
	}
	
	/**
	 * 
	 * @return the name of the UI view for tracking
	 */
	@Override
	public String getViewNameForTracking() {
		return "UserProfile";
	}
	
	/**
	 * Called by EventBus on the main thread, as the method name requests. The event is removed
	 * first so a sticky event is handled only once. mUserId and mUser must already be set.
	 */
	public void onEventMainThread(Events.RefreshUserGroupsStickyUiEvent event) {
		EventBus.getDefault().removeStickyEvent(event);
		
		// Events for other users are consumed but otherwise ignored.
		if (event.mUserId == mUserId.intValue()) {

			if (mUser.groups.size() > 0) {
				
				mUserProfileInterestsTitleTextView.setVisibility(View.VISIBLE);
				mUserProfileSplitbarTextView.setVisibility(View.VISIBLE);
			}
			
			// Ends the pull-to-refresh spinner, whether a pull or the initial load triggered this.
			mPullToRefreshScrollView.onRefreshComplete();
			
			// Rebuilds every label from the current group list, so removed groups disappear as
			// well.
			views.clear();
			displayedViews.clear();
			for (GroupGson group : mUser.groups)
				createGroupTextView(group.groupName, views);

			populateViews(mInterestsContainer, views,
					getActivity().getApplicationContext());
			
		}
		
	}

}
