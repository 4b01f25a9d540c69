/*
 * Receives gallery updates, either a touch event with an offset or a gesture type.
 */
package io.talk.beta.talkiomobile.views;

import android.view.MotionEvent;

public interface GalleryEvents {
    void updateGallery(MotionEvent newEvent, int offset);

    void updateGallery(int gestureType);
}
