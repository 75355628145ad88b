package com.talderex.group.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.talderex.group.BaseActivity;
import com.talderex.group.R;
import com.talderex.group.fragment.JoinedGroupListFragment;

/**
 * Shows the groups joined by the user whose id arrives as "com.talderex.group.EXTRA_DATA".
 */
public class JoinedGroupListActivity extends BaseActivity {

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.joined_group_list );
        initActionBar();
        // Passed on unchanged; a missing extra reaches the fragment as null.
        String userId = getIntent().getStringExtra( "com.talderex.group.EXTRA_DATA" );
        if( savedInstanceState == null ){
            Fragment joinedGroupFragmnet = initFragment( userId );
            showFragment( joinedGroupFragmnet );
        }
    }

    private void initActionBar(){
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        getSupportActionBar().setIcon( R.drawable.ic_actbar_logo );
        getSupportActionBar().setTitle( R.string.profile_joined_group );
    }
    
    private Fragment initFragment( String userId ){
        Bundle bundle = new Bundle();
        String fName = JoinedGroupListFragment.class.getName();
        bundle.putString( "com.talderex.group.EXTRA_DATA", userId );
        // Built through instantiate with an arguments bundle so the system can recreate the
        // fragment with the same user id.
        return Fragment.instantiate( this, fName , bundle );
    }

    private void showFragment( Fragment fragment ){
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Uses add rather than replace; called only on a fresh start, since a recreated
        // activity already has its restored fragment in the container.
        ft.add( R.id.container, fragment );
        ft.commit();
    }
}
