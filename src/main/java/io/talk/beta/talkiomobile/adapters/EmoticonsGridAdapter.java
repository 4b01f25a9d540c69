/*
 * Shows every emoticon held by ChatEmoticonsCache in a grid, reading the count and each item
 * straight from the cache by position. Tapping a tile posts an EmoticonClickedEvent on the default
 * EventBus, carrying the first entry of that emoticon's map.
 */
package io.talk.beta.talkiomobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import de.greenrobot.event.EventBus;

import io.talk.beta.talkiomobile.R;
import io.talk.beta.talkiomobile.TalkIoApplication;
import io.talk.beta.talkiomobile.events.Events;
import io.talk.beta.talkiomobile.managers.ChatEmoticonsCache;
import io.talk.beta.talkiomobile.model.api.ChatEmoticonGson;

public class EmoticonsGridAdapter extends BaseAdapter {

	Context mContext;
	ChatEmoticonsCache mEmoticonsCache;

	public EmoticonsGridAdapter(Context c) {
		this.mContext = c;
		mEmoticonsCache = TalkIoApplication.getInstance()
				.getChatEmoticonsCache();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.chat_grid_emoticon_item, null);
		}

		final ChatEmoticonGson chatEmoticonGson = getItem(position);

		ImageView image = (ImageView) v.findViewById(R.id.item);
		image.setImageDrawable(mEmoticonsCache.getBitmapByEmoticonGson(chatEmoticonGson));
		// A new listener is set on each bind, so a recycled tile posts the emoticon at its current
		// position, not the one it showed before.
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EventBus.getDefault().post(
						new Events.EmoticonClickedEvent(chatEmoticonGson.map[0]));
			}
		});
		return v;
	}

	@Override
	public int getCount() {
		return mEmoticonsCache.size();
	}

	@Override
	public ChatEmoticonGson getItem(int position) {
		return mEmoticonsCache.getEmoticonAt(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they do not stay with an emoticon if the cache's order or
		// contents change.
		return position;
	}

}
