/*
 * Moves the current user's locally collected topics to the server as liked topics and reports the
 * outcome in a dialog. onCreateDialog starts UpgradeTask, which sends the comma-joined ids and
 * clears the local collects on success. updateNotify shows the result by swapping the progress bar
 * for the confirm row. The result is held back until at least one second after the task started,
 * using mHandler for the delay. Dismissing the dialog cancels both the task and any pending
 * message.
 */
package com.talderex.group.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.talderex.api.ApiError;
import com.talderex.api.scope.group.GroupApi;
import com.talderex.group.GroupApplication;
import com.talderex.group.R;
import com.talderex.group.model.GroupDB;
import com.talderex.group.model.WrappedTopic;
import com.talderex.group.utils.LogUtils;
import com.talderex.model.Session;

import java.io.IOException;
import java.util.List;

public class UpgradeCollectDialogFragment extends SherlockDialogFragment {

    private static final String TAG = "UpgradeCollectDialogFragment";

    private static final int MSG_UPDATE_NOTIFY = 0;

    private GroupDB mDB;

    private GroupApi mGroupApi;

    private UpgradeTask mUpgradeTask;

    private TextView mNotify;

    private ProgressBar mProgressBar;

    private Button mConfirm;

    private LinearLayout mLLConfirm;

    private String mUserId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // These fields are filled before super.onCreate, so they exist before the dialog and its
        // task are created.
        mDB = GroupApplication.getGroupApplication().getDB();
        mGroupApi = GroupApplication.getGroupApi();
        mUserId = String.valueOf(Session.get(GroupApplication.getGroupApplication()).userId);
        LogUtils.v(TAG, "mUserId:" + mUserId);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.upgrade_collect, container, false);
        mNotify = (TextView)view.findViewById(R.id.upgrade_collect_notify);
        mProgressBar = (ProgressBar)view.findViewById(R.id.upgrade_collect_progress);
        mLLConfirm = (LinearLayout)view.findViewById(R.id.upgrade_collect_ll_confirm);
        mConfirm = (Button)view.findViewById(R.id.upgrade_collect_btn_confirm);
        mConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog d = super.onCreateDialog(savedInstanceState);

        /** Setting dialog title */
        d.setTitle(R.string.upgrade_collect_title);

        // The fragment is its own dismiss listener, so onDismiss below runs on every close.
        d.setOnDismissListener(this);

        // The upload starts as soon as the dialog is created. The views it updates are reached
        // only later, from onPostExecute or the handler.
        mUpgradeTask = new UpgradeTask();
        mUpgradeTask.execute();

        return d;
    }

    private class UpgradeTask extends AsyncTask<Void, Integer, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {

            // The start time is kept in a field so onPostExecute can work out how long the task
            // took.
            start = System.currentTimeMillis();

            List<WrappedTopic> topics = GroupApplication.getGroupApplication().getDB().getCollect(mUserId);
            Integer result = -1;
            try {

                StringBuilder topicIds = new StringBuilder();

                for (int i = 0; i < topics.size(); i++) {
                    WrappedTopic topic = topics.get(i);
                    topicIds.append(topic.topic.id);
                    // Commas go only between ids, so 5, 9 and 12 become 5,9,12.
                    if (i < topics.size() - 1) {
                        topicIds.append(",");
                    }
                }
                // If no API instance was obtained, nothing is sent and the local collects are
                // kept, yet the result is still 0.
                if (mGroupApi != null) {
                    LogUtils.v(TAG, "upgrade collect to liked: " + topicIds.toString());
                    mGroupApi.addLikedTopics(topicIds.toString());
                    // Local collects are deleted only after addLikedTopics returns without
                    // throwing.
                    mDB.deleteCollects(mUserId);
                }
                result = 0;

            } catch (ApiError e) {
                e.printStackTrace();
                // An ApiError or IOException leaves the collects in place and returns -1, which
                // updateNotify shows as failure.
                return result;
            } catch (IOException e) {
                e.printStackTrace();
                return result;
            }

            LogUtils.v(TAG, "topic upload count:" + topics.size());
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            LogUtils.v(TAG, "Upgrade collect sucessful:" + (result == 0));
            // Keep the progress visible for at least a second before showing the result
            long delay = System.currentTimeMillis() - start;
            if (delay >= 1000L) {
                updateNotify(result);
            } else {
                Message msg = mHandler.obtainMessage(MSG_UPDATE_NOTIFY, result, 0);
                mHandler.sendMessageDelayed(msg, Math.max(1000L - delay, 100L));
            }
        }
    }

    private long start;

    @Override
    public void onDismiss(final DialogInterface dialog) {
        if (mUpgradeTask != null) {
            // Cancelling stops a pending onPostExecute, and removing the message stops a delayed
            // updateNotify, so neither touches the dialog's views after it closes.
            mUpgradeTask.cancel(true);
        }
        mHandler.removeMessages(MSG_UPDATE_NOTIFY);
        super.onDismiss(dialog);
    }

    private void updateNotify(int result) {
        if (result == 0) {
            mNotify.setText(R.string.upgrade_collect_success);
        } else {
            mNotify.setText(R.string.upgrade_collect_failed);
        }
        mProgressBar.setVisibility(View.GONE);
        mLLConfirm.setVisibility(View.VISIBLE);
    }

    /**
     * The handler is created with the fragment, so it handles messages on the thread that created
     * the fragment; arg1 carries the task result.
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case MSG_UPDATE_NOTIFY:
                    updateNotify(msg.arg1);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };
}
