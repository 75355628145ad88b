/*
 * Lets the user write a reply to a topic or, when the "ref" extra is true, to one comment in it,
 * and posts the text. onCreate reads the ids, title, user name and quoted text from the intent,
 * and those fields drive both the screen title and the later request. The send menu item starts a
 * PostCommentTask, which posts the text through ApiUtils.addComment in the background while a
 * PostDialogFragment shows progress. On success the new Comment goes back to the caller through
 * setResult and the activity finishes. Leaving by home or back with non-blank text first asks for
 * confirmation.
 */
package com.talderex.group.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.talderex.amonsul.MobileStat;
import com.talderex.api.scope.group.GroupApi;
import com.talderex.group.BaseActivity;
import com.talderex.group.GroupApplication;
import com.talderex.group.R;
import com.talderex.group.model.Comment;
import com.talderex.group.utils.ApiUtils;
import com.talderex.group.utils.ErrorHandler;
import com.talderex.group.utils.StatUtils;
import com.umeng.analytics.MobclickAgent;

public class ReplyActivity extends BaseActivity {
    /**
     * Item id for the send action, given in onCreateOptionsMenu and matched in
     * onOptionsItemSelected.
     */
    private final int MENU_POST = 0x1;

    /**
     * The last started post task, kept so a repeated send or onDestroy can cancel it; null before
     * the first send and after destroy.
     */
    private PostCommentTask mPostCommentTask;

    private ActionBar actionBar;
    private GroupApi groupApi;
    private EditText edtCommentText;
    private TextView tvRefContent;

    /**
     * Chooses between a reply to a comment and a reply to the topic: it sets the title and the
     * quote view here, and picks the stat call after a successful post.
     */
    private boolean refComment;
    private String commentId;
    private String topicId;
    private String topicTitle;
    private String userName;
    private String commentContent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_reply);

        groupApi = GroupApplication.getGroupApi();
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.drawable.ic_actbar_logo);

        edtCommentText = (EditText) findViewById(android.R.id.text2);
        tvRefContent = (TextView) findViewById(R.id.ref_comment_content);

        Intent intent = getIntent();
        refComment = intent.getBooleanExtra("ref", false);
        // commentId and topicId are later passed together to ApiUtils.addComment; getStringExtra
        // leaves any missing extra null.
        commentId = intent.getStringExtra("comment_id");
        topicId = intent.getStringExtra("topic_id");
        topicTitle = intent.getStringExtra("topic_title");
        userName = intent.getStringExtra("user_name");
        commentContent = intent.getStringExtra("quote_comment");

        // For a comment reply the commenter is named in the title and shown above the editor with
        // the quoted text, e.g. user "Ann" and comment "hi" display as "Ann：hi"; otherwise the
        // quote view is removed from the layout and the title names the topic.
        if (refComment) {
            String title = "回复：" + userName;
            actionBar.setTitle(title);
            tvRefContent.setText(userName + "：" + commentContent);
            tvRefContent.setVisibility(View.VISIBLE);
        } else {
            tvRefContent.setVisibility(View.GONE);
            actionBar.setTitle("回复： " + topicTitle);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Analytics sessions are opened here and closed in onPause, so the two calls must stay
        // paired.
        MobclickAgent.onResume(this);
        MobileStat.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        MobileStat.onPause(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) means AsyncTask skips onPostExecute, so a post still running cannot call
        // setResult or finish on a destroyed activity.
        if (mPostCommentTask != null) {
            mPostCommentTask.cancel(true);
            mPostCommentTask = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // SHOW_AS_ACTION_ALWAYS keeps the send button on the action bar rather than in the
        // overflow menu.
        menu.add(0, MENU_POST, 0, getString(R.string.post))
            .setIcon(R.drawable.ic_actbar_send)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case MENU_POST:
                // Only untrimmed length is checked here, so text made only of spaces is still
                // sent, while fully empty text just shows a toast.
                if (edtCommentText.getText().toString().length() > 0) {
                    // Any earlier task is cancelled before being replaced, so at most one post is
                    // live and mPostCommentTask always refers to it.
                    if (mPostCommentTask != null) {
                        mPostCommentTask.cancel(true);
                    }
                    mPostCommentTask = new PostCommentTask();
                    mPostCommentTask.execute();
                } else {
                    Toast.makeText(this, R.string.post_null, Toast.LENGTH_SHORT).show();
                }
                break;
            case android.R.id.home:
                // Blank text after trimming leaves at once; anything else opens a dialog whose
                // positive button finishes and whose negative button only closes the dialog.
                if (edtCommentText.getText().toString().trim().equals("")
                        && edtCommentText.getText().toString().trim().equals("")) {
                    finish();
                } else {
                    new AlertDialog.Builder(this).setTitle(R.string.app_name)
                            .setMessage(R.string.post_hint)
                            .setPositiveButton(R.string.post_quit,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ReplyActivity.this.finish();
                                        }
                                    })
                            .setNegativeButton(R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }).show();
                    // Returns true right away so the superclass does not also handle home while
                    // the dialog is open.
                    return consumed;
                }
                break;
            default:
                break;
        }

        // The send case and the blank-home case end here, and the superclass's answer replaces
        // consumed.
        consumed = super.onOptionsItemSelected(item);
        return consumed;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // consumed stays true when the dialog is shown, so the back key does not also close the
        // activity.
        boolean consumed = true;

        // Back mirrors home: non-blank text asks for confirmation, while blank text and every
        // other key go to the default handling, which for back finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!edtCommentText.getText().toString().trim().equals("")
                    || !edtCommentText.getText().toString().trim().equals("")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.post_quit)
                        .setMessage(R.string.post_hint)
                        .setPositiveButton(R.string.post_quit,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ReplyActivity.this.finish();
                                    }
                                })
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).show();
            } else {
                consumed = super.onKeyDown(keyCode, event);
            }
        } else {
            consumed = super.onKeyDown(keyCode, event);
        }

        return consumed;
    }

    /**
     * Runs one post: onPreExecute shows the progress dialog on the UI thread, doInBackground sends
     * the request, and onPostExecute reports the outcome and removes the dialog.
     */
    public class PostCommentTask extends AsyncTask<Void, Void, Comment> {
        /**
         * Each task builds its own dialog when it is created, so a new send never reuses an older
         * task's dialog.
         */
        private PostDialogFragment mPostDialogFragment = new PostDialogFragment(
                getString(R.string.posting));

        @Override
        protected void onPreExecute() {
            if (mPostDialogFragment != null) {
                mPostDialogFragment.show(getSupportFragmentManager(), "post");
            }
        }

        @Override
        protected Comment doInBackground(Void... v) {
            Comment comment = null;

            try {
                comment = ApiUtils.addComment(topicId,
                        edtCommentText.getText().toString(), commentId);
            } catch (Exception e) {
                ErrorHandler.handleException(ReplyActivity.this, e);
            }

            return comment;
        }

        @Override
        protected void onPostExecute(Comment comment) {
            // Only a non-null Comment counts as success; on null the activity stays open with the
            // text intact so the user can send again.
            if (comment != null) {
                Toast.makeText(ReplyActivity.this, R.string.comment_success,
                        Toast.LENGTH_SHORT).show();
                if (refComment) {
                    StatUtils.replyComment(ReplyActivity.this);
                } else {
                    StatUtils.replyAuthor(ReplyActivity.this);
                }

                Intent intent = new Intent();
                // The caller receives the created Comment under the "comment" extra together with
                // RESULT_OK.
                intent.putExtra("comment", comment);
                setResult(RESULT_OK, intent);
                finish();
            }

            // The dialog is dismissed only while it is attached; dismissAllowingStateLoss avoids
            // the exception a plain dismiss throws after the activity state is saved.
            if (mPostDialogFragment != null && mPostDialogFragment.isAdded()) {
                mPostDialogFragment.dismissAllowingStateLoss();
            }
        }
    }

    /**
     * Shows mMessage in a cancelable ProgressDialog; nothing in this code links closing the dialog
     * to cancelling the post task. One that the system recreates closes, as the post it showed
     * was cancelled with the old screen.
     */
    public static class PostDialogFragment extends SherlockDialogFragment {
        private String mMessage;

        public PostDialogFragment() {
        }

        public PostDialogFragment(String message) {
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
            final ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setMessage(mMessage);
            dialog.setIndeterminate(false);
            dialog.setCancelable(true);
            return dialog;
        }
    }
}
