/*
 * Lets the user pick one of the stored accounts and hands that account's access token back to the
 * activity that started this screen. In onCreate the fragment registers itself with the account
 * controller and as its own list data source, builds the adapter and turns pull-to-refresh off.
 * Its list comes from the controller's user list through getLatestData. Tapping a row looks up the
 * saved session for that user and, when one exists, returns its token as the activity result
 * before closing.
 */
package com.talderex.group.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.talderex.api.ApiError;
import com.talderex.group.GroupApplication;
import com.talderex.group.R;
import com.talderex.group.controller.AccountController;
import com.talderex.group.support.PullToRefresh.ListBaseAdapter;
import com.talderex.group.support.PullToRefresh.ListBaseFragment;
import com.talderex.model.Session;
import com.talderex.model.group.User;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.IOException;
import java.util.List;

public class AccountChooserFragment extends ListBaseFragment<User> implements ListBaseFragment.ListDataOperatorInterface,
        AdapterView.OnItemClickListener, AccountController.AccountListOperatorInterface {

    /**
     * Extra key under which the chosen account's access token is put into the result Intent.
     */
    private static final String TOKEN = "token";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration has to happen before the list loads so the controller can reach this
        // fragment through AccountListOperatorInterface.
        GroupApplication.getGroupApplication().getAccountController().setListDataOperatorInterface(this);
        initActionBar();
        mAdapter = new AccountAdapter(getActivity());
        setListDataOperatorInterface(this);
        // The account list is fixed for this screen, so neither pull-down nor pull-up loading is
        // offered.
        setListMode(PullToRefreshBase.Mode.DISABLED);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mListView.setOnItemClickListener(this);
    }

    private void initActionBar() {
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(getString(R.string.choose_account));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header rows count in the ListView position, so they are subtracted to get a data index;
        // with one header, tapping position 1 gives index 0 and tapping the header gives -1, which
        // is ignored.
        position -= mListView.getHeaderViewsCount();
        if (position >= 0) {
            User user = mData.get(position);
            Session session = Session.get(app, Long.valueOf(user.id));
            // With no saved session for this user no result is set here, but the activity is still
            // finished below.
            if (session != null) {
                Intent intent = new Intent();
                intent.putExtra(TOKEN, session.accessToken);
                getActivity().setResult(Activity.RESULT_OK, intent);
            }
            getActivity().finish();
        }
    }

    @Override
    public void onInitComplete() {
        // Once initialization completes, a refresh is started; the rows themselves come from
        // getLatestData.
        startRefreshTask(false);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public List getInitData() throws IOException, ApiError {
        // Returns null, so no initial data is supplied from here.
        return null;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public List getLatestData(int offset) throws IOException, ApiError {
        return GroupApplication.getGroupApplication().getAccountController().getUserList();
    }

    @SuppressWarnings("rawtypes")
    @Override
    public List getOldData(int offset) throws IOException, ApiError {
        // Returns null, so no older page is ever supplied.
        return null;
    }

    private static class AccountAdapter extends ListBaseAdapter<User> {

        public AccountAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call and convertView is never reused.
            View result = LayoutInflater.from(mContext).inflate(R.layout.account_manage, null);

            TextView tvAccount = (TextView) result.findViewById(R.id.tvAccount);
            ImageView imgCurrentUser = (ImageView) result.findViewById(R.id.img_current_user);
            CheckBox cb = (CheckBox) result.findViewById(R.id.cb);

            tvAccount.setText(((User) getItem(position)).name);
            // The check box and current-user marker belong to the account-management layout; this
            // chooser shows only the name.
            cb.setVisibility(View.GONE);
            imgCurrentUser.setVisibility(View.GONE);
            return result;
        }
    }
}
