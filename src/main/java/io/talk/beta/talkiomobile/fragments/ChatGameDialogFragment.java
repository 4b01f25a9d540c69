/*
 * Hosts a full-screen dialog for three chat games, chosen by an int stored under CHAT_GAME_TYPE in
 * the fragment arguments: a two-choice question, a yes/no question, and a typed-answer question
 * with a send button. Each onResume, and each refreshDialog call, hides all three game layouts,
 * then shows and fills the one for the current type from the same arguments. The dialog only
 * reports the user's actions: each answer tap posts a matching EventBus event, and a back press
 * posts the game type before canceling, leaving any follow-up to subscribers. A type matching none
 * of the cases dismisses the dialog.
 */
package io.talk.beta.talkiomobile.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import io.talk.beta.talkiomobile.Constants;
import io.talk.beta.talkiomobile.R;
import io.talk.beta.talkiomobile.events.Events;
import io.talk.beta.talkiomobile.utils.ViewUtils;

import roboguice.fragment.RoboDialogFragment;
import roboguice.inject.InjectView;

public class ChatGameDialogFragment extends RoboDialogFragment implements View.OnClickListener, View.OnTouchListener {
	/**
	 * These are argument keys; the string values for a game are read only when CHAT_GAME_TYPE
	 * selects that game.
	 */
	public static final String CHAT_GAME_TYPE = "chat_game_type";

	public static final String CHAT_GAME_WYR_QUESTION = "chat_game_wyr_question";
	public static final String CHAT_GAME_WYR_FIRST_ANSWER = "chat_game_wyr_first_answer";
	public static final String CHAT_GAME_WYR_SECOND_ANSWER = "chat_game_wyr_second_answer";

	public static final String CHAT_GAME_WAI_QUESTION = "chat_game_wai_question";
	public static final String CHAT_GAME_IF_QUESTION = "chat_game_if_question";

	@InjectView(R.id.chat_game_wai_question)
	TextView mGameWAIQuestion;
	@InjectView(R.id.chat_game_answer_yes_btn)
	TextView mGameWAIYesAnswer;
	@InjectView(R.id.chat_game_answer_no_btn)
	TextView mGameWAINoAnswer;
	@InjectView(R.id.chat_game_wyr_or_tv) 
	TextView mGameWYROrTv;

	@InjectView(R.id.chat_game_wyr_second_answer_btn)
	TextView mGameWYRSecondAnswer;
	@InjectView(R.id.chat_game_wyr_first_answer_btn)
	TextView mGameWYRFirstAnswer;
	@InjectView(R.id.chat_game_wyr_question)
	TextView mGameWYRQuestion;

	@InjectView(R.id.chat_game_cq_question_tv)
	TextView mGameCqQuestion;
	@InjectView(R.id.chat_game_cq_answer_et)
	TextView mGameCqUserAnswerEt;
	@InjectView(R.id.chat_game_cq_send_answer_tv)
	TextView mGameCqSendAnswer;

	@InjectView(R.id.chat_game_wyr_play_ll)
	LinearLayout mGameWYRPlayLL;
	@InjectView(R.id.chat_game_cq_play_ll)
	LinearLayout mGameCqPlayLL;
	@InjectView(R.id.chat_game_wai_play_ll)
	LinearLayout mGameWAIPlayLL;

	private Dialog mDialog;
	/**
	 * Kept from the last prepare so the back-key event can report which game was open; it is set
	 * to -1 when the arguments lack the type key.
	 */
	private int mGameType;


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
		// Hiding everything first leaves at most one game layout visible, even when the type
		// changes between refreshes.
		hideAllGamesView();

		Bundle args = getArguments();
		if (args != null) {
			mGameType = args.getInt(CHAT_GAME_TYPE, -1);
		}
        String ifQuestion;
		switch (mGameType) {
		case Constants.TYPE_WYR:
			ViewUtils.showView(mGameWYRPlayLL, true);
			String wouldYouRatherQuestion = args.getString(CHAT_GAME_WYR_QUESTION);
			String wouldYouRatherFirstAnswer = args.getString(CHAT_GAME_WYR_FIRST_ANSWER);
			String wouldYouRatherSecondAnswer = args.getString(CHAT_GAME_WYR_SECOND_ANSWER);
			setTextViewText(mGameWYRQuestion, wouldYouRatherQuestion);
			setTextViewText(mGameWYRFirstAnswer, wouldYouRatherFirstAnswer);
			setTextViewText(mGameWYRSecondAnswer, wouldYouRatherSecondAnswer);
			break;
		case Constants.TYPE_WAI:
			ViewUtils.showView(mGameWAIPlayLL, true);
			if (getActivity() != null) {
				// The argument question is formatted into the wai_question_prefix string;
				// getActivity is checked first because getResources needs an attached fragment.
				String question = getResources().getString(R.string.wai_question_prefix, args.getString(CHAT_GAME_WAI_QUESTION));
				setTextViewText(mGameWAIQuestion, question);
			}
			break;
		case Constants.TYPE_IF:
			ViewUtils.showView(mGameCqPlayLL, true);
			ifQuestion = args.getString(CHAT_GAME_IF_QUESTION);
			setTextViewText(mGameCqQuestion, ifQuestion);
			// Each IF round starts with an empty answer and a disabled send button; the text
			// watcher re-enables send once anything is typed.
			if (mGameCqSendAnswer != null) {
				mGameCqSendAnswer.setEnabled(false);
			}
			if(mGameCqUserAnswerEt != null){
				mGameCqUserAnswerEt.setText("");
			}
			break;
        // Waiting for approval keeps the dialog open with every game layout hidden.
        case Constants.TYPE_WAIT_FOR_APPROVAL:
            break;
		default:
            // Any other type value closes the dialog.
            dismiss();
			break;
		}
	}

	private void hideAllGamesView() {
		ViewUtils.showView(mGameWAIPlayLL, false);
		ViewUtils.showView(mGameWYRPlayLL, false);
		ViewUtils.showView(mGameCqPlayLL, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setUpListeners();
	}

	private void setUpListeners() {
		mGameWAIYesAnswer.setOnClickListener(this);
		mGameWAINoAnswer.setOnClickListener(this);

		// The WYR answers get both listeners, and onTouch returns false so the click handler still
		// receives the tap.
		mGameWYRFirstAnswer.setOnTouchListener(this);
		mGameWYRSecondAnswer.setOnTouchListener(this);
        mGameWYRFirstAnswer.setOnClickListener(this);
        mGameWYRSecondAnswer.setOnClickListener(this);

		mGameCqSendAnswer.setOnClickListener(this);

        mGameCqUserAnswerEt.addTextChangedListener(new TextWatcher(){
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Send is enabled only while the answer has at least one character, and whitespace
                // counts.
                mGameCqSendAnswer.setEnabled(s.length() == 0 ? false : true);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.chat_game_dialog_fragment, container, false);

		mDialog = getDialog();
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setCancelable(false);
		mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
					// The event is posted before cancel so subscribers learn which game was
					// closed; cancel is called explicitly because the dialog is not cancelable on
					// its own.
					EventBus.getDefault().post(new Events.OnChatGameDialogBackPressedEvent(mGameType));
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
		case R.id.chat_game_cq_send_answer_tv:
			// The answer is sent as typed; the button can only be pressed while the text is
			// non-empty, because the watcher keeps it disabled otherwise.
			EventBus.getDefault().post(new Events.OnSendAnswerIFSelectedEvent(mGameCqUserAnswerEt.getText().toString()));
			break;
		case R.id.chat_game_answer_yes_btn:
			EventBus.getDefault().post(new Events.OnYesSelectedWAIAnswerEvent());
			break;
		case R.id.chat_game_answer_no_btn:
			EventBus.getDefault().post(new Events.OnNoSelectedWAIAnswerEvent());
			break;
        case R.id.chat_game_wyr_first_answer_btn:
            EventBus.getDefault().post(new Events.OnFirstAnswerWYRSelectedEvent());
            break;
        case R.id.chat_game_wyr_second_answer_btn:
            EventBus.getDefault().post(new Events.OnSecondAnswerWYRSelectedEvent());
            break;
		default:
			break;
		}
	}
	
	/**
	 * Sets the WAI question text directly and skips empty input; it does not change the arguments,
	 * so the next prepareFragmentToShow replaces it with the prefixed argument question.
	 */
	public void setWAIData(String whoAmIQuestion) {
		if (!TextUtils.isEmpty(whoAmIQuestion)) {
			mGameWAIQuestion.setText(whoAmIQuestion);
		}
	}

	/**
	 * Re-applies the dialog state from the fragment arguments.
	 */
	public void refreshDialog() {
		prepareFragmentToShow();
	}

	/**
	 * While a WYR answer is pressed the "or" label is hidden, and it reappears on release or cancel.
	 * Returning false lets the click listener still fire.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			ViewUtils.showView(mGameWYROrTv, false);
		} else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
			ViewUtils.showView(mGameWYROrTv, true);
		}
		return false;
	}
	
	private void setTextViewText(TextView tv, String text){
		// Null views and empty text are both skipped, so a missing argument leaves the view's
		// previous text in place.
		if(tv != null && !TextUtils.isEmpty(text)){
			tv.setText(text);
		}
	}
}
