/*
 * Shows a login dialog that reads a name and password, checks them locally, then runs a background
 * task that signs in through the API and fetches the user record. The task stores the user record
 * in the account list, preferences and database. On success, it switches accounts if the user id
 * changed: it clears notifications and cookies and saves the new session. It then broadcasts a
 * login intent, opens the home screen and closes the dialog. On failure, it puts back the session
 * that was current before the attempt. The session snapshot taken just before the request is what
 * both outcomes compare against, and the optional alias from newInstance pre-fills the name field
 * on each resume.
 */
package com.talderex.group.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.talderex.amonsul.MobileStat;
import com.talderex.api.Api;
import com.talderex.group.GroupApplication;
import com.talderex.group.R;
import com.talderex.group.model.GroupDB;
import com.talderex.group.utils.ErrorHandler;
import com.talderex.group.utils.StatUtils;
import com.talderex.group.utils.UIUtils;
import com.talderex.group.utils.Utils;
import com.talderex.model.Session;
import com.talderex.model.group.User;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import natalya.log.NLog;

public class LoginDialogFragment extends SherlockDialogFragment {

    private GroupApplication mApp;
    private EditText mEdtName;
    private EditText mEdtPassword;
    private Api mApi;
    private String mName;
    private String mPassword;

    private Button mBtnLogin;
    private Button mBtnCancel;

    private ProgressDialog mProgressDialog;

    private GroupDB mDB;
    private static final String EmailRegEx = "^[_\\.0-9a-zA-Z+-]+@([0-9a-zA-Z]+[0-9a-zA-Z-]*\\.)+[a-zA-Z]{2,4}$";
    private static final String TAG = "login";

    public static LoginDialogFragment newInstance(String alias) {
        LoginDialogFragment loginDialogFragment = new LoginDialogFragment();

        // Arguments are attached only for a non-empty alias; with null or "" the fragment has no
        // arguments and onResume skips the pre-fill.
        if (null != alias && alias.length() > 0) {
            Bundle bundle = new Bundle();
            bundle.putString("alias", alias);
            loginDialogFragment.setArguments(bundle);
        }

        return loginDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needs the fragment to be attached, and the cast assumes the application context is a
        // GroupApplication; the progress dialog is created here so it exists before any LoginTask
        // touches it.
        mApp = (GroupApplication) getActivity().getApplicationContext();
        mApi = GroupApplication.getApi();
        mDB = mApp.getDB();
        mProgressDialog = new ProgressDialog(getActivity());
        StatUtils.tryToLogin(getActivity());

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.login, container, false);

        mBtnLogin = (Button) view.findViewById(R.id.btn_login);
        mEdtName = (EditText) view.findViewById(R.id.name);
        mEdtPassword = (EditText) view.findViewById(R.id.password);

        mEdtName.requestFocus();

        // KeyListener
        mEdtPassword.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter counts only while the password field is focused and non-empty; the login
                // starts on the down event alone, so one key press makes one attempt.
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && mEdtPassword.isFocused()
                        && mEdtPassword.getText().toString().length() > 0) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        checkNameAndPassword();
                    }
                    // Returning true for both the down and up events consumes Enter so it is not
                    // also handled elsewhere.
                    return true;
                }
                return false;
            }
        });
        // Click Listener
        mBtnLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkNameAndPassword();
            }
        });

        mBtnCancel = (Button) view.findViewById(R.id.btn_cancel);

        mBtnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissDialogFragment();
            }
        });

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.login_title);
        return dialog;
    }

    /**
     * Reads mName and mPassword from the enclosing fragment, so checkNameAndPassword must set them
     * before execute is called.
     */
    private class LoginTask extends AsyncTask<Void, Void, Session> {
        private Session mPrevSession = null;

        @Override
        protected void onPreExecute() {
            mProgressDialog.setMessage(getString(R.string.loginning));
            mProgressDialog.show();
            if (getActivity() != null) {
                // Snapshot of the session that was current before the request; onPostExecute
                // compares user ids against it to decide whether to switch or restore accounts.
                mPrevSession = Session.get(getActivity());
            }
        }

        @Override
        protected Session doInBackground(Void... v) {
            Session session = null;

            try {
                // A null session means failure and nothing is stored; a non-null session with a
                // null user still counts as success, just without saving the user record.
                session = mApi.login(mName, mPassword);

                if (session != null) {

                    User u = GroupApplication.getGroupApi().get(
                            String.valueOf(session.userId));

                    if (u != null) {
                        String jsonString = u.jsonString();

                        mApp.getAccountController().addUserToUserList(u);
                        Utils.setString(mApp, "screen_user", jsonString);
                        Utils.setString(mApp, "screen_user_name", u.name);
                        mDB.saveUser(u.id, jsonString);

                        NLog.e(TAG,
                                "nickname ++" + u.name + "user num id :"
                                        + u.id);
                    }
                }
            } catch (Exception e) {
                // Any exception from the login, the user fetch or the storing steps is reported
                // when still attached and turned into a null result, which onPostExecute treats as
                // a failed login.
                if (getActivity() != null) {
                    ErrorHandler.handleException(getActivity(), e);
                }
                session = null;
            }
            return session;
        }

        @Override
        protected void onPostExecute(Session session) {
            // If the fragment was detached during the request, nothing below runs: the progress
            // dialog is already dismissed in onDetach and no session is saved or rolled back.
            if (getActivity() == null) {
                return;
            }
            mProgressDialog.dismiss();

            // Zero stands for "no session"; the same convention is used for the session read back
            // after a failure.
            long prev_uid = (mPrevSession != null) ? mPrevSession.userId : 0;
            if (session == null) {

                MobclickAgent.onEvent(getActivity(), "login_failed");
                MobileStat.onEvent(getActivity(), "login_failed");

                Session s = Session.get(getActivity());
                long cur_uid = (s != null) ? s.userId : 0;

                // If the current user changed during the failed attempt, the newer user's session
                // is cleared and the earlier one made current again; e.g. prev 12 and cur 34
                // clears 34 then restores 12, while prev 0 and cur 34 only clears 34.
                if (cur_uid != prev_uid) {
                    if (cur_uid > 0) {
                        Session.clear(getActivity(), cur_uid);
                    }

                    if (prev_uid > 0) {
                        Session.setCurrentUser(getActivity(), prev_uid);
                    }
                }
            } else {
                MobileStat.onBind(getActivity(), session.userId);
                MobclickAgent.onEvent(getActivity(), "login");
                MobileStat.onEvent(getActivity(), "login");

                // Only a different user triggers the switch: account controller update,
                // notification and cookie clearing, then setting and saving the session; signing
                // in again as the same user skips all of this but still broadcasts, opens home and
                // dismisses.
                if (prev_uid != session.userId) {
                    GroupApplication.getGroupApplication()
                            .getAccountController()
                            .updateCurrentUserId(session.userId);
                    onAnotherUserLogin();
                    mApi.setSession(session);
                    session.save(getActivity());
                }
                getActivity().sendBroadcast(
                        new Intent("com.talderex.intent.login.in"));
                UIUtils.startHomeActivity(getActivity());
                dismissDialogFragment();
            }
        }
    }

    /**
     * The pattern is compiled on each call; because it is anchored with ^ and $, find only
     * succeeds when the whole string matches.
     */
    public static boolean validateEmail(String email) {
        Pattern pattern = Pattern.compile(EmailRegEx);
        Matcher matcher = pattern.matcher(email);
        return matcher.find();
    }

    private void checkNameAndPassword() {
        mName = mEdtName.getText().toString();
        mPassword = mEdtPassword.getText().toString();

        // The localized at-sign text is replaced with "@" everywhere in the name before
        // validation, so the format check and the API both see the plain "@" form.
        String strAt = getString(R.string.at);
        if (mName.contains(strAt)){
        	mName = mName.replace(strAt, "@");
        }
        
        Toast toast = null;

        // The first failing check wins: empty name, then malformed email, then empty password; a
        // name without "@" skips the email format check entirely, and neither field is trimmed.
        if (mName.length() == 0) {
            toast = Toast.makeText(getActivity(), R.string.error_email,
                    Toast.LENGTH_SHORT);
        } else if (mName.contains("@") && (!validateEmail(mName))) {
            toast = Toast.makeText(getActivity(), R.string.error_email_format,
                    Toast.LENGTH_SHORT);
        } else if (mPassword.length() == 0) {
            toast = Toast.makeText(getActivity(), R.string.error_password,
                    Toast.LENGTH_SHORT);
        }

        if (null != toast) {
            toast.show();
        } else {
            new LoginTask().execute();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        MobileStat.onPause(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Analytics errors are swallowed so that the alias pre-fill below still runs.
        try {
            MobclickAgent.onResume(getActivity());
            MobileStat.onResume(getActivity());
        } catch (Exception e) {
            // analytics failures are ignored
        }

        // Runs on every resume, so the name field is reset to the alias each time the dialog comes
        // back to the foreground, replacing any edited text.
        Bundle bundle = getArguments();
        if (null != bundle) {
            String alias = bundle.getString("alias");
            if (null != alias && !alias.equals("")) {
                mEdtName.setText(alias);
                mEdtPassword.requestFocus();
            }
        }

    }

    @Override
    public void onDetach() {
        // Closing the progress dialog here keeps it from outliving the activity; a LoginTask that
        // finishes later then returns early because getActivity is null.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        super.onDetach();
    }

    private void onAnotherUserLogin() {
        Utils.clearCountAndNotification(mApp);
        // The sync manager instance is created before the cookie manager is used, as the older
        // WebView cookie API expects, so that the previous user's web cookies can be removed.
        CookieSyncManager.createInstance(getActivity().getApplicationContext());
        CookieManager.getInstance().removeAllCookie();
    }

    private void dismissDialogFragment() {
        // dismissAllowingStateLoss lets the dialog close even after the activity has saved its
        // state, such as when a login finishes in the background; the isAdded and activity checks
        // skip a fragment that is already detached.
        if (isAdded() && (getActivity() != null)) {
            dismissAllowingStateLoss();
        }
    }

}
