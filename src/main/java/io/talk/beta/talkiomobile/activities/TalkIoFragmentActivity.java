/*
 * Wires RoboGuice into the Android activity lifecycle. onCreate fetches the injector and event
 * manager, and each lifecycle callback fires the matching event on eventManager: after the
 * platform call, except in onStop and onDestroy, where the event comes first. View members are
 * injected again whenever the content changes. EventBus registration spans onStart to onStop, and
 * mInstanceSaved records whether fragment transactions are still allowed. refreshDialog keeps at
 * most one ProgressDialogFragment in mProgressDialog; cancelling it or stopping the activity
 * clears the field, so a later show creates a fresh one.
 */
package io.talk.beta.talkiomobile.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.google.inject.Key;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import de.greenrobot.event.EventBus;

import io.talk.beta.talkiomobile.R;
import io.talk.beta.talkiomobile.fragments.ProgressDialogFragment;

import java.util.HashMap;
import java.util.Map;

import roboguice.RoboGuice;
import roboguice.activity.event.OnActivityResultEvent;
import roboguice.activity.event.OnConfigurationChangedEvent;
import roboguice.activity.event.OnContentChangedEvent;
import roboguice.activity.event.OnCreateEvent;
import roboguice.activity.event.OnDestroyEvent;
import roboguice.activity.event.OnNewIntentEvent;
import roboguice.activity.event.OnPauseEvent;
import roboguice.activity.event.OnRestartEvent;
import roboguice.activity.event.OnResumeEvent;
import roboguice.activity.event.OnStartEvent;
import roboguice.activity.event.OnStopEvent;
import roboguice.event.EventManager;
import roboguice.inject.RoboInjector;
import roboguice.util.RoboContext;

/**
 * Sliding-menu activity with RoboGuice injection (members before onCreate, views when the content
 * is set, lifecycle events on the EventManager, as RoboFragmentActivity does). While started it is
 * registered on EventBus with registerSticky, so sticky events posted meanwhile arrive on return.
 * It also owns the global loading dialog.
 */
public class TalkIoFragmentActivity extends SlidingFragmentActivity implements RoboContext {
    /**
     * Tag the loading dialog is added under, so onCreate can find it again after the activity is
     * recreated.
     */
    private static final String PROGRESS_DIALOG_TAG = "progress_dialog_tag";

    protected EventManager eventManager;
    /**
     * Backing map for RoboGuice's context scope, handed out by getScopedObjectMap; objects scoped
     * to this activity live here.
     */
    protected HashMap<Key<?>, Object> scopedObjects = new HashMap<Key<?>, Object>();
    /**
     * True between onSaveInstanceState and the next start or resume, when fragment transactions
     * would lose state.
     */
    protected boolean mInstanceSaved = false;
    protected boolean mSlidingMenuEnabled = false;
    private ProgressDialogFragment mProgressDialog;
    /**
     * Clears the field when the user cancels the dialog, so the next refreshDialog(true) creates a
     * new dialog instead of finding a stale non-null reference.
     */
    private final DialogInterface.OnCancelListener mProgressCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            mProgressDialog = null;
        }
    };

    /**
     * Must be called before super.onCreate.
     */
    public void setSlidingMenuEnabled(boolean enabled) {
        mSlidingMenuEnabled = enabled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final RoboInjector injector = RoboGuice.getInjector(this);
        eventManager = injector.getInstance(EventManager.class);
        // Members are injected before super.onCreate so injected fields are set when the
        // superclass recreates saved fragments; views are injected later, in onContentChanged,
        // once a layout exists.
        injector.injectMembersWithoutViews(this);
        super.onCreate(savedInstanceState);
        eventManager.fire(new OnCreateEvent(savedInstanceState));
        // A loading dialog restored with the activity gets its cancel listener back.
        Fragment restored = getSupportFragmentManager().findFragmentByTag(PROGRESS_DIALOG_TAG);
        if (restored instanceof ProgressDialogFragment) {
            mProgressDialog = (ProgressDialogFragment) restored;
            mProgressDialog.setCancelListener(mProgressCancelListener);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        eventManager.fire(new OnRestartEvent());
    }

    @Override
    protected void onStart() {
        super.onStart();
        eventManager.fire(new OnStartEvent());
        // Cleared here as well as in onResume, because once the activity starts again the saved
        // state is no longer at risk.
        mInstanceSaved = false;
        // greenrobot's registerSticky hands this activity the latest sticky event of each
        // subscribed type right away.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mInstanceSaved = false;
        eventManager.fire(new OnResumeEvent());
    }

    @Override
    protected void onPause() {
        super.onPause();
        eventManager.fire(new OnPauseEvent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        eventManager.fire(new OnNewIntentEvent());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mInstanceSaved = true;
    }

    @Override
    protected void onStop() {
        // A hide posted while unregistered would be lost, so the dialog goes with the screen.
        refreshDialog(false);
        // Unregistered before the stop event and super.onStop, mirroring onStart; the try/finally
        // makes super.onStop run even if an OnStopEvent listener throws.
        EventBus.getDefault().unregister(this);
        try {
            eventManager.fire(new OnStopEvent());
        } finally {
            super.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        // The nested finally blocks make sure the injector is destroyed and super.onDestroy runs
        // even if a listener or destroyInjector throws.
        try {
            eventManager.fire(new OnDestroyEvent());
        } finally {
            try {
                RoboGuice.destroyInjector(this);
            } finally {
                super.onDestroy();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Read before super, so the event carries the configuration as it stood before super ran,
        // next to the new one.
        final Configuration currentConfig = getResources().getConfiguration();
        super.onConfigurationChanged(newConfig);
        eventManager.fire(new OnConfigurationChangedEvent(currentConfig, newConfig));
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // Runs on every setContentView, re-injecting @InjectView fields against the new layout.
        RoboGuice.getInjector(this).injectViewMembers(this);
        eventManager.fire(new OnContentChangedEvent());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        eventManager.fire(new OnActivityResultEvent(requestCode, resultCode, data));
    }

    @Override
    public Map<Key<?>, Object> getScopedObjectMap() {
        return scopedObjects;
    }

    /**
     * Shows or hides the loading dialog. One dialog at most; it is not shown once the instance
     * state is saved.
     */
    public void refreshDialog(boolean show) {
        if (show) {
            // A show request made after onSaveInstanceState is dropped, not queued, because show
            // commits a fragment transaction; a dialog that already exists is reused.
            if (mProgressDialog == null && !mInstanceSaved) {
                mProgressDialog = ProgressDialogFragment.newInstance(getString(R.string.loading), mProgressCancelListener);
                mProgressDialog.show(getSupportFragmentManager(), PROGRESS_DIALOG_TAG);
            }
        } else if (mProgressDialog != null) {
            // dismissAllowingStateLoss lets the hide work even after state is saved, as happens
            // when onStop calls this.
            mProgressDialog.dismissAllowingStateLoss();
            mProgressDialog = null;
        }
    }
}
