/*
 * Lets a user register with a phone number, then logs them in and opens the home screen. Taps on
 * the bound views are validated and then start one of three tasks: a verify code request, a
 * register request that returns a login code, and a login that trades that code for a session.
 * Each task is held in a field, so a new tap cancels the previous task of its kind and onDestroy
 * cancels all of them. One progress dialog is shown when registering starts and is dismissed when
 * registering fails or login ends.
 */
package com.talderex.group.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.actionbarsherlock.app.ActionBar;
import com.talderex.amonsul.MobileStat;
import com.talderex.group.BaseActivity;
import com.talderex.group.GroupApplication;
import com.talderex.group.R;
import com.talderex.group.support.SafeAsyncTask.SafeAsyncTask;
import com.talderex.group.utils.ApiUtils;
import com.talderex.group.utils.ErrorHandler;
import com.talderex.group.utils.MiscUtils;
import com.talderex.group.utils.StatUtils;
import com.talderex.group.utils.UIUtils;
import com.talderex.group.utils.Utils;
import com.talderex.model.Session;
import com.talderex.model.group.User;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NativeRegisterActivity extends BaseActivity {

    @InjectView(R.id.et_phone_num)
    EditText mPhoneNum;
    @InjectView(R.id.et_verify_code)
    EditText mVerifyCode;
    @InjectView(R.id.btn_get_verify_code)
    Button mGetVerifyCode;
    @InjectView(R.id.et_password)
    EditText mPassword;
    @InjectView(R.id.et_name)
    EditText mName;
    @InjectView(R.id.btn_register)
    Button mRegister;
    @InjectView(R.id.tv_register_use_email)
    TextView mRegisterUserEmail;

    private GetVerifyCodeTask mGetVerifyCodeTask;
    private LoginTask mLoginTask;
    private RegisterTask mRegisterTask;

    private ProgressDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_native_register);

        // Injection has to follow setContentView, because the lookups search the layout that was
        // just set.
        ButterKnife.inject(this);

        initActionBar();
        initView();

        // The dialog is created here, before any RegisterTask can show it from its constructor.
        mDialog = new ProgressDialog(this);
        mDialog.setMessage(getString(R.string.register_now));
    }

    @Override
    protected void onDestroy() {
        // Each pending task is cancelled and a still-showing dialog is dismissed, so none of them
        // stays tied to the destroyed activity.
        if (mGetVerifyCodeTask != null) {
            mGetVerifyCodeTask.cancel(true);
        }
        if (mRegisterTask != null) {
            mRegisterTask.cancel(true);
        }
        if (mLoginTask != null) {
            mLoginTask.cancel(true);
        }
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        super.onDestroy();
    }

    private void initActionBar() {
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.register);
    }

    private void initView() {
        // The phone field is prefilled only when a non-empty number comes back; otherwise it keeps
        // what the layout gives it.
        String phoneNum = MiscUtils.getPhoneNum(this);
        if (!TextUtils.isEmpty(phoneNum)) {
            mPhoneNum.setText(phoneNum);
        }
    }

    @OnClick(R.id.btn_get_verify_code)
    protected void getVerifyCode() {
        String phone = mPhoneNum.getText().toString();
        // Strips a leading "+86" so the check sees the bare number: "+8613912345678" becomes
        // "13912345678", which passes.
        if (phone.startsWith("+86")) {
            phone = phone.substring(3);
        }
        if (!validatePhoneNum(phone)) {
            Toast.makeText(this, R.string.phone_num_format_error, Toast.LENGTH_SHORT).show();
        } else {
            startGetVerifyCode(phone);
        }

    }

    private boolean validatePhoneNum(String phoneNum) {
        if (TextUtils.isEmpty(phoneNum)) {
            return false;
        }

        // 以内地号码的校验为准
        String ncnReg = "^((13[0-9])|(14[0-9])|(15[^4,\\D])|(18[0-9]))\\d{8}$";

        // The pattern needs exactly 11 digits starting with 13x, 14x, 15x other than 154, or 18x,
        // so "15412345678" and "1391234567" both fail. The loop returns true at the first pattern
        // that matches the whole string; with one pattern in the array, the result is that
        // pattern's alone.
        String[] regStr = new String[]{ncnReg};
        for (int i = 0; i < regStr.length; i++) {
            Pattern p = Pattern.compile(regStr[i]);
            Matcher m = p.matcher(phoneNum);
            if (m.matches()) {
                return true;
            }
        }
        return false;
    }

    @OnClick(R.id.tv_register_use_email)
    protected void registerUseEmail() {
        UIUtils.startRegisterUseEmailActivity(this);
    }

    @OnClick(R.id.btn_register)
    protected void register() {
        // Checks run in order and only the first failure is shown: an empty verify code is
        // reported even when the name and password are also invalid.
        String verifyCode = mVerifyCode.getText().toString();
        String name = mName.getText().toString();
        String password = mPassword.getText().toString();
        if (TextUtils.isEmpty(verifyCode)) {
            Toast.makeText(this, R.string.verify_code_cannot_be_empty, Toast.LENGTH_SHORT).show();
        } else if (!validateName(name)) {
            Toast.makeText(this, R.string.username_format_error, Toast.LENGTH_SHORT).show();
        } else if (!validatePassword(password)) {
            Toast.makeText(this, R.string.password_format_error, Toast.LENGTH_SHORT).show();
        } else {
            startRegister(verifyCode, name, password);
        }

    }

    private boolean validateName(String name) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }

        // 正则表达式中文为 \u4e00-\u9fa5
        // 1到7个汉字，或1到14位英文、数字及空格
        String nameReg = "([\\u4e00-\\u9fa5]{1,7})|([A-Za-z0-9 ]{1,14})";

        // matches() needs the whole name to fit one branch, so "abc 123" passes, while 15 Latin
        // letters, or Chinese characters mixed with Latin letters, fail.
        Pattern p = Pattern.compile(nameReg);
        Matcher m = p.matcher(name);

        return m.matches();
    }

    private boolean validatePassword(String password) {
        if (TextUtils.isEmpty(password)) {
            return false;
        }

        // Only the length is checked: "1234567" fails and any eight characters pass.
        if (password.length() < 8) {
            return false;
        }

        return true;
    }

    private void startGetVerifyCode(String phoneNum) {
        // The previous task, if there is one, is cancelled before the new one is stored and
        // started, so only the latest request is tracked.
        if (mGetVerifyCodeTask != null) {
            mGetVerifyCodeTask.cancel(true);
        }
        mGetVerifyCodeTask = new GetVerifyCodeTask(phoneNum);
        mGetVerifyCodeTask.execute();
    }

    private void startRegister(String verifyCode, String name, String password) {
        if (mRegisterTask != null) {
            mRegisterTask.cancel(true);
        }
        mRegisterTask = new RegisterTask(verifyCode, name, password);
        mRegisterTask.execute();
    }

    private void startLogin(String loginCode) {
        if (mLoginTask != null) {
            mLoginTask.cancel(true);
        }
        // Called only from RegisterTask.onSuccess, with the login code that the register call
        // returned.
        mLoginTask = new LoginTask(loginCode);
        mLoginTask.execute();
    }

    private class GetVerifyCodeTask extends SafeAsyncTask<String> {

        private String phoneNum;

        public GetVerifyCodeTask(String phoneNum) {
            this.phoneNum = phoneNum;
        }

        @Override
        public String call() throws Exception {
            // The returned string is not used; onSuccess only confirms the sending with a toast.
            return ApiUtils.getVerifyCode(phoneNum);
        }

        @Override
        protected void onSuccess(String rs) throws Exception {
            super.onSuccess(rs);
            Toast.makeText(NativeRegisterActivity.this, R.string.send_verify_code, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onException(Exception e) throws RuntimeException {
            super.onException(e);
            ErrorHandler.handleException(NativeRegisterActivity.this, e);
        }

    }

    /**
     * Sends the registration. On success it passes the returned login code to startLogin and
     * leaves the progress dialog up for the login. On failure it reports the error and dismisses
     * the dialog.
     */
    private class RegisterTask extends SafeAsyncTask<String> {

        private String verifyCode;
        private String name;
        private String password;

        public RegisterTask(String verifyCode, String name, String password) {
            this.verifyCode = verifyCode;
            this.name = name;
            this.password = password;
            // Showing the dialog in the constructor makes it appear as soon as the task is
            // created; it is dismissed later by this task's onException or by LoginTask.
            mDialog.show();
        }

        @Override
        public String call() throws Exception {
            return ApiUtils.register(verifyCode, name, password);
        }

        @Override
        protected void onSuccess(String loginCode) throws Exception {
            super.onSuccess(loginCode);
            startLogin(loginCode);
            StatUtils.registerSuccess(NativeRegisterActivity.this);
        }

        @Override
        protected void onException(Exception e) throws RuntimeException {
            super.onException(e);
            ErrorHandler.handleException(NativeRegisterActivity.this, e);
            mDialog.dismiss();
        }

    }

    private class LoginTask extends SafeAsyncTask<Session> {

        private String loginCode;

        public LoginTask(String loginCode) {
            this.loginCode = loginCode;
        }

        @Override
        public Session call() throws Exception {
            // Trades the login code for a session; a null session skips all saving and is passed
            // as null to onSuccess.
            Session currentSession = GroupApplication.getApi()
                    .loginWithCode("YOUR_API_KEY", "YOUR_API_SECRET", loginCode);
            if (currentSession != null) {
                // Once a session exists, the user is fetched by the session's user id. If found,
                // the user is added to the account list, stored as JSON under "screen_user" with
                // the name under "screen_user_name", and saved to the database by id.
                currentSession.save(NativeRegisterActivity.this,true);
                User user = GroupApplication.getGroupApi().get(String.valueOf(currentSession.userId));
                if (user != null) {
                    String userJsonString = user.jsonString();
                    GroupApplication.getGroupApplication().getAccountController().addUserToUserList(user);
                    Utils.setString(GroupApplication.getGroupApplication(), "screen_user", userJsonString);
                    Utils.setString(GroupApplication.getGroupApplication(), "screen_user_name", user.name);
                    GroupApplication.getGroupApplication().getDB().saveUser(user.id, userJsonString);
                }
            }
            return currentSession;
        }

        @Override
        protected void onSuccess(final Session session) throws Exception {
            super.onSuccess(session);
            // The dialog is dismissed first, whichever branch follows.
            mDialog.dismiss();
            if (session != null) {
                MobileStat.onBind(NativeRegisterActivity.this, session.userId);//绑定统计用户信息
                MobclickAgent.onEvent(NativeRegisterActivity.this, "login");// 友盟统计
                MobileStat.onEvent(NativeRegisterActivity.this, "login");// 内部统计
                // In this order, the account controller gets the new user id, counts and cookies
                // are cleared, and the API gets the session. Only then is the login broadcast sent
                // and the home screen opened, after which this screen finishes.
                GroupApplication.getGroupApplication().getAccountController()
                        .updateCurrentUserId(session.userId);
                onAnotherUserLogin();
                GroupApplication.getApi().setSession(session);

                sendBroadcast(new Intent("com.talderex.intent.login.in"));
                UIUtils.startHomeActivity(NativeRegisterActivity.this);
                finish();

            } else {
                // A null session ends here with a toast, and the user stays on this screen.
                Toast.makeText(NativeRegisterActivity.this, R.string.unlogin, Toast.LENGTH_SHORT)
                        .show();
            }

        }

        @Override
        protected void onException(Exception e) throws RuntimeException {
            super.onException(e);
            mDialog.dismiss();
            ErrorHandler.handleException(NativeRegisterActivity.this, e);
        }
    }

    /**
     * Clears counts and notifications, then removes every WebView cookie;
     * CookieSyncManager.createInstance runs first so the cookie store exists before the removal.
     */
    private void onAnotherUserLogin() {
        Utils.clearCountAndNotification(this);

        CookieSyncManager.createInstance(getApplicationContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }

}
