/*
 * Opens the mail list: a container layout holding a ChatFragment created with type 25, under an
 * action bar with up navigation, the chat tab title and a mail icon. Each onCreate reports the
 * opening to StatUtils, recreation included.
 */
package com.talderex.group.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.app.ActionBar;
import com.talderex.group.BaseActivity;
import com.talderex.group.R;
import com.talderex.group.fragment.ChatFragment;
import com.talderex.group.utils.StatUtils;

public class MailsListActivity extends BaseActivity {

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.act_container );
        initActionBar();
        showMailList();
        StatUtils.openMailList( this );
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled( true );
        actionBar.setTitle( R.string.tab_chat );
        actionBar.setIcon( R.drawable.ic_actbar_mail );
    }

    private void showMailList() {
        // The bundle is built before the check and goes unused when a fragment is already present.
        Bundle bundle = new Bundle();
        // list type shown by the chat fragment
        bundle.putInt( "type", 25 );
        FragmentManager fm = getSupportFragmentManager();
        if ( fm.findFragmentById( R.id.container ) != null ) {
            return;
        }
        // instantiate attaches the bundle as the fragment's arguments, which are kept when the
        // fragment is restored, so "type" survives recreation.
        Fragment mailList = Fragment.instantiate( this, ChatFragment.class.getName() , bundle );
        // add only when the container is empty; after recreation the restored fragment is kept
        // in the container.
        fm.beginTransaction().add( R.id.container, mailList ).commit();;
        
    }

}
