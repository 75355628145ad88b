/*
 * Lets the user type feedback and post it, with a send action in the action bar. doPost rejects
 * blank text, cancels any earlier request and starts PostTask, which shows a progress dialog,
 * posts the text with app, device and network details and the user id on a background thread, and
 * counts the post as sent only when the JSON reply says "success". On success a toast confirms and
 * the screen closes; on any failure a failure toast is shown and the text stays for another try.
 */
package com.talderex.group.app;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.talderex.amonsul.MobileStat;
import com.talderex.api.JsonUtils;
import com.talderex.api.http.RequestParams;
import com.talderex.group.BaseActivity;
import com.talderex.group.GroupApplication;
import com.talderex.group.R;
import com.talderex.group.utils.ErrorHandler;
import com.talderex.group.utils.Utils;
import com.talderex.model.Session;
import com.google.gson.JsonObject;
import com.umeng.analytics.MobclickAgent;

public class FeedbackActivity extends BaseActivity {

    private ProgressDialog progressDialog;

    private EditText edtFeedback;

    private PostTask postTask;

    private final String GROUP_FEEDBACK_URL = GroupApplication.getBaseUrl() + "/help/api/questions";

    /**
     * Question type sent with every post as the "qtype" parameter.
     */
    private final String GROUP_FEEDBACK_QTYPE = "11";

    /**
     * Menu id of the send action, matched in onOptionsItemSelected.
     */
    private final int MENU_POST = Menu.FIRST;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_feedback);
        progressDialog = new ProgressDialog(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.act_feedback));
        getSupportActionBar().setIcon(R.drawable.ic_actbar_logo);
        edtFeedback = (EditText) findViewById(android.R.id.text1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (Utils.getInt(this, "refresh_night_pattern", 0) == 1) {
        }
        menu.add(Menu.NONE, MENU_POST, Menu.NONE, getString(R.string.post))
                .setIcon(R.drawable.ic_actbar_send)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case MENU_POST:
                doPost();
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                consumed = false;
                break;
        }
        return consumed;
    }

    private void doPost() {
        String summary = edtFeedback.getText().toString();
        // Whitespace-only text counts as empty: a short toast is shown and nothing is sent.
        if (summary.trim().equals("")) {
            Toast.makeText(this, "说点什么吧", Toast.LENGTH_SHORT).show();
            return;
        }
        // Starting a new post first cancels any earlier request.
        if (postTask != null) {
            postTask.cancel(true);
        }
        postTask = new PostTask(summary);
        postTask.execute();
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        MobileStat.onPause(this);
    }

    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        MobileStat.onResume(this);
    }

    private class PostTask extends AsyncTask<Void, Void, Integer> {

        private String summary;

        public PostTask(String summary) {
            this.summary = summary;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.posting));
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Stays -1 unless the reply's "result" field equals "success"; any exception,
            // including a reply without that field, is reported and leaves -1.
            Integer res = -1;
            try {
                RequestParams rqParams = new RequestParams();
                rqParams.put("content", summary);
                // The "version" field joins app version, device details and network state into one
                // text, separated by semicolons.
                rqParams.put("version", String.format("应用版本: %s;  %s;  %s",
                        Utils.getAppVersion(FeedbackActivity.this),
                        Utils.getMobileVersion(FeedbackActivity.this),
                        Utils.getNetWorkState(FeedbackActivity.this)));
                rqParams.put("qtype", GROUP_FEEDBACK_QTYPE);
                rqParams.put("user", String.valueOf(Session.get(
                        GroupApplication.getGroupApplication()).userId));
                String ret = GroupApplication.getApi().post(
                        GROUP_FEEDBACK_URL, rqParams);
                JsonObject json = JsonUtils.parserJson(ret);
                if (json.get("result").getAsString().equals("success")) {
                    res = 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
                ErrorHandler.handleException(FeedbackActivity.this, e);
            }
            return res;
        }

        @Override
        protected void onPostExecute(Integer result) {
            progressDialog.dismiss();
            // Only 1 counts as success; the dialog is dismissed first in both cases.
            if (result == 1) {
                Toast.makeText(FeedbackActivity.this, R.string.feedback_success,
                        Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(FeedbackActivity.this, R.string.feedback_failed,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

}
