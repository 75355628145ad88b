/*
 * Shows a group's name, creation date, owner and member count from the Group parcelable passed as
 * the "group" extra, with the description rendered as clickable links. When the extra has no
 * description, GetGroupTask refetches the whole group by id on a background thread behind a
 * progress dialog, then overwrites every field. Tapping the owner row opens that user's profile
 * and tapping the member row opens the member list; both read groupObject at click time. The up
 * button or a quit broadcast closes the screen, and pause and resume are reported to two analytics
 * agents.
 */
package com.talderex.group.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.talderex.amonsul.MobileStat;
import com.talderex.group.BaseActivity;
import com.talderex.group.GroupApplication;
import com.talderex.group.R;
import com.talderex.group.utils.ErrorHandler;
import com.talderex.group.utils.UIUtils;
import com.talderex.group.utils.Utils;
import com.talderex.group.view.LinkTextView;
import com.talderex.model.group.Group;
import com.umeng.analytics.MobclickAgent;

public class GroupDescActivity extends BaseActivity {
	
	private ProgressDialog dialog;
	private GetGroupTask getGroupTask;
	/**
	 * Starts as an empty Group only until onCreate swaps in the intent extra. The click listeners
	 * and the background task read this field when they run, so they see the extra, not this
	 * placeholder.
	 */
	private Group groupObject = new Group();
	private TextView tvGroupName;
	private TextView tvCreateDate;
	private TextView tvGroupOwner;
	private TextView tvGroupMember; 
	private RelativeLayout rlGroupOwner;
	private RelativeLayout rlGroupMember;
	private LinkTextView tvResume;
	
	@Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.act_group_resume );
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        getSupportActionBar().setIcon( R.drawable.ic_actbar_logo );
        getSupportActionBar().setTitle(getString(R.string.actionbar_menu_group_resume));
        tvResume     = (LinkTextView)findViewById(R.id.groupResume);
        tvCreateDate = (TextView) findViewById( R.id.create_date );
        tvGroupOwner = (TextView) findViewById( R.id.group_owner );
        tvGroupMember= (TextView) findViewById( R.id.group_member );
        rlGroupOwner = (RelativeLayout) findViewById( R.id.rl_group_owner);
        rlGroupMember= (RelativeLayout) findViewById( R.id.rl_group_member);
        tvGroupName  = (TextView) findViewById( R.id.group_name);
        rlGroupMember.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick( View arg0 ) {
				// Any exception from starting the member list is printed and swallowed, leaving
				// the screen as it is.
				try {
					UIUtils.startGroupMemberActivity( GroupDescActivity.this , groupObject );
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} );
        
        rlGroupOwner.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick( View arg0 ) {
				try {
					UIUtils.showProfile( GroupDescActivity.this , groupObject.owner );
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		});
        dialog = new ProgressDialog(this);
        dialog.setMessage( getString(R.string.processing) );  
        groupObject = getIntent().getParcelableExtra("group");
        tvGroupName.setText( groupObject.name );
        // The extra's creation date is formatted here, the same way as on the refetch path.
        tvCreateDate.setText( Utils.makeDateTimeString( groupObject.created , false ) );
        tvGroupOwner.setText( groupObject.owner.name );
        tvGroupMember.setText( String.valueOf( groupObject.memberCount ) );
        String desc = groupObject.desc;
        // A null or empty description is treated as an incomplete extra: the dialog is shown
        // before the task fetches the full group. Otherwise the text is linkified directly.
        if( desc == null || desc.equals("") ) {
        	dialog.show();
        	getGroupTask = new GetGroupTask();
        	getGroupTask.execute();
        } else {
        	SpannableStringBuilder ssb = new SpannableStringBuilder( desc );
    		tvResume.addLinks( ssb );
    		// Adds 5 extra pixels between lines with a multiplier of 1. Only this local path sets
    		// the spacing; the refetch path keeps the default.
    		tvResume.setLineSpacing( 5.f, 1.f );
    		tvResume.setMovementMethod( LinkMovementMethod.getInstance() );
        }
       
    }

	@Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean result;
        switch( item.getItemId() ) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected( item );
        }
        return result;
    }

    @Override
    public void doReceive( Intent intent ) {
        super.doReceive( intent );
        // Only the quit action closes this screen; other broadcasts are left to the base class.
        if( intent.getAction().equals( "com.talderex.intent.quit" ) ) {
            finish();
        }
    }
    
    @Override
    public void onPause() {
    	super.onPause();
        // Both analytics agents are paused here and resumed in onResume, so each visible period is
        // bracketed.
        MobclickAgent.onPause( this );
        MobileStat.onPause( this );
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume( this );
        MobileStat.onResume( this );
    }

    @Override
    public void onDestroy() {
        // A load still running must not touch the views and dialog of this closed screen.
        if( getGroupTask != null ) {
            getGroupTask.cancel( true );
        }
        super.onDestroy();
    }
    
    /**
     * Loads the group with the id of the current groupObject. Any failure goes to ErrorHandler and
     * yields null, which onPostExecute treats as nothing new to show.
     */
    public class GetGroupTask extends AsyncTask<Void, Void, Group> {

		@Override
		protected Group doInBackground( Void... arg0 ) {
			Group groupInSyncTask = null;
            try {
            	groupInSyncTask = GroupApplication.getGroupApi().getGroup( groupObject.id );
            } catch( Exception e ) {
                ErrorHandler.handleException( GroupDescActivity.this , e );
            }
			return groupInSyncTask;
		}
    	
		@Override
		protected void onPostExecute(Group result) {
			// On null, the values from the extra stay on screen. On success every field is
			// overwritten, and a null description becomes empty text.
			if( result != null ) {
				SpannableStringBuilder ssb = new SpannableStringBuilder( result.desc == null ? "" : result.desc );
				tvResume.addLinks( ssb );
				tvResume.setMovementMethod( LinkMovementMethod.getInstance() );
				tvGroupName.setText( result.name );
		        tvCreateDate.setText( Utils.makeDateTimeString( result.created , false ) );
		        tvGroupOwner.setText( result.owner.name );
		        tvGroupMember.setText( String.valueOf( result.memberCount ) );
			}
			// Dismissed on both outcomes, since onCreate showed the dialog right before starting
			// this task.
			dialog.dismiss();
		}
    }
}
