/*
 * Meant to be registered with a GestureDetector: it accepts every down event and turns a
 * qualifying vertical fling into one updateGallery call on the view set by setViewToUpdate. A
 * fling is left unconsumed if it is too short, too slow or mostly horizontal, or if no view is set
 * yet.
 */
package io.talk.beta.talkiomobile.views;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Turns vertical flings on the zoom gallery into page changes: a swipe up shows the next user
 * (gesture 2), a swipe down the previous one (gesture 4).
 */
public class GalleryGestureListener extends GestureDetector.SimpleOnGestureListener {
    public static final int GESTURE_NEXT = 2;
    public static final int GESTURE_PREVIOUS = 4;

    private final int mMinFlingDistance;
    private final int mMinFlingVelocity;
    private GalleryVertical mViewToUpdate;

    public GalleryGestureListener(Context context) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        // Both thresholds are scaled for screen density; the touch slop serves as the minimum
        // travel.
        mMinFlingDistance = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    public void setViewToUpdate(GalleryVertical view) {
        mViewToUpdate = view;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Every gesture starts here, so it must be accepted for onFling to follow.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (mViewToUpdate == null || e1 == null || e2 == null) {
            return false;
        }
        // Screen y grows downward, so a finger moving up gives a negative dy: from y 500 to 300,
        // dy = -200 picks GESTURE_NEXT.
        float dy = e2.getY() - e1.getY();
        if (Math.abs(dy) < mMinFlingDistance || Math.abs(velocityY) < mMinFlingVelocity
                || Math.abs(velocityY) < Math.abs(velocityX)) {
            return false;
        }
        mViewToUpdate.updateGallery(dy < 0 ? GESTURE_NEXT : GESTURE_PREVIOUS);
        return true;
    }
}
