/*
 * Shows one form for email and password login or sign-up, switched by mFragmentMode, plus a
 * Facebook login button. The mode is set through setLoginSignupMode, and onResume applies it by
 * showing or hiding the regulations panel and the extra sign-in options and by setting the button
 * text. loginOrSignUp validates each form submit and hands it to TalkIoApplication as a Bundle.
 * Facebook login runs through the active Session, whose status callback passes the access token to
 * the server login. Results come back as EventBus events, received only between onResume and
 * onPause, which mark the user logged in and move the activity on.
 */
package io.talk.beta.talkiomobile.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;

import de.greenrobot.event.EventBus;

import io.talk.beta.talkiomobile.R;
import io.talk.beta.talkiomobile.TalkIoApplication;
import io.talk.beta.talkiomobile.activities.TalkIoActivity;
import io.talk.beta.talkiomobile.events.Events;
import io.talk.beta.talkiomobile.utils.LogUtils;
import io.talk.beta.talkiomobile.utils.ViewUtils;

import java.util.Arrays;
import java.util.List;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class LoginSignUpFragment extends TalkIoFragment implements View.OnClickListener {

    /**
     * Every mode check in this class compares against LOGIN_MODE only, so any other value, not
     * just SIGNUP_MODE, behaves as sign-up.
     */
    public static final int LOGIN_MODE = 0;
    public static final int SIGNUP_MODE = LOGIN_MODE + 1;
    private static final String TAG = LogUtils.makeLogTag(LoginSignUpFragment.class);
    /**
     * Read permissions requested when the Facebook session is first opened.
     * requestForNewPermissions asks for all three again whenever any one of them is missing from
     * the granted list.
     */
    private static final List<String> PERMISSIONS = Arrays.asList("email", "user_likes", "user_online_presence");
    @InjectResource(R.string.login_text)
    private String mLoginText;
    @InjectResource(R.string.signup_text)
    private String mSignupText;
    @InjectView(R.id.login_signup_tv)
    private TextView mLoginSignupBtn;
    @InjectView(R.id.login_with_fb_on_login_tv)
    private TextView mLoginToFacebookBtn;
    @InjectView(R.id.accept_regulations_chbx)
    private CheckBox mAcceptRegulationChbx;
    @InjectView(R.id.regulations_info_tv)
    private TextView mRegulationsTextView;
    @InjectView(R.id.not_logged_register_tv)
    private TextView mNotLoggedRegisterTextView;
    @InjectView(R.id.register_regulations)
    private RelativeLayout mRegisterRegulationRl;
    @InjectView(R.id.password_signup_login_et)
    private EditText mPasswordEt;
    @InjectView(R.id.email_signup_login_et)
    private EditText mEmailEt;
    @InjectView(R.id.signin_extra_options)
    private LinearLayout mSigninExtraOptions;
    @InjectView(R.id.container_login)
    private LinearLayout mLoginContainer;
    private String mPassword;
    private String mEmail;
    /**
     * Created anew in onViewCreated and attached to the active session only between onStart and
     * onStop.
     */
    private Session.StatusCallback mStatusCallback;
    /**
     * Set in onViewCreated and used by loginOrSignUp to hide the keyboard after a submit is
     * dispatched.
     */
    private InputMethodManager inputManager;


    private int mFragmentMode = LOGIN_MODE; // def.mode -login

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.signup_login_fragment, container, false);
        setupUI(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        inputManager = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        mNotLoggedRegisterTextView.setText(Html.fromHtml(getResources().getString(R.string.not_logged_register)));
        mRegulationsTextView.setText(Html.fromHtml(getResources().getString(R.string.login_regulations_info)));
        mLoginToFacebookBtn.setOnClickListener(this);
        mAcceptRegulationChbx.setOnClickListener(this);
        // Checked once per view, so a resume keeps the user's choice; a recreated view gets the
        // saved state back. Its value is sent as allow_marketing in sign-up mode.
        mAcceptRegulationChbx.setChecked(true);

        // Reuses an already active session. Otherwise it restores one saved by
        // onSaveInstanceState, and failing that it makes a new unopened one. Making it active here
        // is what lets onStart, onStop, onActivityResult and showFacebookDialog find a session
        // through getActiveSession.
        mStatusCallback = new SessionStatusCallback();
        Session session = Session.getActiveSession();
        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(this.getActivity(), null, mStatusCallback, savedInstanceState);
            }
            if (session == null) {
                session = new Session(getActivity());
            }
            Session.setActiveSession(session);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with removeCallback in onStop, so session status changes reach this fragment only
        // while it is started.
        Session.getActiveSession().addCallback(mStatusCallback);
    }

    @Override
    public void onStop() {
        super.onStop();
        Session.getActiveSession().removeCallback(mStatusCallback);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The retained instance keeps mFragmentMode across a configuration change, so the screen
        // comes back in the same mode.
        setRetainInstance(true);

        // The views are new after a configuration change too, so they get their listeners again.
        setUpAdapters();
        setUpListeners();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause. The onEventMainThread handlers below receive
        // events only in that window.
        EventBus.getDefault().register(this);

        // Login mode hides the regulations panel with its marketing checkbox and shows the extra
        // sign-in options. Sign-up mode does the reverse.
        if (mFragmentMode == LOGIN_MODE) {
            ViewUtils.showView(mRegisterRegulationRl, false);
            mLoginSignupBtn.setText(R.string.login_text);
            ViewUtils.showView(mSigninExtraOptions, true);

        } else {
            ViewUtils.showView(mRegisterRegulationRl, true);
            ViewUtils.showView(mSigninExtraOptions, false);
            mLoginSignupBtn.setText(R.string.signup_text);

        }
    }

    private void setUpListeners() {
        mLoginSignupBtn.setOnClickListener(this);
        mPasswordEt.setOnClickListener(this);
        mEmailEt.setOnClickListener(this);
        mRegulationsTextView.setOnClickListener(this);
        // Any editor action on the password field, such as the keyboard's done key, submits the
        // form. Returning true consumes the action.
        mPasswordEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                loginOrSignUp();
                return true;
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Session session = Session.getActiveSession();
        // Stored so that onViewCreated can restore the session when the fragment is recreated and
        // no session is active.
        Session.saveSession(session, outState);
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);

        Session session = Session.getActiveSession();
        // Forwards the result of the Facebook login or permission screen to the session, which
        // then changes state and calls the registered status callback.
        session.onActivityResult(getActivity(), request, result, data);
    }

    private void setUpAdapters() {

    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.accept_regulations_chbx:
                if (getTalkIoActivity() != null) {
                    getTalkIoActivity().trackEvent("Register_UI_Action", "Checkbox_Tap", "Terms_Checkbox_Register");
                }
                break;
            case R.id.regulations_info_tv:
                if (getTalkIoActivity() != null) {
                    getTalkIoActivity().trackEvent("Register_UI_Action", "Link_Tap", "Terms_Register");
                    getTalkIoActivity().openRegulationsWebPage();
                }
                break;
            case R.id.login_signup_tv:

                // Only the tracked label depends on the mode. Both modes go through the same
                // checks in loginOrSignUp.
                if (this.getFragmentMode() == LOGIN_MODE) {
                    if (getTalkIoActivity() != null) {
                        getTalkIoActivity().trackEvent("Login_UI_Action", "Button_Tap", "Login_Login");
                    }
                } else {
                    if (getTalkIoActivity() != null) {
                        getTalkIoActivity().trackEvent("Register_UI_Action", "Button_Tap", "Register_Register");
                    }
                }
                loginOrSignUp();

                break;
            case R.id.login_with_fb_on_login_tv:
                if (getTalkIoActivity() != null) {
                    getTalkIoActivity().trackEvent("Login_UI_Action", "Button_Tap", "FBLogin_Login");
                }
                TalkIoActivity.sLoginPanelVisible = false;
                showFacebookDialog();
                break;
            default:
        }
    }

    /**
     * Handles success of the token login: it marks the user logged in and, when the activity is
     * attached, asks it to load the new user.
     */
    public void onEventMainThread(Events.LoginWithFacebookTokenSuccessEvent event) {
        Toast.makeText(mContext, event.message, Toast.LENGTH_LONG).show();
        TalkIoApplication.getInstance().setUserLoggedIn(true);
        if (getTalkIoActivity() != null) getTalkIoActivity().startGetNewUser();
    }

    /**
     * Called from the status callback on OPENED_TOKEN_UPDATED. For example, if only email is
     * granted, containsAll fails and all three permissions are requested again. If all three are
     * granted, nothing is requested.
     */
    private void requestForNewPermissions() {
        Session session = Session.getActiveSession();
        if (session != null) {
            List<String> permissions = session.getPermissions();
            if (!permissions.containsAll(PERMISSIONS)) {
                Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, PERMISSIONS);
                session.requestNewReadPermissions(newPermissionsRequest);
            }
        }
    }

    /**
     * A session that is neither opened nor closed has not been started, so it is opened for read
     * here with this fragment's callback and PERMISSIONS. Otherwise Session.openActiveSession is
     * asked to open the active session with the login UI allowed.
     */
    private void showFacebookDialog() {
        Session session = Session.getActiveSession();
        if (!session.isOpened() && !session.isClosed()) {
            session.openForRead(new Session.OpenRequest(this).setCallback(mStatusCallback).setPermissions(PERMISSIONS));
        } else {
            Session.openActiveSession(getActivity(), this, true, mStatusCallback);
        }
    }

    /**
     * The access token travels to the application under the key token.
     */
    private void loginUserWithFacebookToken(String token) {
        Bundle dataBundle = new Bundle();
        dataBundle.putString("token", token);
        TalkIoApplication.getInstance().startLoginUserWithFacebookToken(dataBundle);
    }


    /**
     * Unlike the login handlers, registration success clears the fragment stack and shows the user
     * grid instead of loading the user. The logged-in flag is set even when the activity is gone.
     */
    public void onEventMainThread(Events.RegistrationSuccessEvent event) {
        if (getTalkIoActivity() != null) {
            Toast.makeText(getActivity().getBaseContext(), event.message, Toast.LENGTH_SHORT).show();
            getTalkIoActivity().trackEvent("Register_System", "Button_Tap", "Successful_Register_Register");
            getTalkIoActivity().clearFragmentStackAndShowUserGrid();
        }
        TalkIoApplication.getInstance().setUserLoggedIn(true);
    }

    public void onEventMainThread(Events.LoginSuccessEvent event) {
        Toast.makeText(getActivity().getBaseContext(), event.message, Toast.LENGTH_SHORT).show();
        TalkIoApplication.getInstance().setUserLoggedIn(true);
        if (getTalkIoActivity() != null) getTalkIoActivity().startGetNewUser();
    }

    /**
     * Reads both fields and validates them. Only when both pass does it dispatch by mode and hide
     * the keyboard. The email check runs after the password check, so its message wins: an empty
     * password with the email name@ shows the invalid-email toast, while a valid email with an
     * empty password shows the invalid-password toast.
     */
    private void loginOrSignUp() {
        mPassword = mPasswordEt.getText().toString();
        mEmail = mEmailEt.getText().toString();
        String toastMessage = null;

        if (TextUtils.isEmpty(mPassword)) {
            toastMessage = this.getString(R.string.api_invalid_password);
        }

        if (!validEmail(mEmail)) {
            toastMessage = this.getString(R.string.api_invalid_email);
        }
        if (toastMessage != null) {
            Toast.makeText(getActivity(), toastMessage, Toast.LENGTH_LONG)
                    .show();
        } else {

            if (mFragmentMode == LOGIN_MODE) {
                loginUser(mEmail, mPassword);
            } else {
                signUpUser(mEmail, mPassword);
            }
            // Each link of the focus chain is checked because the activity, its window or the
            // focused view may be absent. Without a window token the keyboard is left as it is.
            if (getActivity() != null &&
                    getActivity().getWindow() != null && getActivity().getWindow().getCurrentFocus() != null
                    && getActivity().getWindow().getCurrentFocus().getWindowToken() != null) {
                inputManager.hideSoftInputFromWindow(getActivity().getWindow().getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    /**
     * The form has a single password field, so the same value fills both user_password and
     * user_password_repeat.
     */
    private void signUpUser(String email, String password) {
        Bundle dataBundle = new Bundle();
        dataBundle.putString("user_email", email);
        dataBundle.putString("user_password", password);
        dataBundle.putString("user_password_repeat", password);
        dataBundle.putBoolean("allow_marketing", mAcceptRegulationChbx.isChecked());
        TalkIoApplication.getInstance().startSignUpUser(dataBundle);
    }

    private void loginUser(String email, String password) {
        Bundle dataBundle = new Bundle();
        dataBundle.putString("user_email", email);
        dataBundle.putString("user_password", password);
        TalkIoApplication.getInstance().startLoginUser(dataBundle);
    }


    private boolean validEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    @Override
    public String getActionBarStringTitle() {
        // The title follows the mode at the moment it is asked for, so it reflects whatever
        // setLoginSignupMode last set.
        return mFragmentMode == LOGIN_MODE ? mLoginText : mSignupText;
    }

    @Override
    public String getViewNameForTracking() {
        return this.getFragmentMode() == LoginSignUpFragment.LOGIN_MODE ? "Login" : "Register";

    }

    public int getFragmentMode() {
        return mFragmentMode;
    }

    /**
     * Validation routing, titles and tracking follow the new mode at once. The visible layout
     * switches only on the next onResume.
     */
    public void setLoginSignupMode(int mode) {
        mFragmentMode = mode;
    }

    /**
     * Acts only on opened sessions. OPENED starts the server login with the access token, and
     * OPENED_TOKEN_UPDATED, the state after new permissions are granted, re-checks permissions.
     * Every other state, closed or failed ones included, is only logged.
     */
    private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState sessionState, Exception e) {
            LogUtils.LOGD(TAG, "Facebook call session:" + session + " state:" + sessionState);
            if (session != null && session.isOpened()) {
                if (sessionState.equals(SessionState.OPENED_TOKEN_UPDATED)) {
                    requestForNewPermissions();
                } else if (SessionState.OPENED.equals(sessionState)) {
                    LogUtils.LOGD(TAG, "Facebook call open and ready for login with token");
                    String token = session.getAccessToken();
                    loginUserWithFacebookToken(token);
                }
            }
        }
    }

}
