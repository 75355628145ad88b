/*
 * Shows a titleless dialog with two actions for one mail entry: copy places the mail text on the
 * clipboard and shows a toast, and delete asks the owning MailActivity to delete the entry at the
 * stored position. Both actions close the dialog first. The dialog's minimum width is set to 90%
 * of the screen width. Everything it acts on comes from the three-argument constructor, so a copy
 * rebuilt from saved state dismisses itself in onCreate.
 */
package com.talderex.group.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.talderex.group.R;
import com.talderex.group.app.MailActivity;
import com.talderex.group.utils.Utils;

public class MailMenuDialogFragment extends SherlockDialogFragment {

    private String mContent;
    private TextView mCopy;
    private TextView mDelete;
    private MailActivity mActivity;
    private int mPosition;

    public MailMenuDialogFragment() {
    }

    /**
     * The activity, position and content are held only in fields set by this constructor. They are
     * not put into the arguments, so a menu that the system recreates has them null and closes.
     */
    public MailMenuDialogFragment(MailActivity activity, int position,
            String content) {
        mActivity = activity;
        mContent = content;
        mPosition = position;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null saved state marks a system-rebuilt instance, whose activity, content and
        // position were never set.
        if (savedInstanceState != null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceStat) {

        View mLinearLayout = inflater.inflate(R.layout.ll_operator_mail,
                container, false);

        int parentWidth = Utils.getWidth(getActivity());
        // The minimum width is 90% of the screen width, truncated to whole pixels; e.g. 720 gives
        // 648 and 1080 gives 972.
        int viewWidth = (int) (parentWidth * 0.9);
        mLinearLayout.setMinimumWidth(viewWidth);

        mCopy = (TextView) mLinearLayout.findViewById(R.id.copy);
        mDelete = (TextView) mLinearLayout.findViewById(R.id.delete);

        mCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MailMenuDialogFragment.this.dismiss();
                // Uses the text-only android.text clipboard manager, obtained through the activity
                // passed to the constructor rather than getActivity.
                ClipboardManager cm = (ClipboardManager) mActivity.getSystemService(MailActivity.CLIPBOARD_SERVICE);
                cm.setText(mContent);
                Toast.makeText(mActivity, R.string.copy_mail_successful,
                        Toast.LENGTH_SHORT).show();
            }
        });

        mDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MailMenuDialogFragment.this.dismiss();
                // The delete work belongs to MailActivity and uses the position captured when the
                // menu was built.
                mActivity.doDeleteMail(mPosition);
            }
        });

        return mLinearLayout;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.requestWindowFeature(Window.FEATURE_PROGRESS);
        return dialog;
    }

}
