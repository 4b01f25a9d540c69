/*
 * Fragment base for TalkIoActivity screens. It keeps the attached activity as mContext, reports a
 * view name for tracking each time it resumes, and offers setupUI to hide the soft keyboard when
 * the user touches outside text fields. Subclasses override the hooks to change the title, the
 * tracking and the keyboard exclusions.
 */
package io.talk.beta.talkiomobile.fragments;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import io.talk.beta.talkiomobile.activities.TalkIoActivity;

import roboguice.fragment.RoboFragment;

/**
 * Base of the screens shown in TalkIoActivity. RoboFragment injects @Inject fields in onCreate and
 * views in onViewCreated. Subclasses register themselves on EventBus; the base does not.
 */
public abstract class TalkIoFragment extends RoboFragment {

    protected Context mContext;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to a screen tracks it again; a subclass opts out
        // through isFragmentViewTracked.
        if (isFragmentViewTracked() && getTalkIoActivity() != null) {
            getTalkIoActivity().trackView(getViewNameForTracking());
        }
    }

    /**
     * Null while the fragment is not attached.
     */
    public TalkIoActivity getTalkIoActivity() {
        return (TalkIoActivity) getActivity();
    }

    /**
     * Gives every view in the tree except EditTexts a touch listener that hides the soft keyboard
     * and calls onBackgroundTouch, unless isExcludedFromHidingKeyboard excludes its id. The check is
     * made at touch time, so exclusions added after this call count. Touches are not consumed.
     */
    protected void setupUI(View view) {
        // EditTexts get no listener, so touching a field does not hide the keyboard it just
        // opened.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN && !isExcludedFromHidingKeyboard(v.getId())) {
                        if (getTalkIoActivity() != null) {
                            getTalkIoActivity().hideSoftKeyboard();
                        }
                        onBackgroundTouch();
                    }
                    // Returning false leaves the touch unconsumed, so clicks and scrolling on the
                    // view still work.
                    return false;
                }
            });
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Walks the whole tree once; views added later get no listener unless setupUI is
                // called on them.
                setupUI(group.getChildAt(i));
            }
        }
    }

    /**
     * Override to keep touches on the given view ids from hiding the keyboard.
     */
    protected boolean isExcludedFromHidingKeyboard(int viewId) {
        return false;
    }

    /**
     * Called when a view set up by setupUI is touched.
     */
    public void onBackgroundTouch() {
    }

    /**
     * Title for the action bar; null shows the logo.
     */
    public String getActionBarStringTitle() {
        return null;
    }

    /**
     * The name onResume passes to trackView.
     */
    public abstract String getViewNameForTracking();

    /**
     * When true, the view is tracked each time the fragment resumes.
     */
    public boolean isFragmentViewTracked() {
        return true;
    }
}
