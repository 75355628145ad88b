/*
 * Builds an alert dialog inside a support DialogFragment. The nested Builder turns string ids into
 * text, and create puts the title, message and button texts in the fragment's arguments and
 * assigns the click listeners to its fields. onCreateDialog reads the arguments back into an
 * AlertDialog.Builder. The onCreate check closes a fragment restored from saved state, because its
 * listener fields are then empty.
 */
package com.talderex.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * An AlertDialog kept in a DialogFragment, made with its Builder: title, message and a positive
 * and a negative button with their click listeners.
 */
public class AlertDialogFragment extends DialogFragment {

    /**
     * Keys written by Builder.create and read by onCreateDialog; the two must stay in step.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_POSITIVE = "positive";
    private static final String ARG_NEGATIVE = "negative";

    /**
     * Assigned only by Builder.create, and null when the matching setter was not called.
     */
    private DialogInterface.OnClickListener mPositiveListener;
    private DialogInterface.OnClickListener mNegativeListener;

    public AlertDialogFragment() {
    }

    /**
     * The listeners are not kept in the arguments, so a dialog that the system recreates closes
     * rather than show buttons that do nothing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(args.getCharSequence(ARG_TITLE));
        builder.setMessage(args.getCharSequence(ARG_MESSAGE));
        // A null text, left when setPositiveButton was never called, leaves this button off the
        // dialog.
        if (args.getCharSequence(ARG_POSITIVE) != null) {
            builder.setPositiveButton(args.getCharSequence(ARG_POSITIVE), mPositiveListener);
        }
        // The same rule applies to the negative button.
        if (args.getCharSequence(ARG_NEGATIVE) != null) {
            builder.setNegativeButton(args.getCharSequence(ARG_NEGATIVE), mNegativeListener);
        }
        return builder.create();
    }

    public static class Builder {
        private final Context mContext;
        private CharSequence mTitle;
        private CharSequence mMessage;
        private CharSequence mPositiveText;
        private CharSequence mNegativeText;
        private DialogInterface.OnClickListener mPositiveListener;
        private DialogInterface.OnClickListener mNegativeListener;

        /**
         * The context only resolves the string ids; the dialog itself is made in the activity
         * that shows the fragment.
         */
        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTitle(int titleId) {
            // getText keeps styled text, and putCharSequence in create carries it into the
            // arguments.
            mTitle = mContext.getText(titleId);
            return this;
        }

        public Builder setMessage(int messageId) {
            mMessage = mContext.getText(messageId);
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            mPositiveText = mContext.getText(textId);
            mPositiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            mNegativeText = mContext.getText(textId);
            mNegativeListener = listener;
            return this;
        }

        public AlertDialogFragment create() {
            AlertDialogFragment fragment = new AlertDialogFragment();
            Bundle args = new Bundle();
            // Unset values go in as null, which onCreateDialog reads as no button.
            args.putCharSequence(ARG_TITLE, mTitle);
            args.putCharSequence(ARG_MESSAGE, mMessage);
            args.putCharSequence(ARG_POSITIVE, mPositiveText);
            args.putCharSequence(ARG_NEGATIVE, mNegativeText);
            fragment.setArguments(args);
            // Listeners go into the fragment's fields, not the Bundle, so they last only as long
            // as this fragment instance.
            fragment.mPositiveListener = mPositiveListener;
            fragment.mNegativeListener = mNegativeListener;
            return fragment;
        }
    }
}
