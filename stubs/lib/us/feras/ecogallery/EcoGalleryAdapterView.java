// Stand-in for EcoGallery's EcoGalleryAdapterView: adapter, item count, selection and listeners, all usable before layout.
// Selection callbacks are posted to the main thread, so selecting from inside one never recurses.
package us.feras.ecogallery;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

public abstract class EcoGalleryAdapterView<T extends Adapter> extends ViewGroup {

    public static final int INVALID_POSITION = -1;

    public interface OnItemSelectedListener {
        void onItemSelected(EcoGalleryAdapterView<?> parent, View view, int position, long id);

        void onNothingSelected(EcoGalleryAdapterView<?> parent);
    }

    public interface OnItemClickListener {
        void onItemClick(EcoGalleryAdapterView<?> parent, View view, int position, long id);
    }

    T mAdapter;
    int mItemCount;
    int mSelectedPosition = INVALID_POSITION;
    // While true (a touch is in progress) selection changes are not reported yet.
    boolean mSuppressSelectionNotify;
    private int mNotifiedPosition = INVALID_POSITION;
    private long mNotifiedId;
    private boolean mNotifyPending;
    private OnItemSelectedListener mOnItemSelectedListener;
    private OnItemClickListener mOnItemClickListener;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private final Runnable mNotifier = new Runnable() {
        @Override
        public void run() {
            mNotifyPending = false;
            fireSelection();
        }
    };

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mItemCount = mAdapter == null ? 0 : mAdapter.getCount();
            setSelectionInt(mItemCount == 0 ? INVALID_POSITION
                    : Math.min(Math.max(mSelectedPosition, 0), mItemCount - 1));
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public EcoGalleryAdapterView(Context context) {
        super(context);
    }

    public EcoGalleryAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EcoGalleryAdapterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAdapter(T adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        mItemCount = adapter == null ? 0 : adapter.getCount();
        setSelectionInt(mItemCount > 0 ? 0 : INVALID_POSITION);
    }

    public abstract View getSelectedView();

    public void setSelection(int position) {
        if (mItemCount > 0) {
            setSelectionInt(Math.min(Math.max(position, 0), mItemCount - 1));
        }
    }

    void setSelectionInt(int position) {
        mSelectedPosition = position;
        requestLayout();
        invalidate();
        if (!mSuppressSelectionNotify) {
            scheduleSelectionNotify();
        }
    }

    void scheduleSelectionNotify() {
        if (!mNotifyPending) {
            mNotifyPending = true;
            mMainHandler.post(mNotifier);
        }
    }

    private void fireSelection() {
        int position = mSelectedPosition;
        if (position < 0 || mItemCount == 0 || mAdapter == null) {
            if (mNotifiedPosition != INVALID_POSITION) {
                mNotifiedPosition = INVALID_POSITION;
                if (mOnItemSelectedListener != null) {
                    mOnItemSelectedListener.onNothingSelected(this);
                }
            }
            return;
        }
        long id = mAdapter.getItemId(position);
        if (position == mNotifiedPosition && id == mNotifiedId) {
            return;
        }
        mNotifiedPosition = position;
        mNotifiedId = id;
        if (mOnItemSelectedListener != null) {
            mOnItemSelectedListener.onItemSelected(this, getSelectedView(), position, id);
        }
    }

    boolean performItemClick(View view, int position, long id) {
        // Only the listener is called here. The EcoGallery class, copied from Android's
        // AdapterView, also plays the click sound effect when a listener is set.
        if (mOnItemClickListener == null) {
            return false;
        }
        mOnItemClickListener.onItemClick(this, view, position, id);
        return true;
    }

    public int getCount() {
        return mItemCount;
    }

    public int getSelectedItemPosition() {
        return mSelectedPosition;
    }

    public Object getSelectedItem() {
        if (mAdapter == null || mItemCount == 0 || mSelectedPosition < 0) {
            return null;
        }
        return mAdapter.getItem(mSelectedPosition);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }
}
