/*
 * Shows a popup for one incoming chat invitation, identified by the chat id, user name and avatar
 * that its caller sets. The accept and refuse buttons resolve it, and so does a delivery status
 * event for the same chat id; both paths end in acceptInvitation or rejectInvitation, which post
 * events to hide the popup and refresh the chat list. Accepting marks the chat in progress and
 * opens it. Rejecting slides the popup out and deletes the chat, and the end of that slide posts
 * the event asking for the next invitation.
 */
package io.talk.beta.talkiomobile.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;

import de.greenrobot.event.EventBus;

import io.talk.beta.talkiomobile.R;
import io.talk.beta.talkiomobile.TalkIoApplication;
import io.talk.beta.talkiomobile.activities.TalkIoActivity;
import io.talk.beta.talkiomobile.api.TalkIoHttpUtils;
import io.talk.beta.talkiomobile.events.Events;
import io.talk.beta.talkiomobile.managers.ChatManager;
import io.talk.beta.talkiomobile.model.Chat;
import io.talk.beta.talkiomobile.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public class InvitationFragment extends TalkIoFragment implements View.OnClickListener {

    private static final int ANIMATION_DURATION = 500;
    private static final String TAG = LogUtils.makeLogTag(InvitationFragment.class);

    @InjectView(R.id.invitation_user_name_tv)
    private TextView mInvitationUserNameTv;
    @InjectView(R.id.invitation_user_photo_iv)
    private ImageView mInvitationUserPhotoImageView;
    @InjectView(R.id.accept_invitation_btn)
    private Button acceptInvitation;
    @InjectView(R.id.refuse_invitation_btn)
    private Button refuseInvitation;
    @InjectView(R.id.incoming_invitation_container_rl)
    private RelativeLayout invitationContainer;

    private AQuery mAQ;
    private TranslateAnimation animateShow;
    private TranslateAnimation animateHide;
    /**
     * Zero until setChatId is called; every bus post and chat lookup uses this id.
     */
    private int mChatId;
    private String mUserName;
    private String avatarUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.invitation_pop_up_fragment, container, false);
        mAQ = new AQuery(view);
        return view;
    }

    @Override
    public boolean isFragmentViewTracked() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps the instance, and with it the chat id, user name and built animations, across
        // activity re-creation.
        setRetainInstance(true);
        setUpListeners();
    }

    @Override
    public void onResume() {
        // Registered only while resumed, so this fragment does not handle delivery status events
        // that arrive while it is paused.
        EventBus.getDefault().register(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void setUpListeners() {
        acceptInvitation.setOnClickListener(this);
        refuseInvitation.setOnClickListener(this);
    }

    public void showIncomingInvitation(boolean show) {
        View view = invitationContainer;

        // Animations are built on first use because their distances come from the laid-out view
        // size, and they are reused after that, keeping the distances measured on that first call.
        if (animateShow == null) {
            // Slides in from above by the full view height; for example, a 300 px tall view starts
            // 300 px up and ends in place.
            animateShow = new TranslateAnimation(0, 0, -getView().getHeight(), 0);
            animateShow.setDuration(ANIMATION_DURATION);
        }

        if (animateHide == null) {
            // Slides out to the left by the full view width.
            animateHide = new TranslateAnimation(0, -getView().getWidth(), 0, 0);
            animateHide.setDuration(ANIMATION_DURATION);
            animateHide.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The end of the hide slide is the signal that the next invitation can be
                    // shown.
                    EventBus.getDefault().post(new Events.ShowNextInvitationEvent());
                }
            });
        }
        if (show) {
            view.setVisibility(View.VISIBLE);
            view.startAnimation(animateShow);
        } else {
            view.startAnimation(animateHide);
            view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reads the container visibility, which showIncomingInvitation sets to visible when showing
     * and to invisible when hiding.
     */
    public boolean isInvitationVisible() {
        return invitationContainer.getVisibility() == View.VISIBLE;
    }

    private void setInvitationUserName(String userName) {
        mInvitationUserNameTv.setText(userName);
    }

    public int getChatId() {
        return mChatId;
    }

    public void setAvatar(String url) {
        this.avatarUrl = url;
        Bitmap placeholder = mAQ.getCachedImage(R.drawable.default_avatar);
        // The sanitized URL is loaded with memory and file caching, and the cached default avatar
        // is shown until the image loads.
        mAQ.id(mInvitationUserPhotoImageView).image(TalkIoHttpUtils.getSanitizedUrl(avatarUrl), true, true, 0,
                0, placeholder, 0);
    }

    public void setChatId(int chatId) {
        mChatId = chatId;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        mUserName = userName;
        setInvitationUserName(mUserName);
    }

    @Override
    public void onClick(View v) {
        // Looked up before acting because rejectInvitation deletes the chat and the
        // accepted-or-rejected event must still carry it; a null chat skips that event but not the
        // action or the tracking.
        Chat chat = TalkIoApplication.getInstance().getChatManager().getChat(mChatId);
        switch (v.getId()) {
            case R.id.accept_invitation_btn:
                acceptInvitation();
                if (null != chat) {
                    EventBus.getDefault().post(new Events.InvitationAcceptedOrRejectedEvent(chat, true));
                }
                try {
                    JSONObject properties = new JSONObject();
                    // The analytics event records only the chat id.
                    properties.put("chatId", mChatId);
                    ((TalkIoActivity) getActivity()).getMixpanel().track("TouchAccept", properties);
                } catch (JSONException e) {
                    LogUtils.LOGE(TAG, "MixPanel error", e);
                }
                break;
            case R.id.refuse_invitation_btn:
                rejectInvitation();
                if (null != chat) {
                    EventBus.getDefault().post(new Events.InvitationAcceptedOrRejectedEvent(chat, false));
                }
                try {
                    JSONObject properties = new JSONObject();
                    properties.put("chatId", mChatId);
                    ((TalkIoActivity) getActivity()).getMixpanel().track("TouchReject", properties);
                } catch (JSONException e) {
                    LogUtils.LOGE(TAG, "MixPanel error", e);
                }
                break;
        }
    }

    private void rejectInvitation() {
        EventBus.getDefault().post(new Events.HideInvitationFragmentEvent(mChatId));
        showIncomingInvitation(false);

        ChatManager chatManager = TalkIoApplication.getInstance().getChatManager();
        chatManager.deleteChat(mChatId);
        // After deleting the chat, records the id with the chat manager's do-not-show-invitation
        // mark, then asks the chat list to refresh.
        chatManager.markChatIdNotToShowInvitation(mChatId);
        EventBus.getDefault().post(new Events.RefreshChatListEvent());
    }

    /**
     * Unlike rejectInvitation, no slide-out animation runs here, so this path does not post
     * ShowNextInvitationEvent from the animation end.
     */
    private void acceptInvitation() {
        Chat chat = TalkIoApplication.getInstance().getChatManager().getChat(mChatId);
        EventBus.getDefault().post(new Events.HideInvitationFragmentEvent(mChatId));
        EventBus.getDefault().post(new Events.RefreshChatListEvent());
        if (null != chat) {
            chat.setChatStatus(Chat.ChatStatus.CHAT_IN_PROGRESS);
        }
        // getActivity is null when the fragment is detached; the chat status change above still
        // happens in that case.
        if (null != getActivity()) {
            ((TalkIoActivity) getActivity()).showChatFragment(mChatId);
        }
    }

    @Override
    public String getViewNameForTracking() {
        return "Invitation";
    }

    /**
     * Handled only for the invitation currently held; unlike the buttons, this path posts no
     * accepted-or-rejected event and tracks nothing.
     */
    public void onEventMainThread(Events.InvitationDeliveryStatusUIEvent event) {
        if (event.chatId == mChatId) {
            if (event.response) {
                acceptInvitation();
            } else {
                rejectInvitation();
            }
        }
    }
}
