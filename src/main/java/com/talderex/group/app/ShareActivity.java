/*
 * Prefills an edit box from the intent and keeps the optional link title and url in fields for the
 * post. The send menu item calls doPost, which skips blank text and starts a PostTask after
 * cancelling any earlier one. The task shows the progress dialog before the request, posts the
 * text, title and url together, and dismisses the dialog when it ends. Success closes the screen;
 * failure leaves the text in place so the user can send again.
 */
package com.talderex.group.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.talderex.amonsul.MobileStat;
import com.talderex.group.BaseActivity;
import com.talderex.group.R;
import com.talderex.group.support.SafeAsyncTask.SafeAsyncTask;
import com.talderex.group.utils.ApiUtils;
import com.talderex.group.utils.ErrorHandler;
import com.umeng.analytics.MobclickAgent;

/**
 * Shares to the service's timeline. Started by Utils.shareToDouban with the share text in
 * Intent.EXTRA_TEXT and, for a link, "rec_title" and "rec_url". The text can be edited before the
 * send action posts it with ApiUtils.postStatus; on success a toast confirms and the screen closes.
 */
public class ShareActivity extends BaseActivity {

    /**
     * Id of the single menu item, matched in onOptionsItemSelected.
     */
    private final int MENU_POST = Menu.FIRST;

    private EditText edtShare;

    private ProgressDialog progressDialog;

    private PostTask postTask;

    /**
     * recTitle and recUrl stay null for a plain-text share and are passed to postStatus as they
     * are.
     */
    private String recTitle;

    private String recUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_share);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_actbar_logo);
        getSupportActionBar().setTitle(getString(R.string.act_share));
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.posting));

        Intent intent = getIntent();
        recTitle = intent.getStringExtra("rec_title");
        recUrl = intent.getStringExtra("rec_url");
        edtShare = (EditText) findViewById(R.id.share_text);
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (text != null) {
            edtShare.setText(text);
            // Puts the cursor after the prefilled text so the user can keep typing at the end.
            edtShare.setSelection(text.length());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_POST, Menu.NONE, getString(R.string.post))
                .setIcon(R.drawable.ic_actbar_send)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_POST:
                doPost();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void doPost() {
        String text = edtShare.getText().toString();
        // Whitespace-only text counts as empty: "  " trims to length 0 and nothing is sent, with
        // no message.
        if (text.trim().length() == 0) {
            return;
        }
        if (postTask != null) {
            // A second tap on send cancels the request in flight and starts a new one with the
            // current text.
            postTask.cancel(true);
        }
        postTask = new PostTask(text);
        postTask.execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        MobileStat.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        MobileStat.onResume(this);
    }

    @Override
    public void onDestroy() {
        if (postTask != null) {
            postTask.cancel(true);
        }
        // The dialog is dismissed here too, so a screen closed mid-post does not leave a dialog
        // window attached to a finished activity.
        progressDialog.dismiss();
        super.onDestroy();
    }

    private class PostTask extends SafeAsyncTask<String> {

        /**
         * Captured when send is tapped; edits made while the post runs are not sent.
         */
        private String text;

        public PostTask(String text) {
            this.text = text;
        }

        @Override
        protected void onPreExecute() throws Exception {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        public String call() throws Exception {
            return ApiUtils.postStatus(text, recTitle, recUrl);
        }

        @Override
        protected void onSuccess(String result) throws Exception {
            super.onSuccess(result);
            Toast.makeText(ShareActivity.this, R.string.share_success, Toast.LENGTH_SHORT).show();
            // finish runs only on success; on failure the error handler reports the problem and
            // the screen stays open.
            finish();
        }

        @Override
        protected void onException(Exception e) throws RuntimeException {
            super.onException(e);
            ErrorHandler.handleException(ShareActivity.this, e);
        }

        @Override
        protected void onFinally() throws RuntimeException {
            super.onFinally();
            progressDialog.dismiss();
        }
    }
}
