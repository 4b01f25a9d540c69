/*
 * Shows a message in a platform ProgressDialog wrapped in a dialog fragment, with an optional
 * cancel listener. newInstance stores the message in the fragment arguments, where onCreateDialog
 * reads it. It keeps the listener in a field that onCancel forwards to.
 */
package io.talk.beta.talkiomobile.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import io.talk.beta.talkiomobile.utils.LogUtils;

import roboguice.fragment.RoboDialogFragment;

public class ProgressDialogFragment extends RoboDialogFragment {
    private static final String MESSAGE = "message";
    private static final String TAG = LogUtils.makeLogTag(ProgressDialogFragment.class);
    private DialogInterface.OnCancelListener cancelListener;

    /**
     * Supplies a listener that does nothing, so onCancel has one to call.
     */
    public static ProgressDialogFragment newInstance(String message) {
        return newInstance(message, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
            }
        });
    }

    public static ProgressDialogFragment newInstance(String message, DialogInterface.OnCancelListener cancelListener) {
        ProgressDialogFragment progressDialogFragment = new ProgressDialogFragment();
        progressDialogFragment.setCancelListener(cancelListener);

        Bundle args = new Bundle();
        args.putString(MESSAGE, message);
        progressDialogFragment.setArguments(args);
        return progressDialogFragment;
    }

    @Override
    public ProgressDialog onCreateDialog(Bundle savedInstanceState) {
        String message = getArguments().getString(MESSAGE);
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        // A touch outside the dialog does not dismiss it. The back key can still cancel it, and
        // that cancel reaches onCancel.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(message);
        return progressDialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        cancelListener.onCancel(dialog);
    }

    public void setCancelListener(DialogInterface.OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }
}
