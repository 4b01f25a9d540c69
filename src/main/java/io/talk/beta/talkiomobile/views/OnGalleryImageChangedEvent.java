package io.talk.beta.talkiomobile.views;

/**
 * These are callbacks for gallery position changes, swipe directions and finished layout.
 */
public interface OnGalleryImageChangedEvent {
    void galleryImageChangedEvent(int position);

    void swipe(boolean bottomToTop);

    void onLayoutFinished();
}
