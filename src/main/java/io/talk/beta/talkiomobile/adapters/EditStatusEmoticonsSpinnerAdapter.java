/*
 * Backs a spinner of status emoticons. Position 0 is a synthetic "no emoticon" entry, and the
 * remaining positions hold the list given to setValues, shifted by one. Position 0 shows a
 * selector drawable built from a local image, and every other position gets a selector from
 * EmoticonsCache by emoticon id.
 */
package io.talk.beta.talkiomobile.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import io.talk.beta.talkiomobile.Constants;
import io.talk.beta.talkiomobile.R;
import io.talk.beta.talkiomobile.TalkIoApplication;
import io.talk.beta.talkiomobile.managers.EmoticonsCache;
import io.talk.beta.talkiomobile.model.api.StatusEmoticonGson;

import java.util.ArrayList;
import java.util.List;

public class EditStatusEmoticonsSpinnerAdapter extends BaseAdapter {
	
	private final EmoticonsCache mEmoticonsCache;
	
	private final StateListDrawable mEmptyEmoticonSelector;
	
	private final LayoutInflater mInflater;
	
	private final Context mContext;

	private final List<StatusEmoticonGson> mStatusEmoticons;
	
	public EditStatusEmoticonsSpinnerAdapter(Context context) {
		mStatusEmoticons = new ArrayList<StatusEmoticonGson>();
		mEmptyEmoticonSelector = new StateListDrawable();
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mEmoticonsCache = TalkIoApplication.getInstance().getEmoticonsCache();
		fillEmptySelector(context);
	}

	/**
	 * The selected state shows the full image, and every other state shows a copy passed through
	 * adjustOpacity with 128. The empty-state entry matches anything, and a StateListDrawable uses
	 * the first matching entry, so it must be added after the selected one.
	 */
	private void fillEmptySelector(Context context) {
		BitmapDrawable activeImage = (BitmapDrawable)context.getResources().getDrawable(R.drawable.emot0_96);
		Bitmap semiTransparentBitmap = EmoticonsCache.adjustOpacity(activeImage.getBitmap(), 128);
		Drawable normalImage = new BitmapDrawable(mContext.getResources(), semiTransparentBitmap);
		mEmptyEmoticonSelector.addState(new int[] {android.R.attr.state_selected}, activeImage);
		mEmptyEmoticonSelector.addState(new int[] {}, normalImage);
	}

	public int getPositionByEmoticonId(Integer emoticonId){
		for(int i = 0; i < mStatusEmoticons.size(); i++){
			StatusEmoticonGson statusEmoticon = mStatusEmoticons.get(i);
			if(statusEmoticon.id == emoticonId){
				// Adds one to skip the empty entry: a match at list index 2 is spinner position 3.
				return i + 1;
			}
		}
		return Constants.POSITION_NOT_FOUND;
	}
	
	@Override
	public int getCount() {
		// One more than the list, to account for position 0.
		return mStatusEmoticons.size() + 1;
	}

	@Override
	public StatusEmoticonGson getItem(int position) {
		// Position 0 yields a fresh StatusEmoticonGson on every call rather than a stored item.
		return position == 0 ? new StatusEmoticonGson() : mStatusEmoticons.get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.edit_status_emoticon_gallery_item, null, true);
			holder = new ViewHolder();
			holder.emoticonIv = (ImageView) convertView
					.findViewById(R.id.emoticon_iv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		StatusEmoticonGson statusEmoticon = getItem(position);
		if(position == 0){
			holder.emoticonIv.setImageDrawable(mEmptyEmoticonSelector);
		}else{			
			holder.emoticonIv.setImageDrawable(mEmoticonsCache.getStateListForImage(statusEmoticon.id));
		}
		return convertView;
	}

	@Override
	public boolean isEmpty() {
		// Reflects only the real emoticons, so with no values this reports empty even though
		// getCount returns 1.
		return mStatusEmoticons.isEmpty();
	}

	public void setValues(List<StatusEmoticonGson> values) {
		mStatusEmoticons.clear();
		// Entries are copied into this adapter's own list, so later additions or removals on the
		// passed list do not affect it.
		mStatusEmoticons.addAll(values);
		if (values.isEmpty()) {
			notifyDataSetInvalidated();
		} else {
			notifyDataSetChanged();
		}
	}

	static class ViewHolder {
		public ImageView emoticonIv;
	}

}
