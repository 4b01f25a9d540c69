/*
 * Settings screen for the account email, a password change and three notification flags held in
 * the application's NotificationSettings. onResume fills the views from the logged-in user's data
 * and from those settings. The submit button either sends a changed email through startEditProfile
 * or writes the flags back and closes the screen. Replies arrive as EventBus events between
 * onResume and onPause. Closing goes through the activity's onBackPressed.
 */
package io.talk.beta.talkiomobile.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import io.talk.beta.talkiomobile.NotificationSettings;
import io.talk.beta.talkiomobile.R;
import io.talk.beta.talkiomobile.TalkIoApplication;
import io.talk.beta.talkiomobile.events.Events;
import io.talk.beta.talkiomobile.views.CheckableFontTextView;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class SettingsFragment extends TalkIoFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    @InjectResource(R.string.app_settings)
    private String mAppSettings;
    private NotificationSettings mNotificationSettings;
    /**
     * Read when the fragment object is constructed, so the application instance must already exist
     * by then.
     */
    private TalkIoApplication mApplication = TalkIoApplication.getInstance();
    @InjectView(R.id.settings_email_et)
    private EditText mEmailEt;
    @InjectView(R.id.settings_submit_btn)
    private Button mSubmitBtn;
    @InjectView(R.id.settings_change_password_tv)
    private TextView mChangePasswordTv;
    @InjectView(R.id.settings_notification_sounds_tv)
    private CheckableFontTextView mSettingsSoundsTextView;
    @InjectView(R.id.settings_inviation_to_chat_tv)
    private CheckableFontTextView mSettingsInvitationsTextView;
    @InjectView(R.id.settings_incoming_msgs_tv)
    private CheckableFontTextView mSettingsIncomingMessageTextView;
    @InjectView(R.id.settings_regulations_tv)
    private TextView mSettingsRegulationsTextView;
    @InjectView(R.id.settings_privacy_policy_tv)
    private TextView mSettingsPrivacyPolicyTextView;

    private View mView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same settings object is read in onResume and written in saveNotificationSettings.
        mNotificationSettings = TalkIoApplication.getInstance().getNotificationSettings();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.settings_layout, container, false);
        setupUI(mView);
        return mView;
    }

    @Override
    public boolean isFragmentViewTracked() {
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The views are new after a configuration change too, so they get their listeners again.
        bindFields();
        setUpAdapters();
        setUpListeners();
    }

    private void bindFields() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // A logged-out user sees an empty, disabled email field and a disabled change-password
        // link.
        if (mApplication.isUserLoggedIn()) {
            setEnableForEmailAndPass(true);
            mEmailEt.setText(mApplication.getSessionManager().getUserData().userEmail);
        } else {
            mEmailEt.setText("");
            setEnableForEmailAndPass(false);
        }
        // Reloaded from the stored settings on each resume, so toggles that were not saved through
        // submit are reset when the screen comes back.
        mSettingsIncomingMessageTextView.setChecked(mNotificationSettings.isShowIncomingMessages());
        mSettingsInvitationsTextView.setChecked(mNotificationSettings.isShowInvitationsToChat());
        mSettingsSoundsTextView.setChecked(mNotificationSettings.isNotificationsSounds());

        // Sticky registration delivers the last sticky event of each handled type straight away,
        // so a reply posted as sticky while the screen was paused is still handled.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }


    private void setUpListeners() {
        mChangePasswordTv.setOnClickListener(this);
        mSubmitBtn.setOnClickListener(this);

        mSettingsPrivacyPolicyTextView.setOnClickListener(this);
        mSettingsRegulationsTextView.setOnClickListener(this);
    }

    private void setUpAdapters() {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.settings_change_password_tv:
                showChangePasswordDialogFragment();
                break;
            case R.id.settings_regulations_tv:
                getTalkIoActivity().openRegulationsWebPage();
                break;
            case R.id.settings_privacy_policy_tv:
                getTalkIoActivity().openPrivacyPolicyWebPage();
                break;
            case R.id.settings_submit_btn:

                // A changed email goes to the server first. The notification flags are then saved
                // in the AfterUserEmailChangedEvent handler, and the screen closes on the answer
                // (HideSettingsFragmentEvent). Otherwise they are saved and the screen closes at once.
                if (mApplication.isUserLoggedIn() && !mEmailEt.getText().toString().equals(mApplication.getSessionManager().getUserData().userEmail)) {
                    Bundle dataBundle = new Bundle();
                    dataBundle.putString("user_email", mEmailEt.getText().toString());
                    dataBundle.putBoolean("only_email_change", true);
                    mApplication.startEditProfile(dataBundle);
                } else {
                    saveNotificationSettings();
                    closeFragment();
                }


            default:
        }
    }

    private void saveNotificationSettings() {
        // Each setter runs only when the view differs from the stored value, but the whole
        // settings object is written to preferences on every call.
        if (mSettingsIncomingMessageTextView.isChecked() != mNotificationSettings.isShowIncomingMessages()) {
            mNotificationSettings.setShowIncomingMessages(mSettingsIncomingMessageTextView.isChecked());
        }

        if (mSettingsInvitationsTextView.isChecked() != mNotificationSettings.isShowInvitationsToChat()) {
            mNotificationSettings.setShowInvitationsToChat(mSettingsInvitationsTextView.isChecked());
        }

        if (mSettingsSoundsTextView.isChecked() != mNotificationSettings.isNotificationsSounds()) {
            mNotificationSettings.setNotificationsSounds(mSettingsSoundsTextView.isChecked());
        }

        mNotificationSettings.saveSettingsToPreferences();
    }

    private void showChangePasswordDialogFragment() {
        // An earlier dialog tagged dialog is removed in the same transaction, so only one is
        // shown. Adding to the back stack lets the back key close the dialog before the settings
        // screen.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        DialogFragment fragment = new ChangePasswordDialogFragment();
        fragment.show(ft, "dialog");
    }


    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (compoundButton.getId()) {
            case R.id.settings_notification_sounds_tv:

                break;
            default:
        }
    }

    @Override
    public String getViewNameForTracking() {
        return "SettingsFragment";
    }

    @Override
    public String getActionBarStringTitle() {
        return mAppSettings;
    }

    public void setEnableForEmailAndPass(boolean enable) {
        mEmailEt.setEnabled(enable);
        mChangePasswordTv.setEnabled(enable);
    }


    public void onEventMainThread(Events.AfterUserEmailChangedEvent event) {
        // The field is refilled from the session's user data rather than from what was typed, so
        // it shows the stored email. The flags are saved only once this event arrives.
        mEmailEt.setText(mApplication.getSessionManager().getUserData().userEmail);
        Toast.makeText(mApplication, R.string.settings_save_email_msg, Toast.LENGTH_LONG).show();
        saveNotificationSettings();

    }

    public void onEventMainThread(Events.HideSettingsFragmentEvent event) {
        closeFragment();
    }

    private void closeFragment() {
        // Pops this screen through the activity's back handling. Nothing happens if no
        // TalkIoActivity is returned.
        if (getTalkIoActivity() != null) getTalkIoActivity().onBackPressed();
    }

    /**
     * Shows only a toast, and only while this fragment is resumed and registered.
     */
    public void onEventMainThread(Events.AfterUserPassChangedEvent event) {
        Toast.makeText(mApplication, R.string.settings_pass_saved_msg, Toast.LENGTH_SHORT).show();
    }
}
