// Stand-in for the SlidingMenu library: a frame holding the content above a left and a right menu.
// Opening a menu shifts the content aside (no animation); an edge swipe or the API opens, a tap on the content closes.
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_NONE = 2;
    public static final int LEFT_RIGHT = 2;

    private static final int SHOWING_CONTENT = 0;
    private static final int SHOWING_MENU = 1;
    private static final int SHOWING_SECONDARY = 2;

    public interface OnOpenedListener {
        void onOpened();
    }

    private View mContent;
    private View mMenu;
    private View mSecondaryMenu;
    private int mShowing = SHOWING_CONTENT;
    private int mTouchModeAbove = TOUCHMODE_MARGIN;
    private int mBehindOffset;
    private OnOpenedListener mOnOpenedListener;
    private int mMode;
    private boolean mFadeEnabled;
    private float mFadeDegree;
    private int mShadowDrawable;
    private int mSecondaryShadowDrawable;
    private int mShadowWidth;
    private int mAlphaFront;
    private int mFadeColorFront;

    private final int mTouchSlop;
    private final int mMarginWidth;
    private float mDownX;
    private float mDownY;
    private int mDownEdge;
    private boolean mClosing;

    public SlidingMenu(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mMarginWidth = (int) (48 * context.getResources().getDisplayMetrics().density);
    }

    public void setContent(View view) {
        if (mContent != null) {
            removeView(mContent);
        }
        mContent = view;
        addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        updatePositions();
    }

    public void setMenu(int res) {
        setMenu(inflate(res));
    }

    public void setMenu(View view) {
        mMenu = replaceMenu(mMenu, view, Gravity.LEFT, mShowing == SHOWING_MENU);
    }

    public View getMenu() {
        return mMenu;
    }

    public void setSecondaryMenu(int res) {
        setSecondaryMenu(inflate(res));
    }

    public void setSecondaryMenu(View view) {
        mSecondaryMenu = replaceMenu(mSecondaryMenu, view, Gravity.RIGHT, mShowing == SHOWING_SECONDARY);
    }

    public View getSecondaryMenu() {
        return mSecondaryMenu;
    }

    // Through the activity's own inflater, so <fragment> tags land in its support FragmentManager.
    private View inflate(int res) {
        Context context = getContext();
        LayoutInflater inflater = context instanceof Activity
                ? ((Activity) context).getLayoutInflater() : LayoutInflater.from(context);
        return inflater.inflate(res, this, false);
    }

    private View replaceMenu(View old, View view, int gravity, boolean visible) {
        if (old != null) {
            removeView(old);
        }
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, gravity);
        view.setVisibility(visible ? VISIBLE : INVISIBLE);
        // Menus stay below the content.
        addView(view, 0, lp);
        return view;
    }

    public void showMenu() {
        show(SHOWING_MENU);
    }

    public void showSecondaryMenu() {
        show(SHOWING_SECONDARY);
    }

    public void showContent() {
        show(SHOWING_CONTENT);
    }

    public boolean isMenuShowing() {
        return mShowing != SHOWING_CONTENT;
    }

    public boolean isSecondaryMenuShowing() {
        return mShowing == SHOWING_SECONDARY;
    }

    private void show(int which) {
        if (which == SHOWING_MENU && mMenu == null || which == SHOWING_SECONDARY && mSecondaryMenu == null
                || which == mShowing) {
            return;
        }
        mShowing = which;
        if (mMenu != null) {
            mMenu.setVisibility(which == SHOWING_MENU ? VISIBLE : INVISIBLE);
        }
        if (mSecondaryMenu != null) {
            mSecondaryMenu.setVisibility(which == SHOWING_SECONDARY ? VISIBLE : INVISIBLE);
        }
        updatePositions();
        // Fires at once, since nothing animates; the library calls it only when the opening scroll
        // has ended.
        if (which != SHOWING_CONTENT && mOnOpenedListener != null) {
            mOnOpenedListener.onOpened();
        }
    }

    private int menuWidth(int width) {
        return Math.max(0, width - mBehindOffset);
    }

    private void updatePositions() {
        if (mContent == null) {
            return;
        }
        int w = menuWidth(getWidth());
        mContent.setTranslationX(mShowing == SHOWING_MENU ? w : mShowing == SHOWING_SECONDARY ? -w : 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = menuWidth(MeasureSpec.getSize(widthMeasureSpec));
        if (mMenu != null) {
            mMenu.getLayoutParams().width = w;
        }
        if (mSecondaryMenu != null) {
            mSecondaryMenu.getLayoutParams().width = w;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updatePositions();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return track(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        track(ev);
        return mClosing || mDownEdge != SHOWING_CONTENT;
    }

    // Returns true when this frame takes the gesture: a swipe from an edge, or a tap on the content beside an open menu.
    private boolean track(MotionEvent ev) {
        float x = ev.getX();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = x;
                mDownY = ev.getY();
                mDownEdge = SHOWING_CONTENT;
                int w = menuWidth(getWidth());
                mClosing = mShowing == SHOWING_MENU ? x >= w : mShowing == SHOWING_SECONDARY && x < getWidth() - w;
                if (mShowing == SHOWING_CONTENT && mTouchModeAbove == TOUCHMODE_MARGIN) {
                    if (x < mMarginWidth) {
                        mDownEdge = SHOWING_MENU;
                    } else if (x > getWidth() - mMarginWidth) {
                        mDownEdge = SHOWING_SECONDARY;
                    }
                }
                return mClosing;
            case MotionEvent.ACTION_MOVE:
                float dx = x - mDownX;
                if (mDownEdge != SHOWING_CONTENT && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)
                        && (mDownEdge == SHOWING_MENU ? dx > 0 : dx < 0)) {
                    int edge = mDownEdge;
                    mDownEdge = SHOWING_CONTENT;
                    show(edge);
                    return true;
                }
                return mClosing;
            case MotionEvent.ACTION_UP:
                if (mClosing) {
                    mClosing = false;
                    showContent();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_CANCEL:
                mClosing = false;
                mDownEdge = SHOWING_CONTENT;
                return false;
            default:
                return mClosing;
        }
    }

    /**
     * Only TOUCHMODE_MARGIN lets a swipe open a menu; any other value, the library's full-screen
     * mode included, turns swiping off.
     */
    public void setTouchModeAbove(int mode) {
        mTouchModeAbove = mode;
    }

    public void setBehindOffset(int px) {
        mBehindOffset = px;
        requestLayout();
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        mOnOpenedListener = listener;
    }

    /**
     * Stored only: either menu opens whatever the mode, while the library shows only the menus its
     * mode allows.
     */
    public void setMode(int mode) {
        mMode = mode;
    }

    /**
     * Stored only, as is the fade degree: the menu is never faded, unlike in the library.
     */
    public void setFadeEnabled(boolean enabled) {
        mFadeEnabled = enabled;
    }

    public void setFadeDegree(float degree) {
        mFadeDegree = degree;
    }

    /**
     * Stored only, like the secondary shadow and the shadow width: no shadow is drawn beside the
     * content, unlike in the library.
     */
    public void setShadowDrawable(int res) {
        mShadowDrawable = res;
    }

    public void setSecondaryShadowDrawable(int res) {
        mSecondaryShadowDrawable = res;
    }

    public void setShadowWidth(int px) {
        mShadowWidth = px;
    }

    public void setAlphaFront(int alpha) {
        mAlphaFront = alpha;
    }

    public void setFadePaintFront(int r, int g, int b) {
        mFadeColorFront = 0xff000000 | (r << 16) | (g << 8) | b;
    }
}
