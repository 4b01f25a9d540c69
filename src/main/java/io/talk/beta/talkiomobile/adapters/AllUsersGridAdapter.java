/*
 * Feeds a grid of user tiles, each with a name, an avatar loaded through AQuery and an overlay
 * shown for offline users. The tile list is rebuilt from GridUsersCache with online users before
 * offline ones. The User for each chat that ChatManager holds in progress or in an invitation
 * state is then removed from it. refresh rebuilds the list and addUsersToShow extends it, and each
 * then notifies the attached view.
 */
package io.talk.beta.talkiomobile.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;
import com.google.inject.Inject;

import io.talk.beta.talkiomobile.Constants;
import io.talk.beta.talkiomobile.R;
import io.talk.beta.talkiomobile.TalkIoApplication;
import io.talk.beta.talkiomobile.api.TalkIoHttpUtils;
import io.talk.beta.talkiomobile.managers.ChatManager;
import io.talk.beta.talkiomobile.managers.GridUsersCache;
import io.talk.beta.talkiomobile.managers.UsersManager;
import io.talk.beta.talkiomobile.model.Chat;
import io.talk.beta.talkiomobile.model.User;
import io.talk.beta.talkiomobile.model.api.UserOnGridGson;
import io.talk.beta.talkiomobile.utils.ViewUtils;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import roboguice.RoboGuice;

public class AllUsersGridAdapter extends BaseAdapter{

	/**
	 * Copy-on-write list, so a reader iterating it sees a fixed snapshot while another call clears
	 * or extends it.
	 */
	protected final CopyOnWriteArrayList<UserOnGridGson> mUserToShow = new CopyOnWriteArrayList<UserOnGridGson>();

	protected LayoutInflater mInflater;

	protected GridUsersCache mGridUsersCache;

	protected UsersManager mUserManager;

	@Inject
	protected ChatManager mChatManager;

	private Context mContext;

	private Bitmap mPlaceholder;

	private int mWidth;

	public AllUsersGridAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		// Injection must happen before refreshUserToShow below, which reads the injected
		// mChatManager.
		RoboGuice.getInjector(context).injectMembers(this);
		mGridUsersCache = TalkIoApplication.getInstance().getGridUsersCache();
		mUserManager = TalkIoApplication.getInstance().getUsersManager();
		mPlaceholder = ((BitmapDrawable)mContext.getResources().getDrawable(R.drawable.default_avatar)).getBitmap();
		// Screen width in pixels; avatars are requested at half of it, for example 540 px on a
		// 1080 px wide screen.
		mWidth = mContext.getResources().getDisplayMetrics().widthPixels;
		refreshUserToShow();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled view without a ViewHolder tag is treated like a missing one and inflated
		// anew.
		if (convertView == null || convertView.getTag() == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.users_grid_item, null, true);
			holder.userNameTv = (TextView) convertView.findViewById(R.id.user_name_tv);
			holder.userAvatarIv = (ImageView) convertView.findViewById(R.id.user_avatar_iv);
			holder.transparentAbsentIv = (ImageView)convertView.findViewById(R.id.transparent_absent_view);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		UserOnGridGson user = getItem(position);
		if (holder.userNameTv != null) {
			if (!TextUtils.isEmpty(user.nickname)) {
				holder.userNameTv.setText(user.nickname);
			} else {
				// Clears text left over from a recycled tile.
				holder.userNameTv.setText("");
			}
		}

		AQuery aq = new AQuery(convertView);

		String tbUrl = TalkIoHttpUtils.selectAvatarWithRightSize(user.avatarGrid, mContext);
		Bitmap preset = BitmapAjaxCallback.getMemoryCached(tbUrl, mWidth/2);
		// While the grid scrolls fast, AQuery asks to delay network loads, and the tile shows the
		// memory-cached bitmap at the same target width or else the placeholder. Otherwise the
		// image loads with memory and file caching, the placeholder as preset, and
		// PROFILE_PHOTO_FACTOR as the height-to-width ratio.
		if (aq.shouldDelay(position, convertView, parent, tbUrl)) {
			aq.id(holder.userAvatarIv).image(preset != null ? preset : mPlaceholder, Constants.PROFILE_PHOTO_FACTOR);
		} else {
			aq.id(holder.userAvatarIv).image(tbUrl, true, true, mWidth/2, 0, mPlaceholder, 0, Constants.PROFILE_PHOTO_FACTOR);
		}
		// The overlay is visible exactly when the user is not online.
		ViewUtils.showView(holder.transparentAbsentIv, !user.isOnline);
		return convertView;
	}

	public void refreshUserToShow() {
		mUserToShow.clear();
		mUserToShow.addAll(mGridUsersCache.getUsersOnline());
		mUserToShow.addAll(mGridUsersCache.getUsersOffline());
		// For each chat in progress or in either invitation state, the User looked up by the
		// chat's user id is passed to remove on the list.
		SparseArray<Chat> chats = mChatManager.getCopyOfChats();
		for (int j = 0; j < chats.size(); j++) {
			Chat chat = chats.valueAt(j);
			Chat.ChatStatus chatStatus = chat.getChatStatus();
			if (chatStatus == Chat.ChatStatus.CHAT_IN_PROGRESS
					|| (chatStatus == Chat.ChatStatus.CHAT_INVITATION_INCOMING || chatStatus == Chat.ChatStatus.CHAT_INVITATION)){
				User user = mUserManager.getUser(chat.getUserId());
				mUserToShow.remove(user);
			}
		}
	}
	
	public void addUsersToShow(ArrayList<UserOnGridGson> usersToShow){
		// Appends without clearing or checking for duplicates; an empty result invalidates the
		// view, otherwise the view is told the data changed.
		mUserToShow.addAll(usersToShow);
		if (isEmpty()) {
			notifyDataSetInvalidated();
		} else {
			notifyDataSetChanged();
		}
	}

	public void refresh() {
		refreshUserToShow();
		if (isEmpty()) {
			notifyDataSetInvalidated();
		} else {
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return mUserToShow.size();
	}

	@Override
	public UserOnGridGson getItem(int position) {
		// Positions at or past the end yield null instead of throwing.
		return position >= mUserToShow.size() ? null
				: mUserToShow.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the user's id, so ids follow users rather than positions across refreshes.
		return getItem(position).userId;
	}

	public boolean isEmpty() {
		return mUserToShow.isEmpty();
	}

	static class ViewHolder {
		public TextView userNameTv;
		public ImageView userAvatarIv;
		public ImageView transparentAbsentIv;
	}

}
