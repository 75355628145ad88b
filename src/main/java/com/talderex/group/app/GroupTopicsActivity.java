/*
 * Shows one group's topics. The group id comes from saved state, the launching intent, a link URI
 * or a push extra; GetGroupTask loads the group, and only then are the adapter and list helper
 * built and the list filled. Pull-down reloads the first 20 topics into the shared data list, and
 * pull-up fetches more from its end; both roll the paging cursors back after a failed or empty
 * load. JoinTask sends join, join-request and quit calls, then updates the role, the header and
 * the new-topic button. Broadcasts drop deleted topics or close the screen.
 */
package com.talderex.group.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.talderex.amonsul.MobileStat;
import com.talderex.api.scope.group.GroupApi;
import com.talderex.group.BaseActivity;
import com.talderex.group.GroupApplication;
import com.talderex.group.R;
import com.talderex.group.adapter.GroupTopicAdapter;
import com.talderex.group.adapter.helper.GroupTopicsListViewHelper;
import com.talderex.group.adapter.helper.HelperViews;
import com.talderex.group.model.GroupDB;
import com.talderex.group.model.WrappedTopic;
import com.talderex.group.utils.ErrorHandler;
import com.talderex.group.utils.StatUtils;
import com.talderex.group.utils.Utils;
import com.talderex.model.Session;
import com.talderex.model.group.Group;
import com.talderex.model.group.JoinError;
import com.talderex.model.group.Topic;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GroupTopicsActivity extends BaseActivity implements GroupTopicsListViewHelper.OnHeaderOperation {

	public static final int KIND = 1019;
	@InjectView(R.id.iv_send_new_topic) ImageView mSendNewTopic;
	/**
	 * Static, so its value is shared by every instance of this activity. onGroupInfoLoaded and
	 * JoinTask set it from membership, and refreshSendIcon reads it.
	 */
	private static boolean mShowTopicMenu = false;
	private static final String FROM_SHORTCUT = "from_shortcut";
	@InjectView(R.id.pull_to_refresh_listview)
    PullToRefreshListView pullToRefreshListView;
    private ListView actualListView;
    private ProgressDialog dialog;
    private GroupTopicsListViewHelper helper;
    private GroupTopicAdapter adapter;
    private String myId;
    private String groupId;
    private GroupDB db;
    //分页准备,使用开始位置参数进行刷新
    private int currentPage = 1;
    private int lastPage = 1;//为了回滚使用的last值
    /**
     * Offset into the server's topic list for the next load. onRefresh resets it to 0 and a
     * pull-up sets it to data.size(). lastIndex and lastPage keep the previous values so a failed
     * or empty load can restore them.
     */
    private int currentIndex = 0;
    private int lastIndex;
    /**
     * Passed to GroupTopicAdapter when the group loads. Tasks and broadcasts change this list in
     * place and then call notifyDataSetChanged.
     */
    private List<WrappedTopic> data = new ArrayList<WrappedTopic>();
    private GestureDetectorCompat mDetector; 
    Group groupObject = null;
    /**
     * Batch size for pull-up loads. It starts at 50 and is raised once to 100 when a merge leaves
     * the list size unchanged.
     */
    private int loadMoreCount = 50;
    
    @InjectView(R.id.loading_bar) View loadingView;
    /**
     * The null check covers the field being unset, which is the state the injector's reset leaves
     * it in.
     */
    protected void showLoading( boolean isShown) {
		if( loadingView != null ) {
			if( isShown ) {
				loadingView.setVisibility( View.VISIBLE );
			} else {
				loadingView.setVisibility( View.GONE );
			}
		}
	}
    
	private View headerView;
	private int color;
	private GroupApplication app;
	private String type;
	/**
	 * Stays false until a group has loaded, and while it is false onResume starts a group fetch.
	 * onNewIntent sets it back to false so a new group id gets loaded.
	 */
	private boolean updated = false;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be requested before setContentView so that
		// setSupportProgressBarIndeterminateVisibility can later show or hide the title-bar
		// spinner.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS );
		setContentView(R.layout.view_refreshable_listview);
		 ButterKnife.inject( this );
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.group);
		getSupportActionBar().setIcon(R.drawable.ic_actbar_logo);
		app = GroupApplication.getGroupApplication();
		// Session may be absent when nobody is logged in, which leaves myId null.
		if (Session.get(app) != null) {
			myId = String.valueOf(Session.get(app).userId);
		}
		
		dialog = new ProgressDialog(this);
		// Uses the night background when the 'refresh_night_pattern' preference is 1; any other
		// value, including the default 0, gives the day background.
		color = Utils.getInt(this, "refresh_night_pattern", 0) == 1 ? getResources().getColor(R.color.background_night) : getResources().getColor(R.color.background_day);
        // Saved state takes priority over the intent so a recreated screen keeps the group it
        // showed. onSaveInstanceState writes these keys only once a group has loaded.
        if (savedInstanceState != null) {
        	groupObject = (Group) savedInstanceState.getParcelable("group");
        	groupId = savedInstanceState.getString("group_id");
        } else {
			groupObject = (Group) getIntent().getParcelableExtra("group");
			groupId = getIntent().getStringExtra("group_id");
        }
		pullToRefreshListView.setVisibility(View.VISIBLE);
		// BOTH enables pull-down to refresh and pull-up to load more. Pull-up loads only when the
		// helper exists and reports that it supports pull-up.
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		pullToRefreshListView.setShowIndicator(false);
		pullToRefreshListView.setBackgroundColor(color);
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				onRefresh();
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				if(helper != null && helper.supportPullUpRefresh()){
					onMore();
				}
			}
		});
         
        actualListView = pullToRefreshListView.getRefreshableView();
        actualListView.setBackgroundColor(color);
        
        actualListView.setVisibility(View.VISIBLE);
        actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// List positions count header views. With one header, position 3 maps to data
				// index 2, and clicks on the header or past the data are ignored.
				int i = position - actualListView.getHeaderViewsCount();
				if(i >= 0 && i < data.size())
					helper.onItemClickHandler(parent, view, position, id, data.get(i));
			}
		});

        mDetector = new GestureDetectorCompat( this, new MyGestureListener());
        // Scroll events go to MyGestureListener, whose onScroll returns false, so scrolling is
        // still left to the list.
        actualListView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mDetector.onTouchEvent(event);
			}
		});
        initMenu();
        refreshSendIcon();
	}

	private void initMenu() {
		enableReceiver();
		if( GroupApplication.getGroupApplication().getAccountController().isLogin() ) {
			isShowDefaultMenu( R.id.pivot );
		}
	}

	public void onDestroy() {
		disableReceiver();
		super.onDestroy();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (intent != null) {
			// A shortcut or push relaunch arrives here with the group id in EXTRA_DATA. Clearing
			// groupObject and updated makes the next onResume fetch that group instead of the old
			// one.
			groupId = intent.getStringExtra("com.talderex.group.EXTRA_DATA");
			groupObject = null;
			updated = false;
		}
	}
	
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobileStat.onResume(this);
		enableReceiver();
		refreshSendIcon();
		Intent intentData = getIntent();
		// Sources are tried in this order: a loaded or saved Group, an explicit group id, a view
		// URI, then a push extra. Once a group has loaded, updated skips all of them.
		if(!updated){
			if (groupObject != null) {
				try {
					new GetGroupTask().execute(groupObject.id);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (groupId != null && !groupId.equals("") ) {
				new GetGroupTask().execute(groupId);
			} else {
				Uri data = intentData.getData();
				if( data != null ) {
					MobclickAgent.onEvent(this,"groupTopicsComeFromOtherApp");
					MobileStat.onEvent(this,"groupTopicsComeFromOtherApp");
					String groupIdOfOtherApp = "";
					String dataString = data.toString();
					// For an http link, '/group/' and then every slash are removed from the path,
					// so /group/abc/ gives abc. The app's own scheme has its prefix and slashes
					// removed from the whole string in the same way.
					if (dataString.startsWith("http")) {
						String path = data.getPath();
						groupIdOfOtherApp = path == null ? "" : path.replace("/group/", "").replace("/", "");
					} else if (dataString.startsWith("doubangroup")) {
						groupIdOfOtherApp = dataString.replace("doubangroup://group/", "").replace("/", "");
					}
					if (!TextUtils.isEmpty(groupIdOfOtherApp)) {
						// Removes a header left from a previous group before the new group's
						// helper adds its own.
						if (headerView != null && actualListView != null) {
							actualListView.removeHeaderView(headerView);
							headerView = null;
						}
						new GetGroupTask().execute(groupIdOfOtherApp);
					}
					// Returns so that a URI launch never falls through to the push extra, even
					// when no id could be parsed.
					return;
				}
				String groupPushId = intentData.getStringExtra("com.talderex.group.EXTRA_DATA");
				if (!TextUtils.isEmpty(groupPushId)){
					new GetGroupTask().execute(groupPushId);
					return;
				}
			}
		}
		invalidateOptionsMenu();
	}
	
	/**
	 * Swaps any existing header for the helper's header and sets the helper's empty view; nothing
	 * happens if the helper or its views are absent. onGroupInfoLoaded calls it before setAdapter.
	 */
	private void fillHelperViews(){
		HelperViews helperViews = null;
		if (helper != null) {
			helperViews = helper.getHelperViews();
		}
		if (helperViews != null) {
			if (headerView != null) {
				actualListView.removeHeaderView(headerView);
			}
			headerView = helperViews.listHeaderView;
			actualListView.addHeaderView(headerView);
			View emptyView = helperViews.listEmptyView;
			if (emptyView != null) {
				actualListView.setEmptyView(emptyView);
			}
		}
	}
	
	@Override
	public void onJoined() {
		if (groupObject != null) {
			if ("R".equals(groupObject.joinType)) {
				applyToJoin();
			} else {
				doJoin("A","");
			}
		}
	}

	@Override
	public void onClickMore() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String[] stringsArr = new String[]{getString(R.string.actionbar_menu_quit),getString(R.string.actionbar_menu_shortcut)};
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
                switch (which){
                case 0:
                	if( Utils.isGroupAdmin( groupObject ) ) {
                		Toast.makeText(GroupTopicsActivity.this, R.string.quit_group_failed, Toast.LENGTH_SHORT).show();
                		break;
                	} else {
                		confirmQuit();
                	}
                    break;
                case 1:
                	createShortcutOnDesktop();
                    break;
                default:
                    break;
                }
            }
        };  
		builder.setItems(stringsArr,listener).show();
	}
	
	/**
	 * Only the positive button sends the quit ('Q') request; cancel just closes the dialog.
	 */
	private void confirmQuit() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.quit_tips))
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
			}
		})
		.setPositiveButton(R.string.actionbar_menu_quit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				doJoin("Q","");
			}
		})
		.show();
	}

	@Override
	public void doReceive(Intent receiverIntent) {
		super.doReceive(receiverIntent);
		String action = receiverIntent.getAction();
		if (receiverIntent.getAction().equals("com.talderex.intent.topic_delete")) {
			Iterator<WrappedTopic> itr = data.iterator();
			while (itr.hasNext()) {
				WrappedTopic next = itr.next();
				if (next.topic.id.equals(receiverIntent.getStringExtra("topic_id"))) {
					itr.remove();
					break;
				}
			}
			adapter.notifyDataSetChanged();
		} else if (action.equals("com.talderex.intent.quit")) {
			finish();
		}
	}
	
	@Override
	public IntentFilter makeReceiverFilter() {
		return super.makeReceiverFilter();
	}
	
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobileStat.onPause(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		if (groupObject != null) {
			outState.putParcelable("group", groupObject);
			outState.putString("group_id", groupId);
		}

		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Shows the new-topic button only when posting is allowed and a group is loaded. A click opens
	 * NewTopicActivity for this group, and onActivityResult handles what it returns.
	 */
	private void refreshSendIcon(){
		mSendNewTopic.setVisibility(mShowTopicMenu && groupObject != null ? View.VISIBLE : View.GONE);
		mSendNewTopic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentNewTopic = new Intent(GroupTopicsActivity.this, NewTopicActivity.class);
				intentNewTopic.putExtra("group_id", groupObject.id);
				Utils.startActivityForResultAnmiFromLeft( GroupTopicsActivity.this, intentNewTopic, 1002  );
			}
		});
	}
    /**
     * Keeps the progress dialog in the shared dialog field until JoinTask's onPostExecute
     * dismisses it. type is 'A', 'R' or 'Q', and groupObject must already be loaded because its id
     * is read here.
     */
    private void doJoin(String type,String reason) {
		dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.processing));
		dialog.show();
		new JoinTask(reason).execute(groupObject.id,type);
	}

	protected void applyToJoin() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View layout = inflater.inflate(R.layout.ll_join_reason,null);
		final EditText reason = (EditText) layout.findViewById(R.id.reason);
		builder.setPositiveButton(R.string.join_review, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// An empty reason sends no request and only shows a toast.
				if (!reason.getText().toString().equals("")) {
					doJoin("R",reason.getText().toString());
				} else {
					Toast.makeText(GroupTopicsActivity.this, R.string.request_reason_can_not_be_empty, Toast.LENGTH_SHORT).show();
				}
			}
		});
		builder.setTitle(getString(R.string.join_review_tips));
		builder.setView(layout);
		Dialog dialogReason = builder.create();
		dialogReason.show();		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// Any OK result is read as a new topic from 'topic_item' and placed first in the list.
		// Exceptions from reading or adding it are printed and otherwise ignored.
		if (resultCode == RESULT_OK) {
			try {
				Topic newTopic = resultData.getParcelableExtra("topic_item");
				data.add( 0, new WrappedTopic( newTopic ) );
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
    /**
     * Hides the title-bar spinner and closes the shared progress dialog. Both load tasks call it
     * after the list's own onRefreshComplete.
     */
    public void onRefreshComplete() {
    	setSupportProgressBarIndeterminateVisibility(false);
    	if(dialog != null){
    		dialog.dismiss();
    	}
    }


	/**
	 * Reloads the first page by fetching 20 topics from currentIndex, which onRefresh has set to
	 * 0.
	 */
	public class RefreshTask extends AsyncTask<Boolean, Void, List<WrappedTopic>> {
		@Override
		protected void onPreExecute() {
		}
		@Override
		protected List<WrappedTopic> doInBackground(Boolean... params) {
			List<WrappedTopic> refreshData = null;
			try {
				//先记录上一个位置,用于出差数据使用
				lastIndex = currentIndex;
				refreshData = helper.getRefreshData(currentIndex,20);

			} catch (Exception e) {
				e.printStackTrace();
				// After an error the method returns null, which onPostExecute treats as a failed
				// load.
				ErrorHandler.handleException(GroupTopicsActivity.this, e);
			}
			return refreshData;
		}
		@Override
		protected void onPostExecute(List<WrappedTopic> result) {
			showLoading( false );
			// There are three outcomes. A non-empty result replaces the list and scrolls to the
			// top. An empty result clears the list, sets the empty view's text and restores the
			// cursors. A null result keeps the current list and only restores the cursors.
			if (result != null){
				if(result.size()>0){
					data.clear();
					data.addAll(result);
					MobclickAgent.onEvent(GroupTopicsActivity.this,"group_topics");
					MobileStat.onEvent(GroupTopicsActivity.this,"group_topics");
					StatUtils.openGroupTopicList( GroupTopicsActivity.this );
					adapter.notifyDataSetChanged();
					actualListView.setSelection(0);//回到列表顶部


				} else {
					currentIndex = lastIndex;
					data.clear();
					View emptyView = actualListView.getEmptyView();
					if(emptyView!=null){
						TextView tvEmpty= (TextView) emptyView.findViewById(R.id.tvEmpty);
						tvEmpty.setText(R.string.empty_group_topic);
					}
					currentIndex = lastIndex;
					currentPage = lastPage;
					adapter.notifyDataSetChanged();
				}


			}else{
				currentIndex = lastIndex;
				currentPage = lastPage;
			}
			// Both completion calls run for every outcome, ending the pull gesture and the
			// spinner.
			pullToRefreshListView.onRefreshComplete();
			onRefreshComplete();
		}
	}



	// Pull to refresh
    public void onRefresh() {
    	MobclickAgent.onEvent(this,"onRefreshGroupTopic");
    	MobileStat.onEvent(this,"onRefreshGroupTopic");
    	pullToRefreshListView.setRefreshing(false);
    	setSupportProgressBarIndeterminateVisibility(false);
    	//更新设置参数,--在刷新前
    	currentIndex = 0;//重新设置开始部门为重启的0
    	// AsyncTask skips onPostExecute for a task cancelled here, so only the newest reload fills
    	// the list.
    	if(refreshTask!=null){
    		refreshTask.cancel(true);
    	}
    	refreshTask = new RefreshTask();
    	refreshTask.execute();
    }
    private RefreshTask refreshTask;
    // Pull to load more
    public void onMore() {
		setSupportProgressBarIndeterminateVisibility(false);
		if (pullLoadMoreTask != null) {
			pullLoadMoreTask.cancel(true);
		}
		pullLoadMoreTask = new PullToLoadMoreTask();
		pullLoadMoreTask.execute();
    }
    private PullToLoadMoreTask pullLoadMoreTask;

	/**
     * 下来更多获得
     */
    public class PullToLoadMoreTask extends AsyncTask<Boolean, Void, List<WrappedTopic>> {
		@Override
		protected List<WrappedTopic> doInBackground(Boolean... params) {
			List<WrappedTopic> refreshData = null;
			try {
				//先记录上一个位置,用于出差数据使用
                lastIndex = currentIndex;
                lastPage = currentPage;

				// Example: with 40 topics shown on page 1, the cursors become page 2 and index 40,
				// and loadMoreCount topics are requested from offset 40. The old values stay in
				// lastIndex and lastPage for rollback.
				currentPage += 1;
				currentIndex = data.size();
				refreshData = helper.getRefreshData(currentIndex, loadMoreCount);
			} catch (Exception e) {
				ErrorHandler.handleException(GroupTopicsActivity.this, e);
			}
			return refreshData;
		}
		/**
		 * 合并加载结果,没有更多时提示
		 * @param result
		 */
		@Override
		protected void onPostExecute(List<WrappedTopic> result) {
            // Taken before merging so the check below can tell whether the merge changed the list
            // size.
            int lastSize = data.size();
			if(result == null){
                currentIndex = lastIndex;
                currentPage = lastPage;
                pullToRefreshListView.onRefreshComplete();
                onRefreshComplete();
			}else{
				if(result.size() > 0){
                    // Up to 500 topics, the batch is merged through Utils.filterDuplicateTopic. If
                    // the list size still equals lastSize afterwards and the batch size was 50,
                    // later pulls ask for 100. Above 500 topics the batch is appended without
                    // filtering.
                    if(data.size() <= 500){
                        Utils.filterDuplicateTopic(data, result);
                        if(data.size() == lastSize && loadMoreCount == 50){
                            loadMoreCount = 100;
                        }
                    }else{
                        data.addAll(result);
                    }
					adapter.notifyDataSetChanged();
				}else{
                    // An empty batch means there is nothing further, so the cursors roll back and
                    // a toast says so.
                    currentIndex = lastIndex;
                    currentPage = lastPage;
					Toast.makeText(GroupTopicsActivity.this, getString(R.string.no_more), Toast.LENGTH_SHORT).show();
				}
				pullToRefreshListView.onRefreshComplete();
				onRefreshComplete();
			}
		}
	}
    
    private GroupApi gApi = GroupApplication.getGroupApi();
    
    /**
     * params are the group id and a code: 'A' joins, 'R' requests to join with the reason, and 'Q'
     * quits. The matching call name is stored in the activity's type field, which onPostExecute
     * reads to choose the follow-up. Any other code sends nothing and returns null.
     */
    public class JoinTask extends AsyncTask<String, Void, JoinError> {
    	
    	private String reason;
    	
		public JoinTask(String reason) {
			this.reason = reason;
		}

		@Override
		protected JoinError doInBackground(String... params) {
			JoinError joinError = null;
            try {
                if (params[1].equals("A")) {
                    type = "join";
                    joinError = gApi.joinGroup(params[0], type);
                } else if (params[1].equals("R")) {
                    type = "request_join";
                    joinError = gApi.joinGroup(params[0], type, this.reason);
                } else if (params[1].equals("Q")) {
                    type = "quit";
                    joinError = gApi.joinGroup(params[0], type);
                }
			} catch (Exception e) {
				ErrorHandler.handleException(GroupTopicsActivity.this, e);
			}
			return joinError;
		}

		@Override
		protected void onPostExecute(JoinError result) {
			dialog.dismiss();
			// After the dialog closes, a null result (an error or an unknown code) or a missing
			// group does nothing more. A non-empty error string is shown as a toast.
			if (result != null && groupObject!=null) {
				if (result.error != null && !result.error.equals("")) {
					Toast.makeText(GroupTopicsActivity.this, result.error, Toast.LENGTH_SHORT).show();
				} else {
					MobclickAgent.onEvent(GroupTopicsActivity.this,"join_group");
					MobileStat.onEvent(GroupTopicsActivity.this,"join_group");
					// Join and quit change the local role and the posting flag, and a join also
					// deletes cached files through Utils.deleteCacheFiles. A join request only
					// shows a toast and records a stat.
					if (type.equals("join")) {
						groupObject.memberRole = "1001";
						mShowTopicMenu = true;
						Utils.deleteCacheFiles(app);
						Toast.makeText(GroupTopicsActivity.this, R.string.join_group_success, Toast.LENGTH_SHORT).show();
						StatUtils.joinGroup( GroupTopicsActivity.this );
					} else if (type.equals("request_join")) {
						Toast.makeText(GroupTopicsActivity.this, R.string.request_join_group_success, Toast.LENGTH_SHORT).show();
						StatUtils.requestJoinGroup( GroupTopicsActivity.this );
					} else if (type.equals("quit")){
						MobclickAgent.onEvent(GroupTopicsActivity.this,"quit_group");
						MobileStat.onEvent(GroupTopicsActivity.this,"quit_group");
						Toast.makeText(GroupTopicsActivity.this, R.string.quit_group_success, Toast.LENGTH_SHORT).show();
						groupObject.memberRole = "1000";
						mShowTopicMenu = false;
						StatUtils.quitGroup( GroupTopicsActivity.this );
					}
					// Each successful outcome passes the updated group to the helper, rebuilds its
					// header and re-evaluates the new-topic button.
					helper.setGroup(groupObject);
					helper.refreshHeader();
					refreshSendIcon();
				}
			}
		}
    }
    
	/**
	 * Fetches one group by id with the loading bar shown. A null result, including any fetch
	 * error, shows a toast and then closes the screen through onGroupInfoLoaded(null). Only
	 * RefreshTask hides the loading bar again.
	 */
	public class GetGroupTask extends AsyncTask<String, Void, Group> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoading( true );
		}

		@Override
		protected Group doInBackground(String... params) {
			Group group = null;
			try {
				group = gApi.getGroup(params[0]);
			} catch (Exception e) {
				ErrorHandler.handleException(GroupTopicsActivity.this, e);
			}
			return group;
		}

		@Override
		protected void onPostExecute(Group result) {
			if (result != null) {
				onGroupInfoLoaded(result);
			} else {
				Toast.makeText(GroupTopicsActivity.this, R.string.get_group_failed, Toast.LENGTH_SHORT).show();
                onGroupInfoLoaded(null);
			}

		}
	}
    /**
     * Order matters here. The helper must exist and its header must be added before setAdapter,
     * and onRefresh needs both the helper and the adapter because RefreshTask uses them.
     */
    private void onGroupInfoLoaded(Group result){
    	if (result == null) {
    		this.finish();
        } else {
        	try {
	        	if( !Utils.isGroupMember( result ) ) {
	        		StatUtils.openGroupUnjoined( this );
	        	}
				// Set first so that later onResume calls don't fetch the group again.
				updated = true;
				groupObject = result;
				adapter = new GroupTopicAdapter(GroupTopicsActivity.this,data);
		        
		        helper = new GroupTopicsListViewHelper(GroupTopicsActivity.this, groupObject);
		        helper.setOnHeaderOperation(GroupTopicsActivity.this);
		        fillHelperViews();
		        helper.setListView(actualListView);

		        // 初始化界面数据
		        actualListView.setAdapter(adapter);
				onRefresh();
				
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
			try {
				// Posting is allowed only for a logged-in user (userId not 0) who is an admin or a
				// member of this group.
				if (Session.get(app) != null && Session.get(app).userId != 0) {
					if(Utils.isGroupAdmin( groupObject ) || Utils.isGroupMember( groupObject ) ) {
						mShowTopicMenu = true;
					} else {
						mShowTopicMenu = false;
					}
				} else {
					mShowTopicMenu = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    	refreshSendIcon();
    }

    /**
     * Broadcasts the launcher's install-shortcut action with an intent that reopens this activity
     * for the group. Does nothing before a group has loaded.
     */
    private void createShortcutOnDesktop() {
        if (groupObject != null) {
		    Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		    shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, getIntentShortcut()); 
		    shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, groupObject.name);
		    shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,Intent.ShortcutIconResource.fromContext(this, R.drawable.launcher_icon));
		    sendBroadcast(shortcut);
		    Toast.makeText(this, getString(R.string.add_to_desktop_success), Toast.LENGTH_SHORT).show();
		    StatUtils.addToDesktop(this);
        }
	}
	
	private Intent getIntentShortcut(){
		Intent intent = new Intent();
		ComponentName componentName = new ComponentName(getApplicationContext(), GroupTopicsActivity.class);
		intent.setComponent(componentName);
		intent.putExtra("com.talderex.group.EXTRA_DATA", groupObject.id);
		intent.putExtra("type", FROM_SHORTCUT);
		// CLEAR_TOP together with SINGLE_TOP delivers the shortcut to an existing instance through
		// onNewIntent, which reads the EXTRA_DATA id set above.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return intent;
	}
	
	/**
	 * Hides the new-topic button while the finger moves up the list and shows it again when the
	 * finger moves down.
	 */
	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			if( e1 == null || e2 == null ) {
				return false;
			}
			// Distances are measured from the start of the gesture. A drag from y 500 to y 300
			// gives dy 200, an upward move that hides the button; a mostly horizontal drag is
			// ignored.
			float dy = e1.getY() - e2.getY(); 
			float dx = e1.getX() - e2.getX(); 
			if( Math.abs(dx )>Math.abs(dy) ) {
				return false;
			}
			if( dy> 0) {
				if( mSendNewTopic.getVisibility() == View.VISIBLE ) {
					mSendNewTopic.setAnimation( AnimationUtils.loadAnimation(GroupTopicsActivity.this, R.anim.slide_out) );
					mSendNewTopic.setVisibility(View.INVISIBLE);
				}
			} else if( dy < 0 ){
				// Only INVISIBLE, which this listener sets, is shown again. GONE, set by
				// refreshSendIcon when posting isn't allowed, stays hidden.
				if( mSendNewTopic.getVisibility() == View.INVISIBLE ) {
					mSendNewTopic.setAnimation( AnimationUtils.loadAnimation(GroupTopicsActivity.this, R.anim.slide_in) );
					mSendNewTopic.setVisibility(View.VISIBLE);
				}
			}
			return false;
		}
		
	}
}
