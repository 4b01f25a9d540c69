/*
 * Hosts a single GalleryPage child that does the gallery drawing and passes configuration on to
 * it. The page is created on the first layout, sized to this view, and then gets the adapter, the
 * listener and the stored selection; until then the setters only keep their values here. An
 * observer on the adapter forwards change and invalidation to the page's dataChanged, and gesture
 * updates go straight to the page.
 */
package io.talk.beta.talkiomobile.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import io.talk.beta.talkiomobile.adapters.AllUsersGridAdapter;
import io.talk.beta.talkiomobile.utils.LogUtils;

public class GalleryVertical extends ViewGroup implements GalleryEvents {

    private static final String TAG = LogUtils.makeLogTag(GalleryVertical.class);

    /**
     * Null until the first onLayout creates it.
     */
    private GalleryPage mVisiblePage;
    private AllUsersGridAdapter mAdapter;
    private OnGalleryImageChangedEvent mListener;
    /**
     * Set only by setGalleryAdapter and read only by updateGallery(MotionEvent, int).
     */
    private boolean mGalleryIsActivated;
    /**
     * Applied to the page on every onLayout.
     */
    private int mSelection;

    public GalleryVertical(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public GalleryVertical(Context context) {
        super(context);
        init();
    }

    public GalleryVertical(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mGalleryIsActivated = false;
    }

    /**
     * Y of the main picture's bottom edge in page coordinates, or 0 while no page exists.
     */
    public int getBottomOfMainImageY() {
        if (mVisiblePage != null) {
            return mVisiblePage.getDefaultPosY() + mVisiblePage.getPictureHeight();
        } else {
            return 0;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Created at layout time because only then do getWidth and getHeight return the real size
        // the page is built with.
        addChildren();
        // Each layout re-centers the page on the last value given to setSelection.
        mVisiblePage.setCenterBitmapIndex(mSelection);
        mVisiblePage.prepareGallery();

        getChildCount();
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            // Every child fills this view, in its own coordinates.
            v.layout(0, 0, right - left, bottom - top);
        }
        // Called after the children are positioned, so the listener can read values such as
        // getTopOfMainImageY.
        if (mListener != null) {
            mListener.onLayoutFinished();
        }
    }

    private void addChildren() {
        // Made only once; later layouts reuse the same page even if this view's size changes.
        if (mVisiblePage == null) {
            mVisiblePage = new GalleryPage(getContext(), getWidth(), getHeight());
            // Only a listener set before the first layout reaches the page, because
            // setOnGalleryImageChangedEvent just stores it here.
            mVisiblePage.setOnGalleryImageChangedEvent(mListener);
            addView(mVisiblePage);
            if (mAdapter != null) {
                mVisiblePage.setBitmapSource(mAdapter);
            }
        }
    }

    /**
     * Works before or after the first layout: the adapter is stored for addChildren and also given
     * to a page that already exists. Each call registers one more observer on the adapter.
     */
    public void setGalleryAdapter(AllUsersGridAdapter gridAdapter) {
        mGalleryIsActivated = true;
        mAdapter = gridAdapter;
        if (mVisiblePage != null) {
            mVisiblePage.setBitmapSource(mAdapter);
        }
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if (mVisiblePage != null) {
                    mVisiblePage.dataChanged();
                }
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
                if (mVisiblePage != null) {
                    mVisiblePage.dataChanged();
                }
            }
        });
    }

    public void refreshViews() {
        if (mVisiblePage != null) {
            mVisiblePage.refreshView();
        }
    }

    public void releaseAll() {
        if (mVisiblePage != null) {
            mVisiblePage.releaseBitmaps();
        }
    }

    public void setOnGalleryImageChangedEvent(OnGalleryImageChangedEvent listener) {
        this.mListener = listener;
    }

    public void unregisterListeners() {
        if (mListener != null && mVisiblePage != null) {
            mVisiblePage.unregisterListeners();
        }
    }

    @Override
    public void updateGallery(MotionEvent newEvent, int offset) {
        if (mGalleryIsActivated) {
        }
    }

    @Override
    public void updateGallery(int gestureType) {
        // Needs a completed layout, because the page is used without a null check.
        mVisiblePage.updateGalleryWithGesture(gestureType);
    }

    public void setSelection(int selection) {
        mSelection = selection;
    }

    public int getSelection() {
        // Once the page exists, its centered index is returned; before that, the stored selection
        // is returned.
        return (mVisiblePage != null) ? mVisiblePage.getCenterBitmapIndex() : mSelection;
    }

    public int getTopOfMainImageY() {
        LogUtils.LOGD(TAG, "page:" + mVisiblePage);
        if (mVisiblePage != null) {
            return mVisiblePage.getDefaultPosY();
        } else {
            return 0;
        }
    }

}
