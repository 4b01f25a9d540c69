/*
 * Backs a chat conversation list with the messages of one chat, picking a row layout for each
 * message type and filling it. setChat stores the chat id and refresh reloads that chat's messages
 * from ChatManager, sorts them, looks up the other user, notifies the list and posts a
 * RefreshDialogStickyUiEvent. getView inflates a row or reuses a recycled one through a ViewHolder
 * kept in the view's tag, then fillMsgRow loads avatars through AQuery, marks unseen messages as
 * shown and fills the views for that type. Rows exist only after refresh has loaded a chat,
 * because fillMsgRow reads mChatId and mInterlocutor.
 */
package io.talk.beta.talkiomobile.adapters;

import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.google.inject.Inject;

import de.greenrobot.event.EventBus;

import io.talk.beta.talkiomobile.R;
import io.talk.beta.talkiomobile.TalkIoApplication;
import io.talk.beta.talkiomobile.activities.TalkIoActivity;
import io.talk.beta.talkiomobile.api.TalkIoHttpUtils;
import io.talk.beta.talkiomobile.events.Events.RefreshChatListEvent;
import io.talk.beta.talkiomobile.events.Events.RefreshDialogStickyUiEvent;
import io.talk.beta.talkiomobile.managers.ChatManager;
import io.talk.beta.talkiomobile.managers.UsersManager;
import io.talk.beta.talkiomobile.model.Chat;
import io.talk.beta.talkiomobile.model.Message;
import io.talk.beta.talkiomobile.model.User;
import io.talk.beta.talkiomobile.utils.CustomTypefaceSpan;
import io.talk.beta.talkiomobile.utils.ViewUtils;
import io.talk.beta.talkiomobile.views.CheckableFontTextView;
import io.talk.beta.talkiomobile.views.ResizableImageView;

import java.util.ArrayList;
import java.util.Collections;

import roboguice.RoboGuice;

import static io.talk.beta.talkiomobile.utils.LogUtils.LOGD;
import static io.talk.beta.talkiomobile.utils.LogUtils.LOGE;
import static io.talk.beta.talkiomobile.utils.LogUtils.LOGW;

/**
 * List adapter whose rows come from mMessages; the position of a row is its index in that sorted
 * list.
 */
public class ChatListAdapter extends BaseAdapter {

	private static final String TAG = ChatListAdapter.class.getSimpleName();

	@Inject
	private ChatManager mChatManager;

	/**
	 * Rebuilt by every refresh; getCount, getItem, getItemId and getItemViewType all index into
	 * it, so it must not change between a notify call and the list's next layout pass.
	 */
	private ArrayList<Message> mMessages = new ArrayList<Message>();

	@Inject
	private LayoutInflater mInflater;

	/**
	 * Supplies resources, the application context for emoticon parsing, and showImagePreview for
	 * photo taps.
	 */
	private final TalkIoActivity mTalkIoActivity;

	/**
	 * Stays null until setChat runs; refresh loads nothing while it is null, so the list is empty.
	 */
	private Integer mChatId;

	/**
	 * Activity-scoped AQuery used only for full photo loads; fillMsgRow makes a separate per-row
	 * AQuery for avatars and emoticons.
	 */
	private final AQuery mAQ;

	@Inject
	private UsersManager mUsersManager;

	/**
	 * Set by refresh from the chat's user id and read for its nickname when highlighting text; a
	 * later refresh that finds no chat keeps the value found before.
	 */
	private User mInterlocutor;

	/**
	 * Created once in the constructor and shared by every styled text; applied together with
	 * mForegroundDarkColor over the same range.
	 */
	private CustomTypefaceSpan mRobotoCustomSpan;

	private ForegroundColorSpan mForegroundDarkColor;

	public ChatListAdapter(final TalkIoActivity talkIoActivity) {
		// Fills the @Inject fields (ChatManager, LayoutInflater, UsersManager) from the activity's
		// injector; the remaining fields are set by hand below.
		RoboGuice.getInjector(talkIoActivity).injectMembers(this);
		mTalkIoActivity = talkIoActivity;
		mAQ = new AQuery(talkIoActivity);
		// Typeface span with an empty family name that draws with the application's Roboto medium
		// typeface.
		mRobotoCustomSpan = new CustomTypefaceSpan("", TalkIoApplication.getInstance().getRobotoMedium());
		mForegroundDarkColor = new ForegroundColorSpan(mTalkIoActivity.getResources().getColor(R.color.chat_basic_text_color));
	}

	/**
	 * Returns the hash of the message at index 0 after sorting, or an empty string when the chat
	 * has no messages.
	 */
	public String getLastMessageHash() {
		return mMessages.size() > 0 ? mMessages.get(0).getHash() : "";
	}

	/**
	 * Boxes the id into mChatId and reloads at once, so the list shows the new chat without a
	 * separate refresh call.
	 */
	public void setChat(final int chatId) {
		this.mChatId = chatId;
		refresh();
	}

	public void refresh() {
		// Clearing first means a null chat id or a chat that isn't found leaves the list empty
		// rather than showing the previous chat.
		mMessages.clear();
		if (mChatId != null) {
			Chat chat = mChatManager.getChat(mChatId);
			if (chat != null) {
				// Looks the user up through the application's UsersManager, not the injected
				// mUsersManager.
				mInterlocutor = TalkIoApplication.getInstance().getUsersManager().getUser(chat.getUserId());
				mMessages.addAll(chat.getMessages());
				// Sorts by Message's own natural ordering, which fixes both row order and which
				// message getLastMessageHash reports.
				Collections.sort(mMessages);
			} else
				LOGW(TAG, "Chat not found: " + mChatId);
		}
		// An empty list invalidates the data set, a non-empty one reports a change; both paths
		// post the same RefreshDialogStickyUiEvent with false.
		if (mMessages.isEmpty()) {
			notifyDataSetInvalidated();
			EventBus.getDefault().post(new RefreshDialogStickyUiEvent(false));
		} else {
			notifyDataSetChanged();
			EventBus.getDefault().post(new RefreshDialogStickyUiEvent(false));
		}
		LOGD(TAG, "Chat refreshed:" + mChatId + " messages:" + mMessages);
	}

	/**
	 * The message type is used directly as the view type, so ListView only hands back a recycled
	 * row inflated for the same type; Android requires it to lie between 0 and getViewTypeCount()
	 * - 1.
	 */
	@Override
	public int getItemViewType(final int position) {
		return mMessages.get(position).getMsgType();
	}

	@Override
	public int getViewTypeCount() {
		// Must be at least one more than the largest message type constant, or getItemViewType
		// breaks the range rule above.
		return Message.MSG_TYPES_COUNTER;
	}

	@Override
	public boolean isEmpty() {
		return mMessages.isEmpty();
	}

	@Override
	public int getCount() {
		return mMessages.size();
	}

	@Override
	public Message getItem(final int index) {
		return mMessages.get(index);
	}

	@Override
	public long getItemId(final int position) {
		// The id comes from the message's hashCode; hasStableIds keeps BaseAdapter's default.
		return mMessages.get(position).hashCode();
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		// Every case below follows the same pattern: inflate the layout and look up its views once
		// on a fresh row, store them in a ViewHolder tag, and on a recycled row read the tag back,
		// then let fillMsgRow bind the message.
		final int msgType = getItemViewType(position);
		final Message m = this.getItem(position);

		switch (msgType) {
			case Message.USER_OTHER_TXT_MSG: {

				ViewHolder viewHolder;
				// A null convertView means no recycled row of this type is available, so the
				// layout is inflated with parent for layout params but not attached.
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.chat_list_item_other_txt_msg, parent, false);
					viewHolder = new ViewHolder();
					viewHolder.userAvatarIv = (ImageView) convertView.findViewById(R.id.chat_user_avatar_iv);
					viewHolder.msgTv = (TextView) convertView.findViewById(R.id.user_msg_tv);
					viewHolder.mProgressBar = (ProgressBar) convertView.findViewById(R.id.chat_progress_bar_txt_msg_pb);
					viewHolder.mDateTv =(TextView) convertView.findViewById(R.id.user_txt_msg_date_tv);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}

				fillMsgRow(convertView, viewHolder, m, position, parent);

				break;
			}
			case Message.USER_MY_TXT_MSG: {

				ViewHolder viewHolder;
				if (convertView == null) {
					viewHolder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.chat_list_item_my_txt_msg, parent, false);
					viewHolder.userAvatarIv = (ImageView) convertView.findViewById(R.id.chat_user_avatar_iv);
					viewHolder.msgTv = (TextView) convertView.findViewById(R.id.user_msg_tv);
					viewHolder.mProgressBar = (ProgressBar) convertView.findViewById(R.id.chat_progress_bar_txt_msg_pb);
					viewHolder.mDateTv =(TextView) convertView.findViewById(R.id.user_txt_msg_date_tv);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}

				fillMsgRow(convertView, viewHolder, m, position, parent);
				break;
			}
			// Both game results share one layout and holder fields; the WYR branch of fillMsgRow
			// hides the second and third answer rows the WAI branch uses.
			case Message.CHAT_GAME_WYR_RESULT:
			case Message.CHAT_GAME_WAI_RESULT: {
				ViewHolder viewHolder;
				if (convertView == null) {
					viewHolder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.chat_list_item_wai_game_result, parent, false);
					viewHolder.gameResultIconIv = (ImageView) convertView.findViewById(R.id.chat_game_wai_icon_iv);
					viewHolder.msgTv = (TextView) convertView.findViewById(R.id.chat_game_wai_title_tv);
					viewHolder.myAvatarIv = (ImageView) convertView.findViewById(R.id.chat_game_wai_my_avatar_iv);
					viewHolder.otherAvatarIv = (ImageView) convertView.findViewById(R.id.chat_game_wai_other_avatar_iv);
					viewHolder.myAnswerFirst = (CheckableFontTextView) convertView.findViewById(R.id.chat_game_wai_my_answer_first);
					viewHolder.myAnswerSecond = (CheckableFontTextView) convertView.findViewById(R.id.chat_game_wai_my_answer_second);
					viewHolder.myAnswerThird = (CheckableFontTextView) convertView.findViewById(R.id.chat_game_wai_my_answer_third);
					viewHolder.otherAnswerFirst = (CheckableFontTextView) convertView.findViewById(R.id.chat_game_wai_other_answer_first);
					viewHolder.otherAnswerSecond = (CheckableFontTextView) convertView.findViewById(R.id.chat_game_wai_other_answer_second);
					viewHolder.otherAnswerThird = (CheckableFontTextView) convertView.findViewById(R.id.chat_game_wai_other_answer_third);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}

				fillMsgRow(convertView, viewHolder, m, position, parent);
				break;
			}
			// Only the title, the other user's avatar and the answer text are looked up; msgTv is
			// filled but fillMsgRow never writes to it for this type.
			case Message.CHAT_GAME_CQ_RESULT: {
				ViewHolder viewHolder;
				if (convertView == null) {
					viewHolder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.chat_list_item_cq_game_result, parent, false);
					viewHolder.msgTv = (TextView) convertView.findViewById(R.id.chat_game_cq_title_tv);
					viewHolder.otherAvatarIv = (ImageView) convertView.findViewById(R.id.chat_game_wai_other_avatar_iv);
					viewHolder.userTextMsg = (TextView) convertView.findViewById(R.id.chat_game_cq_other_answer_tv);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}
				fillMsgRow(convertView, viewHolder, m, position, parent);
				break;
			}
			// Own and other photo messages look up the same view ids and differ only in the
			// inflated layout.
			case Message.USER_MY_PHOTO_MSG: {
				ViewHolder viewHolder;
				if (convertView == null) {
					viewHolder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.chat_list_item_my_photo_msg, parent, false);
					viewHolder.userAvatarIv = (ImageView) convertView.findViewById(R.id.chat_user_avatar_iv);
					viewHolder.userUploadedPhoto = (ResizableImageView) convertView.findViewById(R.id.user_uploaded_photo_iv);
					viewHolder.userTextMsg = (TextView) convertView.findViewById(R.id.user_uploaded_photo_text_msg_tv);
					viewHolder.mProgressBar = (ProgressBar) convertView.findViewById(R.id.chat_progress_bar_photo_msg_pb);
					viewHolder.mDateTv =(TextView) convertView.findViewById(R.id.user_photo_msg_date_tv);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}
				fillMsgRow(convertView, viewHolder, m, position, parent);
				break;
			}
			case Message.USER_OTHER_PHOTO_MSG: {
				ViewHolder viewHolder;
				if (convertView == null) {
					viewHolder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.chat_list_item_other_photo_msg, parent, false);

					viewHolder.userAvatarIv = (ImageView) convertView.findViewById(R.id.chat_user_avatar_iv);
					viewHolder.userUploadedPhoto = (ResizableImageView) convertView.findViewById(R.id.user_uploaded_photo_iv);
					viewHolder.userTextMsg = (TextView) convertView.findViewById(R.id.user_uploaded_photo_text_msg_tv);
					viewHolder.mProgressBar = (ProgressBar) convertView.findViewById(R.id.chat_progress_bar_photo_msg_pb);
					viewHolder.mDateTv =(TextView) convertView.findViewById(R.id.user_photo_msg_date_tv);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}

				fillMsgRow(convertView, viewHolder, m, position, parent);
				break;
			}
			// These three types share the system text layout; fillMsgRow passes each a different
			// icon through showSystemHybridMsg.
			case Message.ACCEPTED_INVITATION:
			case Message.USER_CLOSED_CHAT:
			case Message.REFUSED_INVITATION:
			{
				ViewHolder viewHolder;
				if (convertView == null) {
					viewHolder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.chat_list_item_sys_txt_msg, parent, false);
					viewHolder.userDescriptionStatus2Tv = (TextView) convertView.findViewById(R.id.system_msg_tv);
					viewHolder.statusEmoticon = (ImageView) convertView.findViewById(R.id.system_emoticon_iv);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}

				fillMsgRow(convertView, viewHolder, m, position, parent);
				break;
			}
			case Message.USER_CHANGED_STATUS_MSG: {
				ViewHolder viewHolder;
				if (convertView == null) {
					viewHolder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.chat_list_item_change_status_msg, parent, false);
					viewHolder.userDescription1Tv = (TextView) convertView.findViewById(R.id.user_description1_tv);
					viewHolder.userDescriptionStatus2Tv = (TextView) convertView.findViewById(R.id.user_description2_status_tv);
					viewHolder.userDescription3Tv = (TextView) convertView.findViewById(R.id.user_description3_tv);
					viewHolder.statusEmoticon = (ImageView) convertView.findViewById(R.id.emoticon_iv);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}

				fillMsgRow(convertView, viewHolder, m, position, parent);
				break;
			}
			// Uses the same layout as the invitation types but is its own view type, so its rows
			// are recycled separately.
			case Message.SYSTEM_TXT_MSG: {
				ViewHolder viewHolder;
				if (convertView == null) {
					viewHolder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.chat_list_item_sys_txt_msg, parent, false);
					viewHolder.userDescriptionStatus2Tv = (TextView) convertView.findViewById(R.id.system_msg_tv);
					viewHolder.statusEmoticon = (ImageView) convertView.findViewById(R.id.system_emoticon_iv);
					convertView.setTag(viewHolder);
				} else
					viewHolder = (ViewHolder) convertView.getTag();
				fillMsgRow(convertView, viewHolder, m, position, parent);
				break;
			}
			default:
				// An unknown type is only logged, and the incoming convertView, possibly null, is
				// returned unchanged.
				LOGE(TAG, "Wrong MSG_TYPE = " + msgType);
				break;
		}
		return convertView;
	}

	/**
	 * Wrapper to generalize fill row of each message
	 */
	private void fillMsgRow(final View convertView, final ViewHolder viewHolder, final Message m, final int currentPosition, final ViewGroup parent) {
		// Per-row AQuery bound to the row view, needed by shouldDelay to check whether this row is
		// being scrolled quickly.
		final AQuery aq = new AQuery(convertView);

		// Only layouts with userAvatarIv show an author avatar: own messages use the session
		// user's avatar, others the author's avatarChat from UsersManager, or null when the user
		// is unknown.
		if (m.getAuthorId() != null && viewHolder.userAvatarIv != null) {
			final String userAvatarUrl;
			LOGD(TAG, "Message authorId:" + m.getAuthorId() + " mine id:" + TalkIoApplication.getInstance().getSessionManager().getUserData().userId);
			if (m.getAuthorId() == TalkIoApplication.getInstance().getSessionManager().getUserData().userId) {
				userAvatarUrl = TalkIoApplication.getInstance().getSessionManager().getUserData().userAvatar;
			} else {
				userAvatarUrl = mUsersManager.getUser(m.getAuthorId()) == null ? null : mUsersManager.getUser(m.getAuthorId()).avatarChat;
			}
			setUserAvatar(convertView, viewHolder, currentPosition, parent, aq, userAvatarUrl, viewHolder.userAvatarIv);
		}

		// Only the game result layout has myAvatarIv; it always shows the session user's avatar,
		// whoever wrote the message.
		if(viewHolder.myAvatarIv != null) {
			final String userAvatarUrl;
			LOGD(TAG, "Message authorId:" + m.getAuthorId() + " mine id:" + TalkIoApplication.getInstance().getSessionManager().getUserData().userId);
			userAvatarUrl = TalkIoApplication.getInstance().getSessionManager().getUserData().userAvatar;
			setUserAvatar(convertView, viewHolder, currentPosition, parent, aq, userAvatarUrl, viewHolder.myAvatarIv);
		}

		// When the session user wrote the message, the other side is the chat's user; otherwise it
		// is the author. For example, a result from author 7 in a chat with user 7 shows user 7's
		// avatar either way.
		if(viewHolder.otherAvatarIv != null) {
			final int interlocutorId;
			if(TalkIoApplication.getInstance().getSessionManager().getUserData().userId == m.getAuthorId())
				interlocutorId = mChatManager.getChat(mChatId).getUserId();
			else
				interlocutorId = m.getAuthorId();
			LOGD(TAG, "interlocutorId: " + interlocutorId);
			setUserAvatar(convertView, viewHolder, currentPosition, parent, aq, mUsersManager.getUser(interlocutorId) == null ? null : mUsersManager.getUser(interlocutorId).avatarChat, viewHolder.otherAvatarIv);
		}

		// The first bind of an unseen message flags it as shown, decrements its chat's counter and
		// asks the chat list to refresh; the flag means each message is counted only once, and
		// only once a row for it is drawn.
		if (!m.isShown()) {
			m.setShown(true);
			mChatManager.getChat(mChatId).decrementMessageCount();
			EventBus.getDefault().post(new RefreshChatListEvent());
		}

		switch (m.getMsgType()) {
			// user status changed
			case Message.USER_CHANGED_STATUS_MSG: {
				// A bigger emoticon URL is chosen and sanitized. During a fast scroll the cached
				// bitmap or placeholder is shown; otherwise it loads with memory and file cache,
				// target width 96, the placeholder as preset and no animation.
				if (!TextUtils.isEmpty(m.getStatusEmotURL())) {
					final String statusEmoticonUrl = TalkIoHttpUtils.getSanitizedUrl(TalkIoHttpUtils.selectBiggerEmoticon(m.getStatusEmotURL()));
					Bitmap placeholder = aq.getCachedImage(R.drawable.emot0_placeholder);
					Bitmap preset = aq.getCachedImage(statusEmoticonUrl);
					if (aq.shouldDelay(currentPosition, convertView, parent, statusEmoticonUrl)) {
						aq.id(viewHolder.statusEmoticon).image(preset != null ? preset : placeholder);
					} else {
						aq.id(viewHolder.statusEmoticon).image(statusEmoticonUrl, true, true, 96, 0, placeholder, 0);
					}
					viewHolder.statusEmoticon.setVisibility(View.VISIBLE);
				} else
					viewHolder.statusEmoticon.setVisibility(View.GONE);

				// Shows the first description with the other user's nickname highlighted, or hides
				// the view when the text is empty or null.
				if (!TextUtils.isEmpty(m.getStatusDescription1())) {
					ViewUtils.showView(viewHolder.userDescription1Tv, true);
					 setStyledMsg(viewHolder.userDescription1Tv, m.getStatusDescription1(), mInterlocutor.nickname);
				} else
					ViewUtils.showView(viewHolder.userDescription1Tv, false);

				// A null second or third description hides its view and clears its text, so a
				// recycled row shows nothing stale; an empty string stays visible.
				if (m.getStatusDescription2() == null) {
					viewHolder.userDescriptionStatus2Tv.setVisibility(View.GONE);
					viewHolder.userDescriptionStatus2Tv.setText("");
				} else {
					viewHolder.userDescriptionStatus2Tv.setVisibility(View.VISIBLE);
					viewHolder.userDescriptionStatus2Tv.setText(m.getStatusDescription2());
				}
				if (m.getStatusDescription3() == null) {
					viewHolder.userDescription3Tv.setVisibility(View.GONE);
					viewHolder.userDescription3Tv.setText("");
				} else {
					viewHolder.userDescription3Tv.setVisibility(View.VISIBLE);
					viewHolder.userDescription3Tv.setText(m.getStatusDescription3());
				}
				break;
			}
			// Unlike the status case, the raw URL is used for the delay check and the sanitized
			// one for loading, at target width 240 with a fade-in.
			case Message.SYSTEM_TXT_MSG: {
				if (!TextUtils.isEmpty(m.getStatusEmotURL())) {
					final Bitmap placeholder = aq.getCachedImage(R.drawable.emot0_placeholder);
					if (aq.shouldDelay(currentPosition, convertView, parent, m.getStatusEmotURL())) {
						aq.id(viewHolder.statusEmoticon).image(placeholder);
					} else {
						aq.id(viewHolder.statusEmoticon).image(TalkIoHttpUtils.getSanitizedUrl(m.getStatusEmotURL()), true, true, 240, 0, placeholder, AQuery.FADE_IN);
					}
					viewHolder.statusEmoticon.setVisibility(View.VISIBLE);
				} else
					viewHolder.statusEmoticon.setVisibility(View.GONE);

				if (m.getStatusDescription1() == null) {
					viewHolder.userDescriptionStatus2Tv.setVisibility(View.GONE);
					viewHolder.userDescriptionStatus2Tv.setText("");
				} else {
					viewHolder.userDescriptionStatus2Tv.setVisibility(View.VISIBLE);
					setStyledMsg(viewHolder.userDescriptionStatus2Tv, m.getStatusDescription1(), mInterlocutor.nickname);
				}
				break;
			}
			case Message.REFUSED_INVITATION:
				showSystemHybridMsg(R.drawable.chat_rejected_invitation_icon, m, viewHolder);
				break;
			// text messages
			case Message.USER_MY_TXT_MSG:
			case Message.USER_OTHER_TXT_MSG: {
				// Converts emoticon codes in the message text into a Spannable before it is set.
				Spannable smiledText = TalkIoApplication.getInstance().getChatEmoticonsCache().getSmiledText(mTalkIoActivity.getApplicationContext(), m.getUserTextMsg());

				viewHolder.msgTv.setText(smiledText, TextView.BufferType.SPANNABLE);
				viewHolder.mDateTv.setText(mChatManager.getI18n().countDate(m.getDate()));
				// The spinner shows while the message is still sending.
				viewHolder.mProgressBar.setVisibility(m.isSending() ? View.VISIBLE : View.GONE);
				// Asks for a new measure pass, since a recycled row may hold text of a different
				// length.
				convertView.requestLayout();

				break;
			}
			case Message.ACCEPTED_INVITATION:
				showSystemHybridMsg(R.drawable.chat_accept_invitation_icon, m, viewHolder);
				break;
			case Message.USER_CLOSED_CHAT:
				showSystemHybridMsg(R.drawable.chat_leave_icon, m, viewHolder);
				break;
			// photo messages
			case Message.USER_MY_PHOTO_MSG:
			case Message.USER_OTHER_PHOTO_MSG: {
				final String photoUrl = m.getImageURL();
				final String msgTxt = m.getSysTextMsg();

				// The caption is hidden when empty; setStyledMsg below then replaces the plain
				// text with a version that highlights the nickname, or sets null text while the
				// view stays hidden.
				viewHolder.userTextMsg.setText(TextUtils.isEmpty(msgTxt) ? "" : msgTxt);
				viewHolder.userTextMsg.setVisibility(TextUtils.isEmpty(msgTxt) ? View.GONE : View.VISIBLE);
				setStyledMsg(viewHolder.userTextMsg,msgTxt, mInterlocutor.nickname);
				viewHolder.mDateTv.setText(mChatManager.getI18n().countDate(m.getDate()));

				if (!TextUtils.isEmpty(photoUrl)) {
					// Known dimensions give the image view its final size before the bitmap
					// arrives, so the row doesn't jump; otherwise its layout params are left as
					// they are.
					if (m.getImageHeight() > 0 && m.getImageWidth() > 0) {
						viewHolder.userUploadedPhoto.setLayoutParams(new LinearLayout.LayoutParams(m.getImageWidth(), m.getImageHeight()));
						viewHolder.userUploadedPhoto.setVisibility(View.VISIBLE);
					}
					// Loads without memory cache but with file cache; once loaded, the view's
					// width and height are stored back into the message, so a later bind of the
					// same message can size the row up front.
					mAQ.id(viewHolder.userUploadedPhoto).image(TalkIoHttpUtils.getSanitizedUrl(photoUrl), false, true, 0, 0, new BitmapAjaxCallback() {
						@Override
						protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
							super.callback(url, iv, bm, status);
							m.setImageWidth(iv.getWidth());
							m.setImageHeight(iv.getHeight());
						}
					});
					// Tapping opens a preview of the same sanitized URL that was loaded.
					viewHolder.userUploadedPhoto.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View view) {
							mTalkIoActivity.showImagePreview(TalkIoHttpUtils.getSanitizedUrl(photoUrl));
						}
					});

				} else
					viewHolder.userUploadedPhoto.setVisibility(View.GONE);

				// INVISIBLE rather than GONE keeps the spinner's space, so the photo row keeps its
				// layout when sending ends.
				viewHolder.mProgressBar.setVisibility(m.isSending() ? View.VISIBLE : View.INVISIBLE);
			}
			break;
			// "who am I" game result
			case Message.CHAT_GAME_WAI_RESULT: {
				// Each of the three rows shows the same question on both sides, checked by that
				// side's answer.
				final String firstWAIQuestion = m.getWAIFirstQuestion();
				final String secondWAIQuestion = m.getWAISecondQuestion();
				final String thirdWAIQuestion = m.getWAIThirdQuestion();

				viewHolder.msgTv.setText(m.getSysTextMsg());
				viewHolder.gameResultIconIv.setImageResource(R.drawable.chat_games_who_am_i_ico);

				setWAI_WYRQuestions(viewHolder.myAnswerFirst, viewHolder.otherAnswerFirst, firstWAIQuestion, m.isWAIMyAnswerFirst(), m.isWAIOtherAnswerFirst());
				setWAI_WYRQuestions(viewHolder.myAnswerSecond, viewHolder.otherAnswerSecond, secondWAIQuestion, m.isWAIMyAnswerSecond(), m.isWAIOtherAnswerSecond());
				setWAI_WYRQuestions(viewHolder.myAnswerThird, viewHolder.otherAnswerThird, thirdWAIQuestion, m.isWAIMyAnswerThird(), m.isWAIOtherAnswerThird());

				break;
			}
			// "would you rather" game result
			case Message.CHAT_GAME_WYR_RESULT: {
				viewHolder.msgTv.setText(m.getSysTextMsg());
				viewHolder.gameResultIconIv.setImageResource(R.drawable.chat_games_would_you_rather);
				ViewUtils.showView(viewHolder.myAnswerSecond, false);
				ViewUtils.showView(viewHolder.myAnswerThird, false);
				ViewUtils.showView(viewHolder.otherAnswerSecond, false);
				ViewUtils.showView(viewHolder.otherAnswerThird, false);

				// The one visible row shows my answer on one side and the other user's on the
				// other; both are checked exactly when the answers are the same.
				setWAI_WYRQuestions(viewHolder.myAnswerFirst, viewHolder.otherAnswerFirst, m.getWYRMyAnswer(), m.getWYROtherAnswer(), m.isWYRIsSame(), m.isWYRIsSame());

				break;
			}
			// crazy quiz game result
			case Message.CHAT_GAME_CQ_RESULT: {
				// The question and answer are joined by a space with the answer highlighted, e.g.
				// "Pet?" and "Cat" give "Pet? Cat" styled from 5 to 8; indexOf finds the first
				// occurrence, so an answer that also appears in the question is highlighted there.
				final String question = m.getIFQuestion();
				final String otherAnswer = m.getIFOtherAnswer();
				setStyledMsg(viewHolder.userTextMsg, question + " " + otherAnswer, otherAnswer);
				break;
			}
			default:
				break;
		}

	}

	/**
	 * A null URL leaves the ImageView untouched. Otherwise the thumbnail URL is chosen, the
	 * placeholder is the cached thumbnail or else the default avatar, and a fast scroll shows only
	 * the placeholder instead of starting a load.
	 */
	private void setUserAvatar(View convertView, ViewHolder viewHolder, int currentPosition, ViewGroup parent, AQuery aq, String userAvatarUrl, ImageView userAvatarIv) {
		if (userAvatarUrl != null) {
			final String thumbnailUrl = TalkIoHttpUtils.selectAvatarForThumbnail(userAvatarUrl);
			LOGD(TAG, "userAvatarUrl= " + thumbnailUrl);
			Bitmap placeholder = aq.getCachedImage(thumbnailUrl);
			if(placeholder == null)
				placeholder = aq.getCachedImage(R.drawable.default_avatar);
			if (aq.shouldDelay(currentPosition, convertView, parent, thumbnailUrl)) {
				aq.id(userAvatarIv).image(placeholder);
			} else {
				aq.id(userAvatarIv).image(thumbnailUrl, true, true, 0, 0, placeholder, 0);
			}
		}
	}


	/**
	 * The question texts use one string for both sides, so it is passed twice to the general
	 * overload.
	 */
	private void setWAI_WYRQuestions(CheckableFontTextView myTv, CheckableFontTextView otherTv, String question, boolean myAnswer, boolean otherAnswer) {
		setWAI_WYRQuestions(myTv, otherTv, question, question, myAnswer, otherAnswer);
	}

	/**
	 * An empty first text leaves both views untouched; only myTv is made visible here, and otherTv
	 * keeps its layout visibility.
	 */
	private void setWAI_WYRQuestions(CheckableFontTextView myTv, CheckableFontTextView otherTv, String questionOrAnswer1, String questionOrAnswer2, boolean myAnswer, boolean otherAnswer) {
		if (!TextUtils.isEmpty(questionOrAnswer1)) {
			myTv.setVisibility(View.VISIBLE);
			myTv.setText(questionOrAnswer1);
			myTv.setChecked(myAnswer);

			otherTv.setText(questionOrAnswer2);
			otherTv.setChecked(otherAnswer);
		}
	}

	/**
	 * Shows stylingText inside source in the medium typeface and the dark chat text color.
	 */
	private void setStyledMsg(final TextView styledTv, final String source, final String stylingText) {
		// Finds stylingText in source: "Anna left" with "Anna" gives start 0 and end 4. A null
		// source or empty stylingText yields -1, and a missing match also yields -1; either way
		// plain text is set.
		int interlocutorStartNamePosition = (source == null || TextUtils.isEmpty(stylingText)) ? -1 : source.indexOf(stylingText);
		int interlocutorEndNamePos = interlocutorStartNamePosition + (stylingText == null ? 0 : stylingText.length());
		if (TextUtils.isEmpty(stylingText) || interlocutorStartNamePosition == -1) {
			styledTv.setText(source);
		} else {
			SpannableStringBuilder styledText = new SpannableStringBuilder(source);
			// EXCLUSIVE_INCLUSIVE lets the typeface span grow with text inserted at its end but
			// not at its start; the color span grows at both ends.
			styledText.setSpan(mRobotoCustomSpan, interlocutorStartNamePosition, interlocutorEndNamePos, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			styledText.setSpan(mForegroundDarkColor, interlocutorStartNamePosition, interlocutorEndNamePos, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			styledTv.setText(styledText);
		}
	}

	/**
	 * Always shows the given drawable as the icon, then the first description with the nickname
	 * highlighted, or hides and clears the text view when that description is null.
	 */
	private void showSystemHybridMsg(final int iconResId, final Message m, final ViewHolder viewHolder) {
		viewHolder.statusEmoticon.setVisibility(View.VISIBLE);
		viewHolder.statusEmoticon.setImageResource(iconResId);

		if (m.getStatusDescription1() == null) {
			viewHolder.userDescriptionStatus2Tv.setVisibility(View.GONE);
			viewHolder.userDescriptionStatus2Tv.setText("");
		} else {
			viewHolder.userDescriptionStatus2Tv.setVisibility(View.VISIBLE);
			setStyledMsg(viewHolder.userDescriptionStatus2Tv,m.getStatusDescription1(), mInterlocutor.nickname);
		}
	}


	/**
	 * Each layout fills only the fields it has; the rest stay null, which is how fillMsgRow tells
	 * which avatar views a row contains.
	 */
	public static class ViewHolder {
		ImageView gameResultIconIv;
		ImageView myAvatarIv;
		ImageView otherAvatarIv;
		CheckableFontTextView myAnswerFirst;
		CheckableFontTextView myAnswerSecond;
		CheckableFontTextView myAnswerThird;
		CheckableFontTextView otherAnswerFirst;
		CheckableFontTextView otherAnswerSecond;
		CheckableFontTextView otherAnswerThird;
		ImageView userAvatarIv;
		TextView userDescription1Tv;
		TextView userDescriptionStatus2Tv;
		TextView userDescription3Tv;
		ImageView statusEmoticon;
		TextView msgTv;
		TextView mDateTv;
		ProgressBar mProgressBar;
		TextView userTextMsg;
		ResizableImageView userUploadedPhoto;
	}
}
