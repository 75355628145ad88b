/*
 * Builds the settings screen and, for a signed-in user, drives four notification check boxes from
 * a status object. The status is looked up in the controller, then in preferences, then fetched by
 * GetArteryStatusTask. showArteryStatus writes it to the boxes with their listeners detached, and
 * onCheckedChanged builds a full status from all four boxes, saves it and hands it to the
 * controller. The fetch task is cancelled on destroy.
 */
package com.talderex.group.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.talderex.amonsul.MobileStat;
import com.talderex.group.BaseActivity;
import com.talderex.group.GroupApplication;
import com.talderex.group.R;
import com.talderex.group.controller.ArteryController;
import com.talderex.group.model.ArteryStatus;
import com.talderex.group.support.SafeAsyncTask.SafeAsyncTask;
import com.talderex.group.utils.ApiUtils;
import com.talderex.group.utils.Consts;
import com.talderex.group.utils.ErrorHandler;
import com.talderex.group.utils.PreferenceUtils;
import com.talderex.group.utils.UIUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * Settings: account management, the four push-notification switches and feedback (signed in
 * only), and the about screen. A switch change is stored locally and sent through
 * ArteryController.updateArteryStatus.
 */
public class SettingActivity extends BaseActivity implements
        CompoundButton.OnCheckedChangeListener {

    /**
     * One box per status flag; they are read together, so each change sends all four values.
     */
    private CheckBox cbDoumail;
    private CheckBox cbTopicComment;
    private CheckBox cbTopicQuoteComment;
    private CheckBox cbTopicLike;

    /**
     * Set only when the status had to be fetched; null otherwise.
     */
    private GetArteryStatusTask getArteryStatusTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_setting);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_actbar_logo);
        getSupportActionBar().setTitle(getString(R.string.act_setting));

        TextView account = (TextView) findViewById(R.id.setting_account);
        TextView feedback = (TextView) findViewById(R.id.setting_feedback);
        View push = findViewById(R.id.setting_push_layout);
        cbDoumail = (CheckBox) findViewById(R.id.setting_push_doumail);
        cbTopicComment = (CheckBox) findViewById(R.id.setting_push_topic_comment);
        cbTopicQuoteComment = (CheckBox) findViewById(R.id.setting_push_topic_quote_comment);
        cbTopicLike = (CheckBox) findViewById(R.id.setting_push_topic_like);

        account.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Account management reuses the RefreshListActivity host, told through extras
                // which fragment and type to show.
                Intent intent = new Intent(SettingActivity.this, RefreshListActivity.class);
                intent.putExtra(Consts.FRAGMENT_NAME, Consts.ACCOUNT_FRAGMENT);
                intent.putExtra("type", Consts.TYPE_ACCOUNT_MANAGE);
                startActivity(intent);
            }
        });
        feedback.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UIUtils.startFeedbackActivity(SettingActivity.this);
            }
        });
        findViewById(R.id.setting_about).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, DoubanAppActivity.class));
            }
        });

        // Accounts, push settings and feedback belong to a signed-in user.
        if (GroupApplication.getGroupApplication().getAccountController().isLogin()) {
            account.setVisibility(View.VISIBLE);
            push.setVisibility(View.VISIBLE);
            feedback.setVisibility(View.VISIBLE);
            // Only the signed-in branch looks up the status, so a signed-out screen never starts
            // GetArteryStatusTask.
            initArteryStatus();
        } else {
            account.setVisibility(View.GONE);
            push.setVisibility(View.GONE);
            feedback.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the status the controller holds, else the stored one, else loads it from the server;
     * the switches stay disabled until a status is known.
     */
    private void initArteryStatus() {
        ArteryStatus status = GroupApplication.getGroupApplication().getArteryController()
                .getArteryStatus();
        // The controller's copy takes precedence; the stored JSON is parsed only when the
        // controller has none.
        if (status == null) {
            status = GroupApplication.getApi().getGson()
                    .fromJson(PreferenceUtils.getArteryStatus(this), ArteryStatus.class);
        }
        if (status != null) {
            showArteryStatus(status);
        } else {
            // Disabled so the user cannot flip a box before the real values arrive;
            // showArteryStatus enables them again, and if the fetch fails they stay disabled.
            setSwitchesEnabled(false);
            getArteryStatusTask = new GetArteryStatusTask();
            getArteryStatusTask.execute();
        }
    }

    private void showArteryStatus(ArteryStatus status) {
        // Listeners are removed first, because setChecked on a box that changes state calls
        // onCheckedChanged, which would save and upload the very status being shown.
        cbDoumail.setOnCheckedChangeListener(null);
        cbTopicComment.setOnCheckedChangeListener(null);
        cbTopicQuoteComment.setOnCheckedChangeListener(null);
        cbTopicLike.setOnCheckedChangeListener(null);

        cbDoumail.setChecked(status.notificationDoumail);
        cbTopicComment.setChecked(status.notificationTopicComment);
        cbTopicQuoteComment.setChecked(status.notificationTopicQuoteComment);
        cbTopicLike.setChecked(status.notificationTopicLike);

        // Reattached only after all four boxes hold the new values, so the first user change
        // builds its status from the shown values.
        cbDoumail.setOnCheckedChangeListener(this);
        cbTopicComment.setOnCheckedChangeListener(this);
        cbTopicQuoteComment.setOnCheckedChangeListener(this);
        cbTopicLike.setOnCheckedChangeListener(this);
        setSwitchesEnabled(true);
    }

    private void setSwitchesEnabled(boolean enabled) {
        cbDoumail.setEnabled(enabled);
        cbTopicComment.setEnabled(enabled);
        cbTopicQuoteComment.setEnabled(enabled);
        cbTopicLike.setEnabled(enabled);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A fresh status is built from all four boxes, not only the one that changed: ticking
        // topic likes while the other three read true, false, true sends true, false, true, true.
        ArteryStatus status = new ArteryStatus();
        status.notificationDoumail = cbDoumail.isChecked();
        status.notificationTopicComment = cbTopicComment.isChecked();
        status.notificationTopicQuoteComment = cbTopicQuoteComment.isChecked();
        status.notificationTopicLike = cbTopicLike.isChecked();
        // Stored first, so a failed upload is sent again when the controller next compares the
        // stored status with the server's.
        PreferenceUtils.saveArteryStatus(this, status);
        ArteryController arteryController = GroupApplication.getGroupApplication()
                .getArteryController();
        // The controller does the upload; this screen neither waits for nor shows its result.
        arteryController.updateArteryStatus(status);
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
        // Null when the status came from the controller or from preferences.
        if (getArteryStatusTask != null) {
            getArteryStatusTask.cancel(true);
        }
        super.onDestroy();
    }

    private class GetArteryStatusTask extends SafeAsyncTask<ArteryStatus> {

        @Override
        public ArteryStatus call() throws Exception {
            return ApiUtils.getNotificationSetting();
        }

        @Override
        protected void onSuccess(ArteryStatus arteryStatus) throws Exception {
            super.onSuccess(arteryStatus);
            // Written to preferences before it is shown, so a later visit finds it there when the
            // controller holds none.
            PreferenceUtils.saveArteryStatus(SettingActivity.this, arteryStatus);
            showArteryStatus(arteryStatus);
        }

        @Override
        protected void onException(Exception e) throws RuntimeException {
            super.onException(e);
            // On failure the boxes stay disabled for the rest of this screen's life.
            ErrorHandler.handleException(SettingActivity.this, e);
        }
    }
}
