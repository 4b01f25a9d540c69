/*
 * ViewPager adapter with a single page. instantiateItem inflates the emoticon grid layout, sets an
 * EmoticonsGridAdapter on it, adds the page to the pager and returns the page view itself as the
 * page key.
 */
package io.talk.beta.talkiomobile.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import io.talk.beta.talkiomobile.R;

/**
 * Pages of the chat emoticon keyboard. One page: a grid of every chat emoticon, whose taps post
 * EmoticonClickedEvent through EmoticonsGridAdapter.
 */
public class EmoticonsPagerAdapter extends PagerAdapter {
    private static final int PAGES_COUNT = 1;

    private final Context mContext;

    public EmoticonsPagerAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        return PAGES_COUNT;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated with attachToRoot false and added explicitly below, because PagerAdapter
        // expects instantiateItem to add its own view to the container.
        View page = LayoutInflater.from(mContext).inflate(R.layout.chat_emoticons_grid, container, false);
        GridView grid = (GridView) page.findViewById(R.id.emoticons_grid);
        grid.setAdapter(new EmoticonsGridAdapter(mContext));
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The identity check works because the key returned by instantiateItem is the page view
        // itself.
        return view == object;
    }
}
