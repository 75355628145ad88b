/*
 * Home screen for users without a session: shows the channel list fragment, login and register
 * buttons, and a search and settings menu, and closes on a login or logout broadcast. onCreate
 * sets the layout before ButterKnife.inject so that the buttons exist to be bound.
 */
package com.talderex.group.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.talderex.group.R;
import com.talderex.group.fragment.ChannelFragment;
import com.talderex.group.fragment.LoginDialogFragment;
import com.talderex.group.utils.UIUtils;

public class UnLoginHomeActivity extends BaseHomeActivity {

	private MenuItem mSearch;
	private MenuItem mSetting;

	@InjectView(R.id.btn_login)
	Button mLogin;
	@InjectView(R.id.btn_register)
	Button mRegister;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_unlogin_home);
		ButterKnife.inject(this);
	    enableReceiver();
		showChannel();
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_unlogin_home, menu);
		mSetting = menu.findItem(R.id.menu_setting);
		mSearch = menu.findItem(R.id.menu_search);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
            case R.id.menu_search:
                UIUtils.startSearchActivity(this);
                break;

			case R.id.menu_setting:
                UIUtils.startSettingActivity(this);
				break;
            default:
                break;
		}

		// Handled items still return the base implementation's result.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows ChannelFragment with type argument 0 in the container.
	 */
	private void showChannel() {
		Bundle bundle = new Bundle();
		bundle.putInt("type", 0);
		FragmentManager fm = getSupportFragmentManager();
		// A restored activity already has a fragment in the container, so a second one is not
		// added.
		if (fm.findFragmentById(R.id.container) != null) return;
    	Fragment channelFragment =  Fragment.instantiate(this, ChannelFragment.class.getName(), bundle);
    	fm.beginTransaction().add(R.id.container, channelFragment).commit();	
	}

	@OnClick(R.id.btn_login)
	protected void login() {
		// The login form opens as a dialog fragment tagged "login" over this screen.
		LoginDialogFragment loginFragment = LoginDialogFragment.newInstance(null);
		loginFragment.show(getSupportFragmentManager(), "login");
	}

	@OnClick(R.id.btn_register)
	protected void register() {
        UIUtils.startRegisterActivity(this);
	}

    @Override
    public void doReceive(Intent intent) {
        super.doReceive(intent);
        String action = intent.getAction();
        // A login or a logout action closes this screen; other actions get only the base handling.
        if(TextUtils.equals(action, "com.talderex.intent.login.in") || TextUtils.equals(action, "com.talderex.intent.logout")){
            finish();
        }
    }
}
