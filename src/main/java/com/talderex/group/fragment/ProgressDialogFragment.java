/*
 * Shows a modal progress dialog with a message while an AsyncTask runs, and cancels that task when
 * the dialog is cancelled or dismissed. Whoever shows it must dismiss it when the work ends; after
 * a state restore it closes itself at once.
 */
package com.talderex.group.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

public class ProgressDialogFragment extends SherlockDialogFragment {
    private AsyncTask mWorkTask;
    private String mMessage;
    
    public ProgressDialogFragment() {
    }

    /**
     * The task is kept in the instance only; a recreated fragment built by the framework will not
     * have it, so it closes.
     */
    public ProgressDialogFragment(AsyncTask workTask, String message) {
        mWorkTask = workTask;
        mMessage = message;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            dismiss();
        }
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(mMessage);
        dialog.setIndeterminate(false);
        // Back presses and outside touches are ignored, so it usually closes when code dismisses
        // it, and onDismiss then does the cancelling.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
    
    /**
     * @see android.support.v4.app.DialogFragment#onCancel(android.content.DialogInterface)
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        
        if(mWorkTask != null) {
            mWorkTask.cancel(true);
        }
    }
    
    /**
     * @see android.support.v4.app.DialogFragment#onDismiss(android.content.DialogInterface)
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        
        // Cancelling an AsyncTask that has already finished has no effect, so dismissing after
        // completion does not disturb the result.
        if(mWorkTask != null) {
            mWorkTask.cancel(true);
        }
    }
}
