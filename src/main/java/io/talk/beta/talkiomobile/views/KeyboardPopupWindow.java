/*
 * Provides a popup holding an emoticon pager and a games tab with three game entries, each of
 * which has a start layout and a waiting layout. The constructor inflates the layout, fills the
 * injected strings, looks up every view and routes clicks on the three start entries to onClick,
 * which asks the application to start a game invitation for the fragment's chat. The show methods
 * and hideAllTabs change which tab and marker are visible. refreshGameCounter turns the chat's
 * per-game dates into start or waiting layouts with a countdown, and repeats every second while
 * any date is still ahead. showStateFromChat and showCancelButtonInEmoticonsContainer enable or
 * disable the start entries and set the invitation texts from the chat's current game.
 */
package io.talk.beta.talkiomobile.views;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import io.talk.beta.talkiomobile.Constants;
import io.talk.beta.talkiomobile.R;
import io.talk.beta.talkiomobile.TalkIoApplication;
import io.talk.beta.talkiomobile.adapters.EmoticonsPagerAdapter;
import io.talk.beta.talkiomobile.fragments.ChatFragment;
import io.talk.beta.talkiomobile.model.Chat;
import io.talk.beta.talkiomobile.model.api.GameGson;
import io.talk.beta.talkiomobile.utils.LogUtils;
import io.talk.beta.talkiomobile.utils.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import roboguice.RoboGuice;
import roboguice.inject.InjectResource;

/**
 * Acts as its own click listener, so the single onClick serves all three game start entries.
 */
public class KeyboardPopupWindow extends PopupWindow implements View.OnClickListener {
    private static final String TAG = LogUtils.makeLogTag(KeyboardPopupWindow.class);

    /**
     * Only minute-of-hour and seconds are printed. 75000 ms shows "1:15", and a difference of an
     * hour or more wraps. The instance is static and shared by every popup. It formats in UTC,
     * so the device's zone offset does not shift the minutes.
     */
    public static final SimpleDateFormat DATE_FORMAT_FOR_COUNTDOWN  = new SimpleDateFormat("m:ss");
    static {
        DATE_FORMAT_FOR_COUNTDOWN.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private final Context mContext;
    private View popUpView;
    private ViewPager mEmoticonsPagerTab;
    private EmoticonsPagerAdapter mEmoticonsPagerAdapter;
    private LinearLayout mChatMsgsMenuGamesTab, mCurrentGameView, mCurrentWaitingView;
    private ViewPager mChatMsgsMenuEmoticonsTab;
    private ImageView mChatMsgsMarkerEmoticon;
    private ImageView mChatMsgsMarkerSendBadge;
    private ImageView mChatMsgsMarkerBreakIce;
    private TextView mChatGamesCancelInvitationWaiTextTv;
    private TextView mChatGamesCancelInvitationWyrTextTv;
    private TextView mChatGamesCancelInvitationCqTextTv;
    private TextView mCurrentWaitingCounterView;

    /**
     * Reused by every refreshGameCounter pass instead of allocating a Date each second; its time
     * is set to a millisecond difference, not to a point in time, before it is formatted.
     */
    Date tmpDate = new Date();
    /**
     * These four strings stay null until injectMembers runs in the constructor, so no method that
     * reads them may be called before construction finishes.
     */
    @InjectResource(R.string.chat_games_crazy_quiz)           String mCrazyQuizText;
    @InjectResource(R.string.chat_games_would_you_rather)     String mWouldYouRatherText;
    @InjectResource(R.string.chat_games_who_am_i)             String mWhoAmIText;
    @InjectResource(R.string.chat_games_waiting_for_approval) String mGameInvitationWaitingText;

    LinearLayout mCrazyQuizStartLl;

    LinearLayout mWAIStartLl;

    LinearLayout mWYRStartLl;

    LinearLayout mCrazyQuizWaitingLl;
    LinearLayout mWYRWaitingLl;
    LinearLayout mWAIWaitingLl;
    TextView mCrazyQuizWaitingTv;
    TextView mWYRWaitingTv;
    TextView mWAIWaitingTv;


    /**
     * Created with no Looper argument, so it binds to the constructing thread's looper, and the
     * repeat passes of refreshGameCounter run on that thread.
     */
    private Handler mGameCounterHandler = new Handler();

    private final ChatFragment mChatFragment;


    public KeyboardPopupWindow(ChatFragment chatFragment, Context context, int height) {
        // Passes the inflated content view, full width, the caller's height and focusable false,
        // so the popup does not take input focus from the window behind it.
        super(LayoutInflater.from(context).inflate(R.layout.chat_emoticons_popup, null),
                ViewGroup.LayoutParams.MATCH_PARENT, height, false);
        // Must come before any use of the @InjectResource fields, because only this call fills
        // them.
        RoboGuice.getInjector(context).injectMembers(this);
        mChatFragment = chatFragment;
        mContext = context;
        popUpView = getContentView();
        mEmoticonsPagerTab = (ViewPager) popUpView.findViewById(R.id.msgs_menu_emoticons_container_vp);
        mEmoticonsPagerAdapter = new EmoticonsPagerAdapter(mContext);
        mEmoticonsPagerTab.setAdapter(mEmoticonsPagerAdapter);


        mChatMsgsMenuGamesTab = (LinearLayout)popUpView.findViewById(R.id.msgs_menu_games_container_ll);
        // Looks up the same id as mEmoticonsPagerTab, so both fields point at one ViewPager: the
        // adapter is set through one field and the visibility through the other.
        mChatMsgsMenuEmoticonsTab = (ViewPager)popUpView.findViewById(R.id.msgs_menu_emoticons_container_vp);
        mChatMsgsMarkerEmoticon = (ImageView)popUpView.findViewById(R.id.chat_msgs_menu_marker_emoticon);
        mChatMsgsMarkerSendBadge = (ImageView)popUpView.findViewById(R.id.chat_msgs_menu_marker_send_badge);
        mChatMsgsMarkerBreakIce = (ImageView)popUpView.findViewById(R.id.chat_msgs_menu_marker_break_ice);
        mChatGamesCancelInvitationWaiTextTv = (TextView)popUpView.findViewById(R.id.chat_games_cancel_ivitation_wai_text_tv);
        mChatGamesCancelInvitationWyrTextTv = (TextView)popUpView.findViewById(R.id.chat_games_cancel_ivitation_wyr_text_tv);
        mChatGamesCancelInvitationCqTextTv  = (TextView)popUpView.findViewById(R.id.chat_games_cancel_ivitation_cq_text_tv);

        mCrazyQuizStartLl = (LinearLayout)popUpView.findViewById(R.id.msgs_menu_crazy_quiz_ll);
        mWAIStartLl = (LinearLayout)popUpView.findViewById(R.id.msgs_menu_who_am_i_game_ll);
        mWYRStartLl = (LinearLayout)popUpView.findViewById(R.id.msgs_menu_would_you_rather_ll);

        mCrazyQuizWaitingLl  = (LinearLayout)popUpView.findViewById(R.id.msgs_menu_crazy_quiz_waiting_ll);
        mWYRWaitingLl        = (LinearLayout)popUpView.findViewById(R.id.msgs_menu_would_you_rather_waiting_ll);
        mWAIWaitingLl        = (LinearLayout)popUpView.findViewById(R.id.msgs_menu_who_am_i_game_waiting_ll);

        mCrazyQuizWaitingTv = (TextView)popUpView.findViewById(R.id.msgs_menu_crazy_quiz_waiting_tv);
        mWYRWaitingTv       = (TextView)popUpView.findViewById(R.id.msgs_menu_would_you_rather_waiting_tv);
        mWAIWaitingTv       = (TextView)popUpView.findViewById(R.id.msgs_menu_who_am_i_game_waiting_tv);


        // Only the start layouts get the listener; the waiting layouts and cancel texts react to
        // nothing here.
        mWYRStartLl.setOnClickListener(this);
        mCrazyQuizStartLl.setOnClickListener(this);
        mWAIStartLl.setOnClickListener(this);


    }


    @Override
    public void onClick(View v) {
        // Maps the clicked view's id to a game type constant and starts an invitation for the
        // fragment's current chat id. Once setEnableChatGames(false) runs, the disabled start
        // layouts no longer deliver clicks, so no new invitation can begin.
        int id = v.getId();
        switch (id) {
            case R.id.msgs_menu_crazy_quiz_ll:
                TalkIoApplication.getInstance().startGetGameInvitation(mChatFragment.getChatId(), Constants.TYPE_IF);
                break;
            case R.id.msgs_menu_would_you_rather_ll:
                TalkIoApplication.getInstance().startGetGameInvitation(mChatFragment.getChatId(), Constants.TYPE_WYR);
                break;
            case R.id.msgs_menu_who_am_i_game_ll:
                TalkIoApplication.getInstance().startGetGameInvitation(mChatFragment.getChatId(), Constants.TYPE_WAI);
                break;
        }

    }

    /**
     * The containers become GONE and take no layout space. The three markers become INVISIBLE, so
     * they keep their space.
     */
    public void hideAllTabs() {
        mChatMsgsMenuGamesTab.setVisibility(View.GONE);
        mChatMsgsMenuEmoticonsTab.setVisibility(View.GONE);
        mChatMsgsMarkerEmoticon.setVisibility(View.INVISIBLE);
        mChatMsgsMarkerSendBadge.setVisibility(View.INVISIBLE);
        mChatMsgsMarkerBreakIce.setVisibility(View.INVISIBLE);
    }

    // Game types: 0 - would you rather, 1 - who am I, 2 - crazy quiz
    private void showWaitingViewForGame(int gameType, boolean showStart){
        // Callers pass an index into the chat's date array as gameType, so the order of the dates
        // has to match the constant values. An index that matches no case changes nothing.
        // showStart true shows the start layout and hides the waiting one, and false does the
        // reverse. The mCurrent fields keep whichever game was switched last.
        switch (gameType){
            case Constants.TYPE_IF:
                mCurrentGameView = mCrazyQuizStartLl;
                mCurrentWaitingView = mCrazyQuizWaitingLl;
                mCurrentWaitingCounterView = mCrazyQuizWaitingTv;

                ViewUtils.showView(mCrazyQuizStartLl, showStart);
                ViewUtils.showView(mCrazyQuizWaitingLl, !showStart);
                break;
            case Constants.TYPE_WAI:
                mCurrentGameView = mWAIStartLl;
                mCurrentWaitingView = mWAIWaitingLl;
                mCurrentWaitingCounterView = mWAIWaitingTv;

                ViewUtils.showView(mWAIStartLl, showStart);
                ViewUtils.showView(mWAIWaitingLl, !showStart);
                break;
            case Constants.TYPE_WYR:
                mCurrentGameView = mWYRStartLl;
                mCurrentWaitingView = mWYRWaitingLl;
                mCurrentWaitingCounterView = mWYRWaitingTv;

                ViewUtils.showView(mWYRStartLl, showStart);
                ViewUtils.showView(mWYRWaitingLl, !showStart);
                break;
        }
    }

    private void updateWaitingCounter(int gameType, String value){
        // A null or empty value leaves the previous countdown text in place.
        if(!TextUtils.isEmpty(value)){
            switch (gameType){
                case Constants.TYPE_IF:
                    mCrazyQuizWaitingTv.setText(value);
                    break;
                case Constants.TYPE_WYR:
                    mWYRWaitingTv.setText(value);
                    break;
                case Constants.TYPE_WAI:
                    mWAIWaitingTv.setText(value);
                    break;
            }
        }
    }

    /**
     * Each pass re-reads chat.getGameDates(), so dates changed on the same Chat object are picked
     * up by the next tick. Each call begins its own one-second chain, so calling it again while a
     * chain is running leaves two chains updating the same views.
     */
    public void refreshGameCounter(final Chat chat){
        long[] dates = chat.getGameDates();
        long current = new Date().getTime();
        boolean sleepMoreTime = false;

        for (int i = 0; i < dates.length; i++) {
            // A date that is already past shows the start layout. A date equal to the current time
            // counts as still ahead: it shows "0:00" and schedules one more pass.
            boolean waitingMode = dates[i] < current;
            showWaitingViewForGame(i, waitingMode);
            if(waitingMode){
                LogUtils.LOGI(TAG, "refreshGameCounter:  setActive(" + i + ", true);");
            } else {
                sleepMoreTime = true;
                // The difference in milliseconds is narrowed to int and fed to the "m:ss" format.
                // For example, a date 9000 ms ahead gives "0:09". A difference above
                // Integer.MAX_VALUE wraps when cast.
                int dif = (int)(dates[i] - current);
                LogUtils.LOGI(TAG, "refreshGameCounter:  setValueOfCounter(" + i + ", " + dif + ");");
                tmpDate.setTime(dif);
                updateWaitingCounter(i, DATE_FORMAT_FOR_COUNTDOWN.format(tmpDate));
            }
        }

        // The chain stops by itself on the first pass in which every date is past, because nothing
        // else posts the next pass.
        if(sleepMoreTime){
            mGameCounterHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshGameCounter(chat);
                }
            }, 1000);
        }
    }

    /**
     * Only makes views visible and hides nothing, so hideAllTabs has to run first if a single tab
     * should remain.
     */
    public void showBreakIce(){
        ViewUtils.showView(mChatMsgsMenuGamesTab, true);
        ViewUtils.showView(mChatMsgsMarkerBreakIce, true);
    }

    /**
     * Shows only the marker; no container is attached to it here.
     */
    public void showBadges(){
        ViewUtils.showView(mChatMsgsMarkerSendBadge, true);
    }

    public void showEmoticons(){
        ViewUtils.showView(mChatMsgsMenuEmoticonsTab, true);
        ViewUtils.showView(mChatMsgsMarkerEmoticon, true);
    }

    public void showCancelButtonInEmoticonsContainer(boolean showCancelButton, boolean waitingMessage, int type){
        // A visible cancel button disables all three start entries, and hiding it enables them
        // again.
        setEnableChatGames(!showCancelButton);
        // waitingMessage chooses between the waiting-for-approval text and the game's own name. A
        // type that matches no case changes only the enabled state.
        switch (type){
            case Constants.TYPE_WYR:
                mChatGamesCancelInvitationWyrTextTv.setText(waitingMessage ? mGameInvitationWaitingText : mWouldYouRatherText);
                break;
            case Constants.TYPE_WAI:
                mChatGamesCancelInvitationWaiTextTv.setText(waitingMessage ? mGameInvitationWaitingText : mWhoAmIText);
                break;
            case Constants.TYPE_IF:
                mChatGamesCancelInvitationCqTextTv.setText(waitingMessage ? mGameInvitationWaitingText : mCrazyQuizText);
                break;
        }
    }

    public void setEnableChatGames(boolean enable) {
        mCrazyQuizStartLl.setEnabled(enable);
        mWAIStartLl.setEnabled(enable);
        mWYRStartLl.setEnabled(enable);
    }

    /**
     * A game on the chat locks the start entries. Only an invitation-status game also swaps in the
     * waiting text. With no game, the entries are enabled again, but the cancel texts keep
     * whatever they last showed.
     */
    public void showStateFromChat(Chat chat) {
        GameGson game = chat.getGame();
        if(game != null){
            setEnableChatGames(false);
            if(game.status == Constants.STATUS_INVITATION){
                showCancelButtonInEmoticonsContainer(true, true, game.type);
            }
        } else {
            setEnableChatGames(true);
        }
    }
}
