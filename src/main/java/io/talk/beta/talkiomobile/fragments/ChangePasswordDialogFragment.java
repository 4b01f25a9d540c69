/*
 * Shows a full-screen, untitled dialog with one password field and a confirm label. Tapping the
 * label validates the field: an empty entry only shows a toast and keeps the dialog open. Any
 * other text is sent as a password-only profile edit when a user is logged in, and the dialog then
 * closes. Outside touches do not close it, but the back key cancels it through its own key
 * listener.
 */
package io.talk.beta.talkiomobile.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import io.talk.beta.talkiomobile.R;
import io.talk.beta.talkiomobile.TalkIoApplication;

import roboguice.fragment.RoboDialogFragment;
import roboguice.inject.InjectView;

public class ChangePasswordDialogFragment extends RoboDialogFragment implements View.OnClickListener {
	@InjectView(R.id.settings_change_password_tv)
	private TextView mChangePasswordTv;
	@InjectView(R.id.settings_change_password_et)
	private EditText mChangePasswordEt;
	
	private Dialog mDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getArguments();

		setStyle(STYLE_NO_TITLE, R.style.dialog_full_screen);
	}

	@Override
	public void onResume() {
		super.onResume();

		prepareFragmentToShow();
		
	}

	private void prepareFragmentToShow() {

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The views are new after a configuration change too, so they get their listener again.
		setUpListeners();
	}

	private void setUpListeners() {
		mChangePasswordTv.setOnClickListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.change_password_dialog_fragment, container, false);

		mDialog = getDialog();
		mDialog.setCanceledOnTouchOutside(false);
		// Cancelable is off, so the dialog does not handle back itself; the key listener below
		// cancels explicitly on the back release instead.
		mDialog.setCancelable(false);
		mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
					dialog.cancel();
					return true;
				}
				return false;
			}
		});

		return view;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.settings_change_password_tv:
			changePassword();
			break;
		default:
			break;
		}
	}
	
	private void changePassword(){
		// The text is used exactly as typed, without trimming, so a string of spaces passes the
		// empty check.
		String newPass = mChangePasswordEt.getText().toString();
		if(TextUtils.isEmpty(newPass)){
			if (getActivity() != null) {
				Toast.makeText(getActivity(), R.string.edit_status_validation_message_bad_pass, Toast.LENGTH_LONG).show();
			}
		} else{
			TalkIoApplication application = TalkIoApplication.getInstance();
			// With no logged-in user no edit starts, but the dialog still dismisses below.
			if(application.isUserLoggedIn()){
				Bundle dataBundle = new Bundle();
				// The only_pass_change flag marks the bundle as a password-only change for
				// startEditProfile.
				dataBundle.putString("user_password",newPass);
				dataBundle.putBoolean("only_pass_change", true);
				application.startEditProfile(dataBundle);
			}
			dismiss();
		}
	}

}
