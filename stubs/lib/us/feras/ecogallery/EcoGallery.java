// Stand-in for the EcoGallery library's gallery: a horizontal row of a SpinnerAdapter's items, the selected one centred.
// Dragging moves the row, a fling jumps by its velocity, a tap selects and clicks an item; no animation.
package us.feras.ecogallery;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.SpinnerAdapter;

public class EcoGallery extends EcoGalleryAdapterView<SpinnerAdapter> implements GestureDetector.OnGestureListener {

    private GestureDetector mGestureDetector;
    private SparseArray<View> mViews = new SparseArray<View>();
    // Horizontal shift of the row while dragging, in pixels.
    private int mOffset;
    private int mDownPosition = INVALID_POSITION;

    public EcoGallery(Context context) {
        super(context);
        init(context);
    }

    public EcoGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EcoGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mGestureDetector = new GestureDetector(context, this);
        // Long presses are never detected, so no item long-click is reported; EcoGallery, like
        // Android's Gallery, reports them to its long-click listener.
        mGestureDetector.setIsLongpressEnabled(false);
    }

    @Override
    public void setSelection(int position) {
        mOffset = 0;
        super.setSelection(position);
    }

    @Override
    public View getSelectedView() {
        return mViews.get(mSelectedPosition);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = 0;
        int h = 0;
        if (mAdapter != null && mSelectedPosition >= 0 && mSelectedPosition < mItemCount) {
            View v = mAdapter.getView(mSelectedPosition, mViews.get(mSelectedPosition), this);
            ViewGroup.LayoutParams lp = v.getLayoutParams() != null ? v.getLayoutParams() : generateDefaultLayoutParams();
            v.measure(getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight(), lp.width),
                    getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), lp.height));
            w = v.getMeasuredWidth();
            h = v.getMeasuredHeight();
        }
        setMeasuredDimension(
                resolveSize(Math.max(w + getPaddingLeft() + getPaddingRight(), getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(h + getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        SparseArray<View> old = mViews;
        mViews = new SparseArray<View>();
        int width = getWidth();
        if (mAdapter != null && mItemCount > 0 && mSelectedPosition >= 0 && width > 0) {
            View selected = obtain(mSelectedPosition, old);
            int left = (width - selected.getMeasuredWidth()) / 2 + mOffset;
            place(selected, left);
            int x = left;
            for (int p = mSelectedPosition - 1; p >= 0 && x > 0; p--) {
                View v = obtain(p, old);
                x -= v.getMeasuredWidth();
                place(v, x);
            }
            x = left + selected.getMeasuredWidth();
            for (int p = mSelectedPosition + 1; p < mItemCount && x < width; p++) {
                View v = obtain(p, old);
                place(v, x);
                x += v.getMeasuredWidth();
            }
        }
        for (int i = 0; i < old.size(); i++) {
            removeViewInLayout(old.valueAt(i));
        }
        invalidate();
    }

    private View obtain(int position, SparseArray<View> old) {
        View convert = old.get(position);
        old.remove(position);
        View v = mAdapter.getView(position, convert, this);
        if (v != convert) {
            if (convert != null) {
                removeViewInLayout(convert);
            }
            ViewGroup.LayoutParams lp = v.getLayoutParams() != null ? v.getLayoutParams() : generateDefaultLayoutParams();
            addViewInLayout(v, -1, lp, true);
        }
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        int innerHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        v.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST), 0, lp.width),
                getChildMeasureSpec(MeasureSpec.makeMeasureSpec(Math.max(innerHeight, 0), MeasureSpec.EXACTLY), 0, lp.height));
        v.setSelected(position == mSelectedPosition);
        mViews.put(position, v);
        return v;
    }

    private void place(View v, int left) {
        int innerHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        int top = getPaddingTop() + (innerHeight - v.getMeasuredHeight()) / 2;
        v.layout(left, top, left + v.getMeasuredWidth(), top + v.getMeasuredHeight());
    }

    private int step() {
        View v = getSelectedView();
        return v != null && v.getWidth() > 0 ? v.getWidth() : Math.max(getWidth() / 3, 1);
    }

    private int positionAt(float x) {
        for (int i = 0; i < mViews.size(); i++) {
            View v = mViews.valueAt(i);
            if (x >= v.getLeft() && x < v.getRight()) {
                return mViews.keyAt(i);
            }
        }
        return INVALID_POSITION;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mSuppressSelectionNotify = false;
            if (mOffset != 0) {
                mOffset = 0;
                requestLayout();
            }
            scheduleSelectionNotify();
        }
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        mSuppressSelectionNotify = true;
        mDownPosition = positionAt(e.getX());
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        int position = mDownPosition;
        if (position < 0 || position >= mItemCount) {
            return false;
        }
        if (position != mSelectedPosition) {
            mOffset = 0;
            setSelectionInt(position);
        }
        performItemClick(mViews.get(position), position, mAdapter.getItemId(position));
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        if (mItemCount == 0) {
            return false;
        }
        int step = step();
        int offset = mOffset - Math.round(distanceX);
        int position = mSelectedPosition;
        while (offset > step / 2 && position > 0) {
            position--;
            offset -= step;
        }
        while (offset < -step / 2 && position < mItemCount - 1) {
            position++;
            offset += step;
        }
        if (position == 0 && offset > 0 || position == mItemCount - 1 && offset < 0) {
            offset = 0;
        }
        mOffset = offset;
        if (position != mSelectedPosition) {
            setSelectionInt(position);
        } else {
            requestLayout();
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (mItemCount == 0) {
            return false;
        }
        int items = Math.round(-velocityX * 0.25f / step());
        mOffset = 0;
        setSelectionInt(Math.min(Math.max(mSelectedPosition + items, 0), mItemCount - 1));
        return true;
    }
}
