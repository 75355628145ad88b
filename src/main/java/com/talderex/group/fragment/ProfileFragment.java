/*
 * Shows a user's profile as a list: a ProfileView header, rows of topic counts and, when a
 * logged-in user views someone else, a footer with mail and follow buttons. The id and User from
 * newInstance are read back in onCreate. Then onActivityCreated loads the profile through
 * TaskController and, for a logged-in viewer, the follow and block state, and the callbacks fill
 * the header and rows. The header's "more" action opens a menu. On one's own profile it offers
 * avatar change, rename and the contacts list; for someone else it offers the web page and, when
 * logged in, block or unblock and follow or unfollow. Each action runs its own SafeAsyncTask that
 * updates the shared mHasFollowed and mHasBlocked flags or the account's current user, and the
 * avatar and name changes reload the profile afterwards.
 */
package com.talderex.group.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.talderex.group.GroupApplication;
import com.talderex.group.R;
import com.talderex.group.app.ImageChooserActivity;
import com.talderex.group.controller.TaskController;
import com.talderex.group.support.SafeAsyncTask.SafeAsyncTask;
import com.talderex.group.utils.ApiUtils;
import com.talderex.group.utils.ErrorHandler;
import com.talderex.group.utils.LogUtils;
import com.talderex.group.utils.StatUtils;
import com.talderex.group.utils.StringUtils;
import com.talderex.group.utils.UIUtils;
import com.talderex.group.utils.Utils;
import com.talderex.group.view.EmptyViewHelper;
import com.talderex.group.view.ProfileFooterView;
import com.talderex.group.view.ProfileView;
import com.talderex.model.group.User;
import com.talderex.model.group.UserProfile;
import com.talderex.ui.adapter.ArrayAdapterCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import natalya.os.TaskExecutor;

public class ProfileFragment extends BaseFragment
		implements View.OnClickListener, ProfileView.OnOperationInterface {
	
	public static final String TAG = ProfileFragment.class.getSimpleName();
	
	/**
	 * Matched in onActivityResult so that only the avatar chooser's result starts an upload.
	 */
	private static final int REQUEST_CHANGE_USER_AVATAR = 122;

	private ColumnsAdapter mAdapter;
	
	private ProfileView mProfileView;
	/**
	 * Cached after the first successful load, so checkUserProfile shows it at once instead of
	 * fetching again when the view is rebuilt on the same instance.
	 */
	private UserProfile mProfile;   //用户个人信息
	
	@InjectView(R.id.list)
	ListView mListView;
	
	@InjectView(R.id.content)
	ViewGroup mContentView;
	
	private EmptyViewHelper mEmptyViewHelper;
	/**
	 * Id of the profile shown, kept as a string; isSelf and isCurrentUser compare it with the
	 * account's numeric id turned into a string.
	 */
	private String mUserId;
	
	/**关注，私信**/
	private ProfileFooterView mProfileFooter;
	
	private Button mMail;
	private Button mFollow;
	private User mUser;
	/**
	 * Both flags start false and are set by GetFollowStatusTask, then flipped by the follow and
	 * block tasks on success; onClickMore reads them to choose both the menu labels and the
	 * actions.
	 */
	private boolean mHasFollowed;  //是否关注了该用户
	private boolean mHasBlocked;   //是否屏蔽了该用户
	/**
	 * Each task field holds only the latest run; the matching start method cancels the previous
	 * instance before replacing it.
	 */
	private FollowTask mFollowTask;
	private UnFollowTask mUnFollowTask;
	private GetFollowStatusTask mGetFollowStatusTask;
	private BlockUserTask mBlockUserTask;
	private UnblockUserTask mUnblockUserTask;
	private UpdateUserAvatarTask mUpdateUserAvatarTask;
	private UpdateUsernameTask mUpdateUsernameTask;
	
	/**
	 * The id and user go into the arguments Bundle, so they are still there when the framework
	 * recreates the fragment, and onCreate reads them back under the same keys.
	 */
	public static ProfileFragment newInstance(String id, User user) {
		ProfileFragment fgt = new ProfileFragment();

		Bundle args = new Bundle();
		args.putParcelable("com.talderex.group.EXTRA_DATA", user);
		args.putString("com.talderex.group.EXTRA_ID", id);

		fgt.setArguments(args);

		return fgt;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		// Without arguments, mUserId and mUser stay null; the mail and follow clicks then do
		// nothing, because onClick checks mUser.
		if (args != null) {
			mUserId = args.getString("com.talderex.group.EXTRA_ID");
			this.mUser = args.getParcelable("com.talderex.group.EXTRA_DATA");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fm_profile, container, false);
		
		// Fills mListView and mContentView through ProfileFragment$$ViewInjector; this must come
		// before the helper and before any show method touches mContentView.
		ButterKnife.inject(this, view);
		
		mEmptyViewHelper = new EmptyViewHelper(getActivity(), view);
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		
		mAdapter = new ColumnsAdapter(getActivity(), new ArrayList<ColumnInfo>());
		
		// header
		mProfileView = (ProfileView) inflater.inflate(R.layout.profile_layout, null);
		mProfileView.setOnOperationInterface(this);
		// The header is added before setAdapter, as older ListView versions require. Passing false
		// makes it unselectable, so item clicks never report it.
		mListView.addHeaderView(mProfileView, null, false);
		
		//关注，私信,判断current user和其他用户
		if(!isCurrentUser() && isLogin()) {
			mProfileFooter = new ProfileFooterView(getActivity());
			mMail = (Button) mProfileFooter.findViewById(R.id.btn_send_mail);
			mFollow = (Button) mProfileFooter.findViewById(R.id.btn_follow);
			// mHasFollowed is still false here, so the button reads "follow" until
			// GetFollowStatusTask answers and calls this again.
			refreshFollowStatus();          //刷新关注状态
			mMail.setOnClickListener(this);
			// A footer added this way carries null data, so a click on it makes getItemAtPosition
			// return null, which onColumnClick ignores.
			mListView.addFooterView(mProfileFooter);
		}
		
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Positions include the header, so the list's own getItemAtPosition is used rather
				// than the adapter's: position 1 is the first column row.
				ColumnInfo info = (ColumnInfo) parent.getItemAtPosition(position);
				
				onColumnClick(info);
			}
		});
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // A cancelled chooser or any other request code is ignored; the chosen file path comes
        // back under the EXTRA_DATA key.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CHANGE_USER_AVATAR) {
        	String fileUrl = data.getStringExtra("com.talderex.group.EXTRA_DATA");
        	startUpdateUserAvatar(fileUrl);
        }
        
    }

	private void onColumnClick(ColumnInfo info) {
		if (info != null) {
			// Passes the row's type number from fillColumns together with the shown user's id.
			UIUtils.startTopicListActivity(getActivity(), info.type, mUserId);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		checkUserProfile();
		// The follow and block state is fetched for any logged-in viewer, including on one's own
		// profile.
		if (GroupApplication.getGroupApplication().getAccountController().isLogin()) {
			initFollowed();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Cancels the TaskController requests made with this fragment as caller, such as the
		// profile load in doGetUserProfile.
		TaskController.getInstance().cancelByCaller(this);
	}

	private void checkUserProfile() {
		if (mProfile != null) {
			onUserProfileReady(mProfile);
		} else {
			onUserProfileNotReady();
			
			doGetUserProfile();
		}
	}

	private void onUserProfileNotReady() {
		showProgress();
	}

	private void onUserProfileReady(UserProfile profile) {
		// The load callback may arrive after the fragment has been detached; in that case the
		// views and the stats call are skipped.
		if (isAdded()) {
			showContent();
			
			setHeader(profile);
			setColumns(profile);
			
            if(isSelf()){
                StatUtils.openMyselfProfile(getActivity());
            }else{
                StatUtils.openOtherProfile(getActivity());
            }
		}
	}

	private void showContent() {
		mContentView.setVisibility(View.VISIBLE);
		mEmptyViewHelper.hideEmptyView();
	}

	private void showProgress() {
		mContentView.setVisibility(View.GONE);
		mEmptyViewHelper.showProgress();
	}

	private void showEmpty() {
		mContentView.setVisibility(View.GONE);
		mEmptyViewHelper.showEmpty();
	}

	private void setHeader(UserProfile profile) {
		mProfileView.setProfile(profile);
	}

	private void setColumns(UserProfile profile) {
		fillColumns(profile);
	}

	private boolean isSelf() {
		// For example, account id 42 becomes "42", which matches an mUserId of "42".
		long currentUserId = getApp().getAccountController().getCurrentUserId();
		
		return StringUtils.nullSafeEquals(String.valueOf(currentUserId), mUserId);
	}

	private void onUserProfileError(Throwable e) {
		ErrorHandler.handleException(getActivity(), e);
		showEmpty();
	}

	/**
	 * Starts the profile request and shows the indicator. On success it caches the profile, saves
	 * its user and fills the screen; on failure it reports the error and shows the empty view.
	 */
	private void doGetUserProfile() {
		TaskExecutor.TaskCallback<UserProfile> callback = new TaskExecutor.SimpleTaskCallback<UserProfile>() {

			@Override
			public void onTaskSuccess(UserProfile profile, Bundle extras,
					Object callbackHandle) {
				super.onTaskSuccess(profile, extras, callbackHandle);
				
				hideProgressIndicator();
				
				if (DEBUG) {
					LogUtils.v(TAG, "doGetUserProfile() profile=" + profile);
				}
				
				// A null profile only hides the indicator, so the content stays hidden behind the
				// progress view set by onUserProfileNotReady.
				if (profile != null) {
					mProfile = profile;
					
					// 保存我的信息
					Utils.saveMyProfile(GroupApplication.getGroupApplication(), profile.user);
					
					onUserProfileReady(profile);
				}
			}

			@Override
			public void onTaskFailure(Throwable e, Bundle extras) {
				super.onTaskFailure(e, extras);
				
				hideProgressIndicator();
				
				if (DEBUG) {
					LogUtils.v(TAG, "doGetUserProfile() onTaskFailure: " + e);
				}
				onUserProfileError(e);
			}
		};
		
		// Passing this as caller ties the request to the cancelByCaller call in onDestroy.
		TaskController.getInstance().doGetUserProfile(mUserId, callback, this);
		
		// The indicator is shown once the request is queued, and both callbacks hide it again.
		showProgressIndicator();
	}

	/**
	 * Builds four rows for one's own profile (created, replied, recommended, liked) and two for
	 * others (recommended, liked); each title is a format string filled with its count, for
	 * example topicCount 3 in the created-topics text.
	 */
	private void fillColumns(UserProfile profile) {
		List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
		
		if (isSelf()) {
			columns.add(new ColumnInfo(6,
					getString(R.string.profile_topics_created_format, profile.topicCount)));
		
			columns.add(new ColumnInfo(15,
					getString(R.string.profile_topics_replied_format, profile.replyTopicCount)));
		}
		
		columns.add(new ColumnInfo(27,
				getString(R.string.profile_topics_recommanded_format, profile.recTopicCount)));
		
		columns.add(new ColumnInfo(24,
				getString(R.string.profile_topics_liked_format, profile.likeTopicCount)));
		
		// Each successful profile load (again after a name or avatar change) replaces the columns
		// shown before.
		mAdapter.clear();
		mAdapter.addAll(columns);
	}

    /**
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {

        // Clicks on the follow button arrive here only after refreshFollowStatus has attached this
        // listener, which happens only in its not-followed branch.
        switch (v.getId()) {
            case R.id.btn_follow:
                // Both actions need the User from the arguments; without it the click does
                // nothing.
                if (mUser != null) {
                    startFollowTask();
                }
                break;
            case R.id.btn_send_mail:
                if (mUser != null) {
                    UIUtils.startDoumailActivity(getActivity(), mUser, true);
                }
                break;
        }
    }

	@Override
	public void onClickMore() {
		
		// Owner menu: which 0 picks a new avatar, 1 renames and 2 opens the contacts list.
		if (isCurrentUser()) {
			AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setItems(
					new String[] { getString(R.string.change_user_avatar), getString(R.string.change_user_name), getString(R.string.contacts_list)},
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								Intent intent = new Intent(getActivity(),ImageChooserActivity.class);
								// The result comes back to onActivityResult with this request
								// code.
								startActivityForResult(intent, REQUEST_CHANGE_USER_AVATAR);
								break;
								
							case 1:
								final EditText userNameText = new EditText(getActivity());
				                new AlertDialog.Builder(getActivity()).setTitle("请输入").setView(userNameText)
				                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				                            @Override
				                            public void onClick(DialogInterface dialog, int which) {
				                                String input = userNameText.getText().toString();
				                                // Empty input shows a toast and sends nothing; the
				                                // dialog still closes, because a positive button
				                                // dismisses it.
				                                if(TextUtils.isEmpty(input)){
				                                    Toast.makeText(getActivity(), getString(R.string.username_not_be_empty), Toast.LENGTH_SHORT).show();
				                                }else{
				                                    startUpdateUsername(input); 
				                                }
				                            }
				                        })
				                        .setNegativeButton(R.string.cancel, null).show();
				                
								break;
								
							case 2:
								UIUtils.startFollowerListActivity(getActivity());
								break;
								
                            default:
							    break;
							}
						}
					}).create();
			alertDialog.show();
		} else {
			String[] items;
			// The labels follow the flags. For example, followed and not blocked gives [site,
			// block, unfollow]. A viewer who is not logged in gets only the site item.
			if(GroupApplication.getGroupApplication().getAccountController().isLogin()) {
				//已经登录
				if(mHasFollowed && mHasBlocked) {
					items  = new String[] {getString(R.string.douban_site), getString(R.string.unblock), getString(R.string.unfollow)};
				} else if(mHasFollowed && !mHasBlocked) {
					items  = new String[] {getString(R.string.douban_site), getString(R.string.block), getString(R.string.unfollow)};
				} else if(!mHasFollowed && mHasBlocked) {
					items  = new String[] {getString(R.string.douban_site), getString(R.string.unblock), getString(R.string.follow)};
				} else {
					items = new String[] {getString(R.string.douban_site), getString(R.string.block), getString(R.string.follow)};
				}
				
			} else {
				items = new String[] {getString(R.string.douban_site)};
			}
			
			AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setItems(
					items,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int which) {
							// Actions re-read the same flags, so each index matches its label:
							// with mHasFollowed true, index 2 unfollows.
							switch (which) {
							case 0:
							   // Opens the page only when mUser has a non-empty alt, but the URL
							   // is built from the base URL and mUser.id, not from alt.
							   if(mUser!=null && !TextUtils.isEmpty(mUser.alt)){
							        StatUtils.analysisGotoWebProfile(getActivity());
							       UIUtils.openWebView(getActivity(), GroupApplication.getBaseUrl() + "/people/"+mUser.id+"/", mUser.name);
							   }
							    
								break;
							case 1:
							    if(mHasBlocked){
							        startUnblockUserTask();
							    }else{
							        startBlockUserTask();
							    }
								break;
							case 2:
							    if(mHasFollowed){
							        startUnFollowTask();
							    }else{
							        startFollowTask();
							    }
								break;

							default:
								break;
							}
						}
					}).create();
			
			alertDialog.show();
		}
	}
	
	/**
	 * Same comparison as isSelf; onViewCreated and onClickMore use this one.
	 */
	private boolean isCurrentUser() {
		return StringUtils.nullSafeEquals(String.valueOf(GroupApplication.getGroupApplication().getAccountController().getCurrentUserId()), mUserId);
	}

    private boolean isLogin() {
        return GroupApplication.getGroupApplication().getAccountController().isLogin();
    }
	
	/**
	 * A profile column list item
	 */
    static class ColumnInfo {
    	/**
    	 * Handed unchanged to startTopicListActivity when the row is clicked.
    	 */
    	public int type;
    	public String title;
    	
    	public ColumnInfo(int type, String title) {
    		this.type = type;
    		this.title = title;
    	}
    }
	
	/**
	 * Shows each ColumnInfo's preformatted title in a one-text row layout.
	 */
	static class ColumnsAdapter extends ArrayAdapterCompat<ColumnInfo> {
		private LayoutInflater mInflater;
		
		@SuppressWarnings("unused")
		private Context mContext;

		public ColumnsAdapter(Context context, List<ColumnInfo> objects) {
			super(context, objects);
			
			mContext = context;
			
			mInflater = LayoutInflater.from(context);
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused and only its text is replaced.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.list_item_profile_column, null);
			}
			
			TextView textView = (TextView) convertView.findViewById(R.id.item_text);
			ColumnInfo info = getItem(position);
			textView.setText(info.title);
			
			return convertView;
		}
	}
	
	/**
	 * Starting again cancels the earlier block request, so at most one tracked run exists.
	 */
	private void startBlockUserTask() {
        if(mBlockUserTask != null) {
            mBlockUserTask.cancel(true);
        }
        mBlockUserTask = new BlockUserTask();
        mBlockUserTask.execute();
    }
    
    private void startUnblockUserTask(){
        if(mUnblockUserTask != null) {
            mUnblockUserTask.cancel(true);
        }
        mUnblockUserTask = new UnblockUserTask();
        mUnblockUserTask.execute();
    }
	
	private void startUpdateUserAvatar(String fileUrl) {
		File avatar;
		
		// A null or empty path returns without starting a task.
		if (!TextUtils.isEmpty(fileUrl)) {
			avatar = new File(fileUrl);
		} else {
			return ;
		}
		
		if (mUpdateUserAvatarTask != null) {
			mUpdateUserAvatarTask.cancel(true);
		}
		
		mUpdateUserAvatarTask = new UpdateUserAvatarTask(avatar);
		mUpdateUserAvatarTask.execute();
	}
	
	private void startUpdateUsername(String name) {
		
		if (mUpdateUsernameTask != null) {
			mUpdateUsernameTask.cancel(true);
		}
		mUpdateUsernameTask = new UpdateUsernameTask(name);
		mUpdateUsernameTask.execute();
	}
	
    private void startFollowTask() {
        if(mFollowTask != null) {
            mFollowTask.cancel(true);
        }
        mFollowTask = new FollowTask();
        mFollowTask.execute();
    }
    
    private void startUnFollowTask() {
        if(mUnFollowTask != null){
            mUnFollowTask.cancel(true);
        }
        mUnFollowTask = new UnFollowTask();
        mUnFollowTask.execute();
    }
    
    /**
     * Sets the follow button's text and colour from mHasFollowed; the button exists only when the
     * footer was created.
     */
    private void refreshFollowStatus() {
        if (mFollow != null) {
            if (mHasFollowed) {
                mFollow.setText(R.string.followed);
                mFollow.setTextColor(getActivity().getResources().getColor(R.color.text_tertiary));
            } else {
                mFollow.setText(R.string.follow);
                mFollow.setTextColor(getActivity().getResources().getColor(R.color.text_primary));
                mFollow.setOnClickListener(this);
            }
        }
    }
    
    /**
     * Cancels any earlier status request, then asks the server whether the viewer follows or
     * blocks mUserId.
     */
    private void initFollowed() {
        if(mGetFollowStatusTask != null) {
            mGetFollowStatusTask.cancel(true);
        }
        
        mGetFollowStatusTask = new GetFollowStatusTask();
        mGetFollowStatusTask.execute();
    }
	
	private class FollowTask extends SafeAsyncTask<Void> {
	    @Override
	    public Void call() throws Exception {	        
	        // Follow and unfollow use mUserId, while the block tasks use mUser.id.
	        ApiUtils.followUser(mUserId);
	        return null;
	    }

	    @Override     
	    protected void onSuccess(final Void result) throws Exception {
	        super.onSuccess(result);

	        StatUtils.follow(getActivity());
            // show followed message
	        Utils.showToast(getActivity(), getString(R.string.follow_success));
            
            // The flag changes only after the server call succeeds, and the button is then redrawn
            // from it.
            mHasFollowed = true;
	        refreshFollowStatus();
	    }

	    @Override
	    protected void onException(final Exception e) throws RuntimeException {
	        super.onException(e); 
	     
		   ErrorHandler.handleException(getActivity(), e);
	    }
	}
	
	private class UnFollowTask extends SafeAsyncTask<Void> {
	    @Override
	    public Void call() throws Exception {
	        ApiUtils.unfollowUser(mUserId);
	        return null;
	    }

	    @Override   
	    protected void onSuccess(final Void result) throws Exception {
	        super.onSuccess(result);
	       
	        StatUtils.unfollow(getActivity());
	        
	        Utils.showToast(getActivity(), getString(R.string.unfollow));
	        mHasFollowed = false;
	        refreshFollowStatus();
	    }

	    @Override
	    protected void onException(final Exception e) throws RuntimeException {
	        super.onException(e);
	        
	        ErrorHandler.handleException(getActivity(), e);
	    }
 }
    
    //获取收听状态
    private class GetFollowStatusTask extends SafeAsyncTask<com.talderex.model.lifestream.User> {
    
        @Override
        public com.talderex.model.lifestream.User call() throws Exception {
            // The returned lifestream User carries isFollowing and isBlocking for the viewer.
            return ApiUtils.GetFollowStatus(mUserId);
        }
    
        @Override
        protected void onSuccess(com.talderex.model.lifestream.User result) throws Exception {
            super.onSuccess(result);
            // A null result keeps the earlier flags, both false unless set before.
            if(result!=null) {
                mHasFollowed = result.isFollowing;
                mHasBlocked = result.isBlocking;
                refreshFollowStatus();
            }
        }
    }

    private class BlockUserTask extends SafeAsyncTask<Void> {
        
        @Override
        public Void call() throws Exception {
            // Uses the id of the User passed to newInstance rather than mUserId.
            ApiUtils.blockUser(mUser.id);
            return null;
        }

        @Override 
        protected void onSuccess(final Void result) throws Exception {
            super.onSuccess(result);
            
            // Only the flag changes: the follow button does not show block state, and the menu
            // reads the flag the next time it opens.
            mHasBlocked = true;
            Utils.showToast(getActivity(), getString(R.string.block));
        }

    }
    
    private class UnblockUserTask extends SafeAsyncTask<Void> {
        
        @Override
        public Void call() throws Exception {
            ApiUtils.trustUser(mUser.id);
            return null;
        }


        @Override 
        protected void onSuccess(final Void result) throws Exception {
            super.onSuccess(result);
           
            mHasBlocked = false;
            Utils.showToast(getActivity(), getString(R.string.unblock));
        }
    
    }
    
    private class UpdateUserAvatarTask extends SafeAsyncTask<User> {
    	private File avatar;
    	
        public UpdateUserAvatarTask(File avatar) {
            this.avatar = avatar;
        }

        @Override
        public User call() throws Exception {
            return ApiUtils.updateUserAvatar(avatar);
        }

        @Override
        protected void onSuccess(final User result) throws Exception {
        	super.onSuccess(result);

            if(result != null) {
                User currentUser = GroupApplication.getGroupApplication().getAccountController().getCurrentUser();
                if(currentUser != null) {
                    // Copies the new avatar URLs into the stored account user, so the account
                    // controller holds the new picture too.
                    currentUser.avatar = result.avatar;
                    currentUser.largeAvatar = result.largeAvatar;
                    GroupApplication.getGroupApplication().getAccountController().updateCurrentUser(currentUser);
                    Toast.makeText(getActivity(), R.string.change_user_info_success, Toast.LENGTH_SHORT).show();
                }
                
            	StatUtils.updateUserAvatar(getActivity());
            	
            	// Reloads the profile so the header shows the new avatar; fillColumns then
            	// replaces the rows.
            	doGetUserProfile();
            }
        }

        @Override
        protected void onException(final Exception e) throws RuntimeException {
        	super.onException(e);
        	
        	ErrorHandler.handleException(getActivity(), e);
        }
    }
    
    /**
     * The result is ignored; success only means the server accepted the new name.
     */
    private class UpdateUsernameTask extends SafeAsyncTask {
    	private String mName;
    	
    	public UpdateUsernameTask(String name) {
    		mName = name;
    	}

        @Override
        public Object call() throws Exception {
            ApiUtils.updateUserName(mName);
            return null;
        }

        @Override
        protected void onSuccess(final Object result) throws Exception {
        	super.onSuccess(result);

        	User user =GroupApplication.getGroupApplication().getAccountController().getCurrentUser();
        	if(user != null) {
        	    // The local name changes only after the server call succeeds, and then the profile
        	    // is reloaded for the header.
        	    user.name = mName;
        	    GroupApplication.getGroupApplication().getAccountController().updateCurrentUser(user);
        	    Toast.makeText(getActivity(), R.string.change_user_info_success, Toast.LENGTH_SHORT).show();
        	}
        	
            
        	StatUtils.updateUserName(getActivity());
        	
        	doGetUserProfile();
        }

        @Override
        protected void onException(final Exception e) throws RuntimeException {
        	super.onException(e);
        	
        	ErrorHandler.handleException(getActivity(), e);
        }
    }
	
}
