/*
 * A dialog with one delete action for one chat thread, titled with text from the caller. Tapping
 * delete closes it and passes the stored position to ChatFragment.doDeleteChat. The fragment
 * reference, position and title exist only in fields set by the three-argument constructor. That
 * is why an instance restored from saved state dismisses itself.
 */
package com.talderex.group.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.talderex.group.R;
import com.talderex.group.utils.Utils;

public class ChatMenuFragment extends SherlockDialogFragment {

    private ChatFragment mChatFragment;

    private TextView mDelete;
    
    private TextView mTitleTextView;
    
    private int mPosition;

    private String mTitle;

    /**
     * Used when the system recreates the dialog; its fields stay unset, and onCreate dismisses
     * such instances.
     */
    public ChatMenuFragment() {
    }

    public ChatMenuFragment(ChatFragment chatFragment, int position, String title) {

        mChatFragment = chatFragment;

        mPosition = position;
        
        mTitle = title;
    }

    /**
     * A menu that the system recreates has lost its chat list and position, so it closes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ll_operator_chat, container, false);
        
        // Minimum content width is 90% of the screen width, truncated; a width of 720 gives 648.
        int w = (int) (Utils.getWidth(getActivity()) * 0.9);
        view.setMinimumWidth(w);
        
        mDelete = (TextView) view.findViewById(R.id.delete);
        
        mTitleTextView = (TextView) view.findViewById(R.id.operator_chat_title);
        
        mDelete.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The menu closes before DeleteTask shows its own progress dialog.
                dismiss();
                mChatFragment.doDeleteChat(mPosition);
            }
        });
        
        mTitleTextView.setText(mTitle);
        
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before content is set, which DialogFragment does after
        // this method returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.requestWindowFeature(Window.FEATURE_PROGRESS);

        return dialog;
    }
}
