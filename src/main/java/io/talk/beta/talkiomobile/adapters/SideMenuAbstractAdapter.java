/*
 * Base for the side-menu lists of chats, with subclasses choosing which chats to load through
 * refreshUsersList, usually with addAllChatsByStatus. The constructor injects the inflater, chat
 * manager and users manager through RoboGuice, then reads the photo width and status text colours.
 * getView looks up each chat's contact in the users manager and draws the row: name, active-chat
 * highlight, unread badge and avatar loaded through AQuery. For closed or revoked chats it also
 * shows a glass overlay and a close button that posts close and refresh events on the EventBus.
 * The adapter type passed in decides whether rows show the last message or are styled as
 * invitations.
 */
package io.talk.beta.talkiomobile.adapters;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.google.inject.Inject;

import de.greenrobot.event.EventBus;

import io.talk.beta.talkiomobile.R;
import io.talk.beta.talkiomobile.activities.TalkIoActivity;
import io.talk.beta.talkiomobile.api.TalkIoHttpUtils;
import io.talk.beta.talkiomobile.events.Events;
import io.talk.beta.talkiomobile.managers.ChatManager;
import io.talk.beta.talkiomobile.managers.UsersManager;
import io.talk.beta.talkiomobile.model.Chat;
import io.talk.beta.talkiomobile.model.User;

import roboguice.RoboGuice;
import roboguice.inject.InjectResource;

public abstract class SideMenuAbstractAdapter extends ArrayAdapter<Chat> {

    /**
     * Values for the adapterType argument; only INVITATION_LIST_ADAPTER changes how rows are
     * drawn.
     */
    public static final int CHAT_LIST_ADAPTER = 0;
    public static final int INVITATION_LIST_ADAPTER = 1;

    /**
     * These annotated fields are filled by injectMembers in the constructor and stay unset until
     * that call.
     */
    @InjectResource(R.color.talkio_active_color)
    private int mActiveChatColor;
    @Inject
    private LayoutInflater mInflater;
    @Inject
    protected ChatManager mChatManager;
    @Inject
    protected UsersManager mUsersManager;

    private final TalkIoActivity mTalkIoActivity;

    /**
     * The photo width in pixels, read from a dimension resource and passed to AQuery as the target
     * width for avatar downloads.
     */
    private Float mImageWidth;
    private int mAdapterType = CHAT_LIST_ADAPTER;
    /**
     * Created lazily on the first getView from AQuery's cached default avatar, then shared by
     * every row.
     */
    private Bitmap mPlaceholder;

    private ColorStateList mActivitySelector;
    private ColorStateList mActivitySelectorSelected;

    public SideMenuAbstractAdapter(TalkIoActivity activity, int adapterType) {
        // Resource id 0 is passed because getView inflates its own row layout.
        super(activity, 0);
        // Injection must come first, since getView and addAllChatsByStatus depend on the injected
        // inflater and managers.
        RoboGuice.getInjector(activity).injectMembers(this);
        mImageWidth = activity.getResources().getDimension(R.dimen.contact_row_photo_width);
        mTalkIoActivity = activity;
        mAdapterType = adapterType;
        mActivitySelector = mTalkIoActivity.getResources().getColorStateList( R.color.chat_list_contact_row_status_text );
        mActivitySelectorSelected =  mTalkIoActivity.getResources().getColorStateList(R.color.chat_list_contact_row_status_text_selected);
    }

    public boolean isInvitationList(){
        return mAdapterType == INVITATION_LIST_ADAPTER ? true : false;
    }

    /**
     * Appends to the current items without clearing them; InvitationsAdapter calls clear first.
     */
    protected void addAllChatsByStatus(Chat.ChatStatus status){
        for(Chat chat : mChatManager.getChatsByStatus(status)){
            add(chat);
        }
    }

    /**
     * Subclasses rebuild the list contents here.
     */
    public abstract void refreshUsersList();

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        if(convertView == null){
            convertView = mInflater.inflate(R.layout.contact_list_row, null);
            viewHolder = new ViewHolder();

            viewHolder.contactImageIv=(ImageView) convertView
                    .findViewById(R.id.contact_image_view);
            viewHolder.contactNameTv = (TextView) convertView
                    .findViewById(R.id.contact_name_tv);
            viewHolder.contactActivityTv = (TextView)convertView
                    .findViewById(R.id.contact_activity_name_tv);
            viewHolder.contactBadgeTv = (TextView)convertView
                    .findViewById(R.id.contact_badge_tv);
            viewHolder.close_chat = (ImageView) convertView
                    .findViewById(R.id.side_menu_close_chat_iv);
            viewHolder.glass_screen = convertView.findViewById(R.id.closed_chat_glass_screen_view);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final Chat chat = getItem(position);
        User contact = mUsersManager.getUser(chat.getUserId());
        viewHolder.contactNameTv.setText(contact.nickname);

        // Both branches set the background and the text colour because rows are recycled, so a row
        // last used for the active chat must be reset.
        if(chat.isActive()) {
            convertView.setBackgroundColor(mActiveChatColor);
            viewHolder.contactActivityTv.setTextColor(mActivitySelectorSelected);
        } else {
            convertView.setBackgroundResource(R.drawable.contact_row_selector);
            viewHolder.contactActivityTv.setTextColor(mActivitySelector);
        }


        // INVISIBLE rather than GONE, so the badge keeps its space in the row layout when there
        // are no new messages.
        if(chat.getNewMessagesCount() == 0){
            viewHolder.contactBadgeTv.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.contactBadgeTv.setVisibility(View.VISIBLE);
            viewHolder.contactBadgeTv.setText(String.valueOf(chat.getNewMessagesCount()));
        }


        AQuery aq = new AQuery(convertView);
        if(mPlaceholder == null) {
            mPlaceholder = aq.getCachedImage(R.drawable.default_avatar);
        }

        String tbUrl = TalkIoHttpUtils.selectAvatarWithRightSize(contact.avatarChat, mTalkIoActivity);
        // Uses memory and file caching, the row width as the target width, no fallback resource,
        // the placeholder while loading, a fade-in and an aspect ratio of 0.7.
        aq.id(viewHolder.contactImageIv).image(tbUrl, true, true, mImageWidth.intValue(), 0, mPlaceholder, AQuery.FADE_IN, 0.7f);

        // Clears any listener left on a recycled row, so an open chat's hidden button keeps no
        // handler from a closed chat.
        viewHolder.close_chat.setOnClickListener(null);
        // The close button and glass overlay appear only for chats whose status is closed or
        // revoked.
        if(chat.getChatStatus() != Chat.ChatStatus.CHAT_CLOSED && chat.getChatStatus() != Chat.ChatStatus.CHAT_REVOKED) {
            viewHolder.close_chat.setVisibility(View.GONE);
            viewHolder.glass_screen.setVisibility(View.GONE);
        } else{
            viewHolder.glass_screen.setVisibility(View.VISIBLE);
            viewHolder.close_chat.setVisibility(View.VISIBLE);
            viewHolder.close_chat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mTalkIoActivity.trackEvent("LeftSidebar_UI_Action", "LeftSidebar_Element_Tap", "Toggler_Chat_Close_LeftSidebar");
                    // Three events are posted in order: close the chat, close its fragment, then
                    // refresh the chat list.
                    EventBus.getDefault().post(new Events.CloseChatEvent(chat.getChatId()));
                    EventBus.getDefault().post(new Events.CloseChatFragmentEvent(chat.getChatId()));
                    EventBus.getDefault().post(new Events.RefreshChatListEvent());
                }
            });
        }
        // Invitation rows get italic activity text, and their text is not set here. A
        // non-invitation list sets the last message, or "" when there is none.
        if(isInvitationList()){
            viewHolder.contactActivityTv.setTypeface(null, Typeface.ITALIC);
        } else {
            viewHolder.contactActivityTv.setText(TextUtils.isEmpty(chat.getLastMessage()) ? "" : chat.getLastMessage());
        }
        return convertView;
    }

    /**
     * Every row has the same single view type, which is what makes the ViewHolder cast on recycled
     * views hold.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    public static class ViewHolder{
        ImageView contactImageIv;

        TextView contactNameTv;

        TextView contactActivityTv;

        TextView contactBadgeTv;

        ImageView close_chat;

        View glass_screen;
    }

}
