/*
 * Shows a full-screen, untitled ban notice that the user cannot close: outside touches, cancel and
 * the back key are all blocked. After the host activity is created, the fragment takes the
 * application object from the TalkIoActivity host. Each onResume then fills the message, reason
 * and end date from that object. The refresh label is the only control, and tapping it asks the
 * host activity to start fetching a new user.
 */
package io.talk.beta.talkiomobile.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import io.talk.beta.talkiomobile.R;
import io.talk.beta.talkiomobile.TalkIoApplication;
import io.talk.beta.talkiomobile.activities.TalkIoActivity;

import roboguice.fragment.RoboDialogFragment;
import roboguice.inject.InjectView;

public class BannedUserDialogFragment extends RoboDialogFragment implements View.OnClickListener {

	@InjectView(R.id.banned_dialog_refresh_tv)
	private TextView mBannedDialogRefreshTv;
	@InjectView(R.id.banned_dialog_end_date_tv)
	private TextView mBannedDialogEndDateTv;
	@InjectView(R.id.banned_dialog_reason_tv)
	private TextView mBannedDialogReasonTv;
	@InjectView(R.id.banned_dialog_message_tv)
	private TextView mBannedDialogMessageTv;
	@InjectView(R.id.banned_dialog_end_date_label_tv)
	private TextView mBannedDialogEndDateLabelTv;
	@InjectView(R.id.banned_dialog_reason_label_tv)
	private TextView mBannedDialogReasonLabelTv;

	/**
	 * Set in onActivityCreated, which runs before onResume, so prepareFragmentToShow normally
	 * finds it filled; while it is null, the views keep their layout text.
	 */
	private TalkIoApplication mTalkioApplication;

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

	@Override
	public void onPause() {
		super.onPause();
	}

	private void prepareFragmentToShow() {
		if (mTalkioApplication != null) {
			
			String msg = mTalkioApplication.getBannedMessage();
			String reason = mTalkioApplication.getBannedAdminMsg();
			String endDate = mTalkioApplication.getBannedEndDate();
			mBannedDialogMessageTv.setText(msg);
			// The reason is rendered as HTML markup, and an empty or null reason or end date
			// leaves whatever text the view already holds.
			if(!TextUtils.isEmpty(reason)){
				mBannedDialogReasonTv.setText(Html.fromHtml(reason));
			}
			if(!TextUtils.isEmpty(endDate)){
				mBannedDialogEndDateTv.setText(endDate);
			}
		
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setUpListeners();
		// The cast requires the host to be a TalkIoActivity; any other host throws
		// ClassCastException here.
		mTalkioApplication = ((TalkIoActivity) getActivity()).getTalkioApplication();
	}

	private void setUpListeners() {
		mBannedDialogRefreshTv.setOnClickListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.banned_user_dialog_fragment, container, false);

		mDialog = getDialog();
		// With both flags off, the dialog cannot be closed by touch or by the default back
		// handling, only from code.
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setCancelable(false);
		mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Swallow the back key so the dialog cannot be closed
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
					// Only the completed release is consumed; a down event or a canceled release
					// returns false and falls through to the dialog, which is not cancelable
					// anyway.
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
		case R.id.banned_dialog_refresh_tv:
			// Checked again because a click can arrive after the fragment is detached, when
			// getActivity() returns null.
			if(getActivity() != null && getActivity() instanceof TalkIoActivity){
				((TalkIoActivity)getActivity()).startGetNewUser();
			}
			break;
		default:
			break;
		}
	}

}
