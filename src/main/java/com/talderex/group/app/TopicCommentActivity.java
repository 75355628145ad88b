/*
 * Shows one group topic with its paged comments and the actions a reader, the topic's author or a
 * group admin can take on them. A topic arrives as a parcel, a topic id extra or a link, and
 * GetTopicTask fetches it, builds the list helper and adapter, then starts GetCommentTask.
 * GetCommentTask reads a 100-comment slice from the file cache or the API and cuts one 20-comment
 * page out of it into the shared data list. The page counters currentPage and currentIndex, with
 * last and lastIndex as their rollback copy, are shared by the pull gestures, the arrow buttons,
 * the seek bar and the tasks. Delete, report, lock and like each run their own task, and each
 * starter cancels an earlier run of the same kind first.
 */
package com.talderex.group.app;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.talderex.amonsul.MobileStat;
import com.talderex.api.ApiError;
import com.talderex.api.scope.group.GroupApi;
import com.talderex.group.BaseActivity;
import com.talderex.group.GroupApplication;
import com.talderex.group.R;
import com.talderex.group.adapter.TopicCommentsAdapter;
import com.talderex.group.adapter.TopicCommentsAdapter.VoteInterface;
import com.talderex.group.adapter.helper.HelperViews;
import com.talderex.group.adapter.helper.TopicCommentsListViewHelper;
import com.talderex.group.model.Comment;
import com.talderex.group.model.Comments;
import com.talderex.group.utils.ErrorHandler;
import com.talderex.group.utils.LogUtils;
import com.talderex.group.utils.PreferenceUtils;
import com.talderex.group.utils.StatUtils;
import com.talderex.group.utils.Utils;
import com.talderex.group.view.TopicContentWebview;
import com.talderex.model.Session;
import com.talderex.model.group.Reason;
import com.talderex.model.group.ReportReason;
import com.talderex.model.group.Topic;
import com.talderex.ui.abs.AdvancedShareActionProvider;
import com.google.gson.stream.JsonReader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import natalya.io.FileCache;

import org.json.JSONObject;

/**
 * Pages move in steps of 20 comments, while the cache and the helper's requests work in slices of
 * 100 comments, so five pages share one slice. fixIndex and fixCacheIndex convert an absolute
 * comment index into a slice number and an offset inside it.
 */
public class TopicCommentActivity extends BaseActivity {

	private static final String TAG = "TopicCommentActivity";
	public static final int KIND = 1013;

	private View mProgressBar;
	private Handler handler = new Handler();

	/**
	 * Id of the comment to scroll to, read from the launching intent in onResume; when present,
	 * shouldGoToRef is set and the next comment load locates it.
	 */
	private String refCommentId;
	/**
	 * Absolute offset read from the intent, -1 when absent; GetCommentTask adds the ref comment's
	 * position inside its loaded slice to this value to get the comment's absolute index.
	 */
	private int refStart;
	private String topicId;
	private Topic topic;
	private ListView actualListView;
	private PullToRefreshListView pullToRefreshListView;
	private TopicCommentsAdapter adapter;
	private TopicCommentsListViewHelper helper;
	private ProgressDialog dialog;
	private FrameLayout frlNextPage;
	private ImageView imgNextPage;
	private FrameLayout frlLastPage;
	private ImageView imgLastPage;
	private TextView tvCurrentPage;
	private LinearLayout llTitleHeader;
	private TextView tvHeaderTitle;
	private TextView tvGotoGroup;
	private RelativeLayout rlFooter;
	/**
	 * Raw JSON of the delete reasons as last stored in the file cache; parsed once in onCreate.
	 */
	private String deleteReasonJsonString;
	/**
	 * Raw JSON of the report reasons as last stored in the file cache; parsed once in onCreate.
	 */
	private String reportReasonJsonString;
	private TextView tvOverlayTips;
	private SeekBar seekBar;
	private TextView tvShow;
	private FrameLayout frlHide;
	private RelativeLayout rlFooterBar;

	/**
	 * One-based page number shown to the user; every load cuts page currentPage out of the slice,
	 * so it has to agree with currentIndex.
	 */
	private int currentPage = 1;
	/**
	 * Page and index from before the latest move; GetCommentTask restores them when a load fails,
	 * so the counters point back at the page still on screen.
	 */
	private int last = 1;
	/**
	 * Zero-based absolute offset of the current page's first comment; fixCacheIndex(currentIndex)
	 * picks which cache slice to load.
	 */
	private int currentIndex = 0;
	private int lastIndex;
	/**
	 * True while only the topic author's comments are listed; it also switches the cache key
	 * prefix, so the two listings never share cached slices.
	 */
	private boolean opComment = false;
	private MenuItem shareItem;
	private MenuItem opCommentItem;
	private MenuItem allCommentItem;
	private MenuItem modifyItem;
	private MenuItem deleteItem;
	private MenuItem replyItem;
	private MenuItem lockItem;
	private MenuItem unlockItem;
	private MenuItem reportItem;
	private MenuItem likedItem;
	private MenuItem fontLargeItem;
	private MenuItem fontSmallItem;
	private MenuItem removeLikedItem;
	/**
	 * The whole 100-comment slice that holds the current page, parsed from the file cache or taken
	 * from the API response.
	 */
	private List<Comment> allComments = new ArrayList<Comment>();
	private Comments cachedComments;
	/**
	 * Comments of the page on screen. This same list object is handed to the adapter, so it is
	 * cleared and refilled in place and never replaced.
	 */
	private List<Comment> data = new ArrayList<Comment>();

	private List<String> reasonsTopic;
	private List<String> reasonsComment;
	private List<ReportReason> reportTopicReasons;
	private List<ReportReason> reportCommentReasons;
	private String myId;
	
	private AdvancedShareActionProvider mShareActionProvider;
	
	private DeleteCommentTask deleteCommentTask;
	private DeleteTopicTask deleteTopicTask;
	private GetReasonTask getReasonTask;
	private GetReportReasonTask getReportReasonTask;
	private GetTopicTask getTopicTask;
	private UpdateLikedTask updateLikedTask;
	private GetCommentTask getCommentTask;
	private ReportTask reportTask;
	private LockTask lockTask;
	private DisplayImageOptions options;
	private View headerView;
	private List<Comment> popComments;

	private View popCommentsView;

	/**
	 * Set when the intent names a ref comment and cleared after the first completed comment load,
	 * so later page moves don't jump back to it.
	 */
	private boolean shouldGoToRef = false;
	/**
	 * Chosen in the delete dialog; decides whether DeleteTopicTask calls the delete-and-forbid
	 * endpoint and whether deleteTopic insists on a reason.
	 */
	private boolean forbid = false;
	private boolean liked = false;

	/**
	 * Seek bar units per page: a bar whose maximum is totalPage*20 - 1 maps progress p to page
	 * p/20 + 1.
	 */
	private final int SEEK_BAR_SLICE = 20;

	/**
	 * Becomes true once a topic has loaded, so onResume stops refetching it each time the activity
	 * comes back to the front.
	 */
	private boolean updated = false;
	/**
	 * True when onCreate received no topic parcel, which means the topic must come from an id or a
	 * link.
	 */
	private boolean share = false;
	private boolean isBottom = false;
	private boolean isFlingDown = false;
	private final int FLING_MIN_DISTANCE = 100;
	private final int FLING_MIN_VELOCITY = 100;

	private GroupApi groupApi = GroupApplication.getGroupApi();

	private static final int DIALOG_DELETE = 0;
	private static final int DIALOG_DELETE_REASON_TOPIC = 1;
	private static final int DIALOG_DELETE_REASON_COMMENT = 2;
	private static final int DIALOG_REPORT_TOPIC = 4;
	private static final int DIALOG_REPORT_COMMENT = 5;

	private final int REPORT_TOPIC = 0;
	private final int REPORT_COMMENT = 1;
	private final int COLLECT_COUNT = 50;

	private static final String AT_RE = "<图片\\d+>";
	private static final String D_RE = "\\d+";

	private JSONObject reasonJson;
	/**
	 * Target of the delete or report dialog that is open; kept in fields because the dialog
	 * callbacks fire later and read them back.
	 */
	private String commentId;
	private String commentUserId;
	private int commentIndex;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The indeterminate progress feature must be requested before setContentView, or the
		// window rejects it.
		requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.act_comment);
		getSupportActionBar().setIcon(R.drawable.ic_actbar_logo);
		setSupportProgressBarIndeterminateVisibility(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.topic);
		// A parcel in the intent wins; the saved state only fills in when the intent carried none.
		topic = getIntent().getParcelableExtra("topic_item");
		boolean isPromotion = getIntent().getBooleanExtra("promotion", false);
		if (topic == null && savedInstanceState != null) {
			topic = savedInstanceState.getParcelable("topic_item");
		}
		if (isPromotion) {
			StatUtils.openTopicFromPush(this);
		}
		StatUtils.openTopic(this);
		// Rebuild the menu now that topic may be known, since the visibility rules in
		// onPrepareOptionsMenu depend on it.
		supportInvalidateOptionsMenu();
		pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
		pullToRefreshListView.setPullLabel(
				getString(R.string.pull_up_to_next_page), Mode.PULL_UP_TO_REFRESH);
		pullToRefreshListView.setPullLabel(
				getString(R.string.pull_down_to_pre_page), Mode.PULL_DOWN_TO_REFRESH);
		pullToRefreshListView.setRefreshingLabel("载入中...");
		pullToRefreshListView.setReleaseLabel(
				getString(R.string.release_to_pre_page), Mode.PULL_DOWN_TO_REFRESH);
		pullToRefreshListView.setReleaseLabel(
				getString(R.string.release_to_next_page), Mode.PULL_UP_TO_REFRESH);
		pullToRefreshListView.setVisibility(View.VISIBLE);
		// Pull gestures stay off until fixFootBar learns the page count and picks a mode.
		pullToRefreshListView.setMode(Mode.DISABLED);
		pullToRefreshListView.setShowIndicator(false);
		
		// Pulling down loads the previous page and pulling up loads the next one, both through
		// getMore.
		pullToRefreshListView.setOnRefreshListener(new OnRefreshListener2<ListView>(){

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				getMore(false);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				getMore(true);
			}
		});
		
		actualListView = pullToRefreshListView.getRefreshableView();
		
		// With a parcel the header views can be built at once; otherwise helper stays null and
		// GetTopicTask builds it after the fetch.
		if (topic != null) {
			topicId = topic.id;
			helper = new TopicCommentsListViewHelper(this, topic);
			fillHelperViews();
			if (GroupApplication.getGroupApplication().getAccountController().isLogin()) {
				GroupApplication.getGroupApplication().getTopicController().addRecentOpenTopic(topic);
			}
		}
		share = topic == null;

		// myId stays null without a session, so author checks against it fail for signed-out
		// users.
		if (Session.get(getApp()) != null) {
			myId = String.valueOf(Session.get(getApp()).userId);
		}
		mProgressBar = findViewById(R.id.loading_bar);
		rlFooterBar = (RelativeLayout) findViewById(R.id.footBar);
		// The page footer bar starts hidden and only appears when tvShow is tapped.
		rlFooterBar.setVisibility(View.INVISIBLE);
		tvShow = (TextView) findViewById(R.id.tv_show);
		tvShow.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The bar is made visible when the slide-in starts, so the animation is seen.
				Animation ani = AnimationUtils.loadAnimation(TopicCommentActivity.this, R.anim.push_left_in);
				ani.setAnimationListener(new AnimationListener(){

					@Override
					public void onAnimationStart(Animation animation) {
						rlFooterBar.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationEnd(Animation animation) {}

					@Override
					public void onAnimationRepeat(Animation animation) {}
					
				});
				rlFooterBar.startAnimation(ani);
				rlFooterBar.invalidate();
			}
		});
		frlHide = (FrameLayout) findViewById(R.id.back);
		frlHide.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The bar stays visible through the slide-out and is hidden only when the
				// animation ends.
				Animation ani = AnimationUtils.loadAnimation(TopicCommentActivity.this, R.anim.push_right_out);
				ani.setAnimationListener(new AnimationListener(){

					@Override
					public void onAnimationStart(Animation animation) {}

					@Override
					public void onAnimationEnd(Animation animation) {
						rlFooterBar.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {}
					
				});
				rlFooterBar.startAnimation(ani);
				rlFooterBar.invalidate();
			}
		});
		
		
		rlFooter = (RelativeLayout) findViewById(R.id.rlFooter);
		
		actualListView.setOnScrollListener(new AbsListView.OnScrollListener(){

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any scroll, fling included, hides the footer bar at once, without the slide-out
				// animation.
				if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					if (rlFooterBar != null) {
						rlFooterBar.setVisibility(View.GONE);
					}
				}
			}
			
		});

		llTitleHeader = (LinearLayout) findViewById(R.id.ll_comment_title);

		tvHeaderTitle = (TextView) findViewById(R.id.ll_tv_title);
		tvGotoGroup = (TextView) findViewById(R.id.ll_tv_group);

		tvHeaderTitle.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Tapping the title in the compact header jumps back to page 1, where the full
				// topic header is shown.
				onPageChanged(1);
			}});

		tvGotoGroup.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TopicCommentActivity.this, GroupTopicsActivity.class);
				intent.putExtra("group", topic.group);
				Utils.startActivityAnmiFromLeft(TopicCommentActivity.this, intent);
			}});

		// Seek bar width is 93 percent of the screen width, e.g. (int)(720 * 0.93) = 669 pixels on
		// a 720-pixel screen.
		int w = (int) (Utils.getWidth(this) * 0.93);

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		LayoutParams params = new LayoutParams(w, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.setMargins(0, 5, 0, 5);
		seekBar.setLayoutParams(params);

		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Converts progress into a page: with SEEK_BAR_SLICE at 20, progress 45 gives
				// 45/20 + 1 = page 3. This local shadows the field of the same name, which stays
				// untouched while dragging. The overlay tip shows only while the footer is
				// visible.
				int currentIndex = seekBar.getProgress() / SEEK_BAR_SLICE + 1;
				tvCurrentPage.setText(String.valueOf(currentIndex) + " / " + String.valueOf(helper.getTotalPage()));
				String tips = String.format("第%s页", String.valueOf(currentIndex));
				if (rlFooter.getVisibility() == View.VISIBLE && tvOverlayTips != null) {
					tvOverlayTips.setVisibility(View.VISIBLE);
					tvOverlayTips.setText(tips);
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Only releasing the thumb loads a page; dragging just updates the labels.
				int currentIndex = seekBar.getProgress() / SEEK_BAR_SLICE + 1;
				onPageChanged(currentIndex);
				LogUtils.v(TAG, "SEEK" + currentIndex);
				if (tvOverlayTips != null) {
					tvOverlayTips.setVisibility(View.INVISIBLE);
				}
			}});

		frlLastPage = (FrameLayout) findViewById(R.id.lastPage);
		frlLastPage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getMore(false);
			}
		});

		frlNextPage = (FrameLayout) findViewById(R.id.nextPage);
		frlNextPage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				getMore(true);
			}
		});

		imgLastPage = (ImageView) findViewById(R.id.img_last_page);
		imgNextPage = (ImageView) findViewById(R.id.img_next_page);

		tvCurrentPage = (TextView) findViewById(R.id.currentPage);
		tvOverlayTips = (TextView) findViewById(R.id.overlayTips);

		// One progress dialog is shared by the delete, report and reason steps; LockTask replaces
		// it with a fresh one.
		dialog = new ProgressDialog(this);

		// Delete reasons cached by GetReasonTask are parsed here, so the reason dialogs can open
		// without a request. Lenient parsing accepts the stored string; an empty or missing entry
		// leaves both lists null.
		deleteReasonJsonString = FileCache.getString(getApplicationContext(), "fc_key_reason");
		if (deleteReasonJsonString != null && !deleteReasonJsonString.equals("")) {
			JsonReader reader = new JsonReader(new StringReader(deleteReasonJsonString));
			reader.setLenient(true);
			Reason reason = (Reason) GroupApplication.getApi().getGson()
					.fromJson(reader, Reason.class);
			reasonsTopic = reason.delete_topic_reasons;
			reasonsComment = reason.delete_comment_reasons;
		}

		// Report reasons are loaded the same way; when they stay null, prepareReportTopic and
		// prepareReportComment fetch them first.
		reportReasonJsonString = FileCache.getString(getApplicationContext(), "fc_key_report_reason");
		if (reportReasonJsonString != null && !reportReasonJsonString.equals("")) {
			JsonReader reader = new JsonReader(new StringReader(reportReasonJsonString));
			reader.setLenient(true);
			Reason reason = (Reason) GroupApplication.getApi().getGson()
					.fromJson(reader, Reason.class);
			reportTopicReasons = reason.report_topic_reasons;
			reportCommentReasons = reason.report_comment_reasons;
		}
	}

	/**
	 * A new intent reaching this running activity reloads the topic it names, by id extra or by
	 * link.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleExternalUrl(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobileStat.onResume(this);

		enableReceiver();

		// Runs only until the first topic load succeeds. The parcel's id is preferred, then the id
		// extra, and last a link in the intent data.
		if (!updated) {
			Intent intent = getIntent();

			String topicId = intent.getStringExtra("topic_id");
			refCommentId = intent.getStringExtra("ref_comment_id");

			if (refCommentId != null) {
				shouldGoToRef = true;
			}
			// An intent with no such extra gives -1.
			refStart = intent.getIntExtra("notif_start", -1);

			if (topic != null) {
				genTopicById(topic.id);
			} else if (topicId != null && topicId.length() > 0) {
				genTopicById(topicId);
			} else {
				handleExternalUrl(intent);
			}
		}
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		LogUtils.v(TAG, "onDestroy");
		// disable the receiver
		disableReceiver();

		// Cancel the tasks whose results would otherwise touch views of a destroyed activity.
		if (getCommentTask != null) {
			getCommentTask.cancel(true);
			getCommentTask = null;
		}
		if (getReasonTask != null) {
			getReasonTask.cancel(true);
			getReasonTask = null;
		}
		if (getTopicTask != null) {
			getTopicTask.cancel(true);
			getTopicTask = null;
		}
		// The topic body is shown in a web view inside the header. It is detached, stopped and
		// destroyed so it doesn't outlive the activity, and any failure during this is only
		// printed.
		if (headerView != null) {
    		TopicContentWebview containerWebview = (TopicContentWebview) headerView.findViewById(R.id.container);
    		if (containerWebview != null) {
        		try {
            		((ViewGroup) headerView).removeView(containerWebview);
            		containerWebview.stopLoading();
            		containerWebview.destroyDrawingCache();
            		containerWebview.removeAllViews();
            		containerWebview.destroy();
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
    		}
		}
	}

	/**
	 * An id extra replaces the current topic: helper is dropped and both header views are removed,
	 * so GetTopicTask rebuilds them for the new topic.
	 */
	private void handleExternalUrl(Intent intent) {
		if (intent != null) {
			String topicId = intent.getStringExtra("topic_id");
			if (!TextUtils.isEmpty(topicId)) {
				helper = null;
				if (actualListView != null) {
					if (headerView != null) {
						actualListView.removeHeaderView(headerView);
					}
					if (popCommentsView != null) {
						actualListView.removeHeaderView(popCommentsView);
					}
				}
				genTopicById(topicId);
			} else {
				// Links from other apps: the known topic-path prefix is removed and then every
				// slash, so a link ending in topic/12345/ yields 12345. A link matching neither
				// scheme leaves topicId empty and nothing loads.
				Uri data = intent.getData();
				if (data != null) {
					MobclickAgent.onEvent(TopicCommentActivity.this, "topicCommentComeFromOtherApp");
					MobileStat.onEvent(TopicCommentActivity.this, "topicCommentComeFromOtherApp");
					LogUtils.v(TAG, "uri " + data.toString());
					String uriStr = data.toString();
					if (uriStr.startsWith("http")) {
						String path = data.getPath();
						topicId = path == null ? "" : path.replace("/group/topic/", "").replace("/", "");
					} else if (uriStr.startsWith("doubangroup")) {
						topicId = uriStr.replace("doubangroup://topic/", "");
						topicId = topicId.replace("/", "");
					}
					if (!TextUtils.isEmpty(topicId)) {
						genTopicById(topicId);
					}
				}
			}
		}
	}

	/**
	 * Cancels an earlier fetch so only the newest id writes topic.
	 */
	private void genTopicById(String topicId) {
		if (getTopicTask != null) {
			getTopicTask.cancel(true);
		}
		getTopicTask = new GetTopicTask();
		getTopicTask.execute(topicId);
	}

	/**
	 * Removes the popular-comments header first, so repeated calls never add it twice, and re-adds
	 * it only on page 1 of the full listing when popular comments exist.
	 */
	private void initPopComments() {
		actualListView.removeHeaderView(popCommentsView);
		if (currentPage == 1 && !opComment && popComments != null && !popComments.isEmpty()) {
			try {
				popCommentsView.setVisibility(View.VISIBLE);
				actualListView.addHeaderView(popCommentsView);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		helper.setPopularComments(this);
	}

	/**
	 * Runs inside GetCommentTask's background work. Reads the slice with the given one-based
	 * number from the file cache, under a key that differs for author-only listings, and replaces
	 * allComments with its comments. A blank or missing entry leaves allComments empty, so the
	 * caller falls back to the API data.
	 */
	private void genComments(int index) {
		try {
			String commentsJson = null;
			if (opComment) {
				commentsJson = FileCache.getString(getApp(), "fc_topic_" + topic.id + "op_comment_" + String.valueOf(index));
			} else {
				commentsJson = FileCache.getString(getApp(), "fc_topic_" + topic.id + "comment_" + String.valueOf(index));
			}
			LogUtils.v(TAG, "cache id : " + "fc_topic_" + topic.id + "comment_" + String.valueOf(index));
			if (commentsJson != null && !commentsJson.trim().equals("")) {
				allComments = new ArrayList<Comment>();
				JsonReader reader = new JsonReader(new StringReader(commentsJson));
				reader.setLenient(true);
				cachedComments = (Comments) GroupApplication.getApi().getGson()
						.fromJson(reader, Comments.class);
				allComments.addAll(cachedComments.comments);
			} else {
				allComments = new ArrayList<Comment>();
			}
		} catch (Exception e) {
			ErrorHandler.handleException(this, e);
			e.printStackTrace();
		}
	}

	/**
	 * Offset inside a 100-comment slice: absolute index 240 gives 40.
	 */
	private int fixIndex(int currentIndex) {
		return currentIndex % 100;
	}

	/**
	 * One-based number of the slice that holds an absolute index: 240/100 + 1 = slice 3, which
	 * covers indexes 200 to 299.
	 */
	private int fixCacheIndex(int currentIndex) {
		return currentIndex/100 + 1;
	}

	/**
	 * Takes the header, popular-comments, empty and footer views from helper. The popular-comments
	 * view is kept hidden here and is attached as a header later by GetTopicTask and
	 * initPopComments.
	 */
	private void fillHelperViews() {

		HelperViews views = null;

		if (helper != null) {
			views = helper.getHelperViews();
		}

		if (views != null) {
			View listHeaderView = views.listHeaderView;
			View _popCommentsView = views.popCommentsView;
			
			if (listHeaderView != null) {
				headerView = listHeaderView;
				actualListView.addHeaderView(headerView);
			}
			
			if (_popCommentsView != null) {
				popCommentsView = _popCommentsView;
				popCommentsView.setVisibility(View.GONE);
			}

			View listEmptyView = views.listEmptyView;
			if (listEmptyView != null) {
				actualListView.setEmptyView(listEmptyView);
			}

			View listFooterView = views.listFooterView;
			if (listFooterView != null) {
				actualListView.addFooterView(listFooterView);
			}
		}

	}

	@Override
	public void doReceive(Intent intent) {
		super.doReceive(intent);
		
		if (intent.getAction().equals("com.talderex.intent.refresh_action_bar")) {
			boolean showBar = intent.getBooleanExtra("show_bar", false);
			
			if (topic.author.id.equals(myId)) {
				if (showBar) {
					modifyItem.setVisible(true);
					deleteItem.setVisible(true);
				} else {
					modifyItem.setVisible(true);
					deleteItem.setVisible(false);
				}
			} else if (Utils.isGroupAdmin(topic.group)) {
				modifyItem.setVisible(false);
				deleteItem.setVisible(true);
			} else {
				modifyItem.setVisible(false);
				deleteItem.setVisible(false);
			}
		}
	}

	/**
	 * Shows the shared progress dialog first; DeleteCommentTask dismisses it when it finishes.
	 */
	private void deleteComment(String id, String index, String reason) {
		dialog.setMessage(getString(R.string.deleting));
		dialog.show();

		doDeleteComment(id, index, reason);
	}

	/**
	 * Forbidding requires a non-empty reason and otherwise only shows a toast; a plain delete goes
	 * ahead even with an empty reason.
	 */
	private void deleteTopic(String id, String reason) {
		if (forbid) {
			if (reason != null && !reason.equals("")) {
				doDeleteTopic(id, reason);
			} else {
				Toast.makeText(this, R.string.forbid_reason, Toast.LENGTH_SHORT).show();
			}
		} else {
			doDeleteTopic(id, reason);
		}
	}

	/**
	 * Returns refStart plus the ref comment's position in the list. If the id isn't found the
	 * position stays 0 and the result is refStart itself; with refStart 100 and the comment at
	 * position 35 the result is 135.
	 */
	private int getRefCommentPosition(List<Comment> data) {
		int position = 0;
		int i = 0;
		for (i = 0; i < data.size(); i ++) {
			if (data.get(i).id.equals(refCommentId)) {
				position = i;
				break;
			}
		}
		return refStart + position;
	}

	@Override
	public void enableReceiver() {
		super.enableReceiver();
	}

	@Override
	public IntentFilter makeReceiverFilter() {
		return super.makeReceiverFilter();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobileStat.onPause(this);
	}

	/**
	 * Keeps the loaded topic so onCreate can restore it when the intent carries no parcel.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (topic != null) {
			outState.putParcelable("topic_item", topic);
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Creates every menu item and keeps each in a field; onPrepareOptionsMenu, doReceive, LockTask
	 * and GetCommentTask later toggle their visibility.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.share, menu);

		shareItem = menu.findItem(R.id.menu_item_share);
		// From API 11 on, the share item goes to the overflow menu; below that it is always shown
		// in the bar.
		if (Build.VERSION.SDK_INT >= 11) {
			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		} else {
			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		mShareActionProvider = (AdvancedShareActionProvider) shareItem.getActionProvider();
		mShareActionProvider.removePackage("com.talderex.shuo");

		// The share intent is filled only once the topic is known; GetTopicTask's menu
		// invalidation brings it here again after a fetch.
		if (topic != null) {
			Utils.updateShareIntent(this, mShareActionProvider,
					topic.title,
					topic.content,
					topic.alt,
					Utils.isPublicGroup(topic.group));
		}

		replyItem = menu.add(0, R.id.menu_add, 0, getString(R.string.reply)).setIcon(R.drawable.ic_actbar_reply);
		replyItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		deleteItem = menu.add(0, R.id.menu_delete, 0, getString(R.string.delete));
		deleteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		opCommentItem = menu.add(0, R.id.menu_only, 0, getString(R.string.only_view_lz));
		opCommentItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		allCommentItem = menu.add(0, R.id.menu_all, 0, getString(R.string.not_only_view_lz));
		allCommentItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		likedItem = menu.add(0, R.id.menu_liked, 0, getString(R.string.actionbar_menu_liked));
		likedItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		removeLikedItem = menu.add(0, R.id.menu_remove_liked, 0, getString(R.string.actionbar_menu_remove_liked));
		removeLikedItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		// Only one of the two listing toggles is visible, whichever would switch away from the
		// current listing.
		opCommentItem.setVisible(!opComment);
		allCommentItem.setVisible(opComment);

		modifyItem = menu.add(0, R.id.menu_modify, 0, getString(R.string.modify_topic));
		modifyItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		lockItem = menu.add(0, R.id.menu_lock, 0, getString(R.string.lock_topic));
		lockItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		unlockItem = menu.add(0, R.id.menu_unlock, 0, getString(R.string.unlock_topic));
		unlockItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		reportItem = menu.add(0, R.id.menu_report, 0, getString(R.string.report_topic));
		reportItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		fontLargeItem = menu.add(0, R.id.menu_font_large, 0, getString(R.string.font_large));
		fontLargeItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		fontSmallItem = menu.add(0, R.id.menu_font_small, 0, getString(R.string.font_small));
		fontSmallItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		MenuItem refreshItem = menu.add(0, R.id.menu_refresh, 0, getString(R.string.actionbar_menu_refresh));
		refreshItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Recomputes visibility from the session, topic and liked state each time the menu is
	 * prepared. Authors may always modify but delete only while the topic has no comments; admins
	 * who aren't the author get delete and the lock or unlock entry matching topic.locked; sharing
	 * is offered only for public groups. Signed-out users lose every action including reply, and
	 * any exception hides modify and delete.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		try {
			lockItem.setVisible(false);
			unlockItem.setVisible(false);
			// Text size 1 means large is already chosen, so only the small option is offered, and
			// the other way round.
			if (PreferenceUtils.getTextSize(this) == 1) {
				fontLargeItem.setVisible(false);
				fontSmallItem.setVisible(true);
			} else {
				fontLargeItem.setVisible(true);
				fontSmallItem.setVisible(false);
			}

			Session session = Session.get(getApp());

			if (session != null && session.userId != 0) {
				if (topic != null) {

					if (liked) {
						removeLikedItem.setVisible(true);
						likedItem.setVisible(false);
					} else {
						removeLikedItem.setVisible(false);
						likedItem.setVisible(true);
					}

					if (topic.author.id.equals(myId)) {
						if (topic.commentsCount == 0) {
							modifyItem.setVisible(true);
							deleteItem.setVisible(true);
						} else {
							modifyItem.setVisible(true);
							deleteItem.setVisible(false);
						}
					} else {
						if (Utils.isGroupAdmin(topic.group)) {
							modifyItem.setVisible(false);
							deleteItem.setVisible(true);
							if (topic.locked) {
								lockItem.setVisible(false);
								unlockItem.setVisible(true);
							} else {
								lockItem.setVisible(true);
								unlockItem.setVisible(false);
							}
						} else {
							modifyItem.setVisible(false);
							deleteItem.setVisible(false);
						}
					}

					if (Utils.isPublicGroup(topic.group)) {
						shareItem.setVisible(true);
					} else {
						shareItem.setVisible(false);
					}
				} else {
					reportItem.setVisible(false);
					lockItem.setVisible(false);
					modifyItem.setVisible(false);
					deleteItem.setVisible(false);
				}

			} else {
				modifyItem.setVisible(false);
				deleteItem.setVisible(false);
				likedItem.setVisible(false);
				removeLikedItem.setVisible(false);
				lockItem.setVisible(false);
				unlockItem.setVisible(false);
				reportItem.setVisible(false);
				replyItem.setVisible(false);
			}
		} catch (Exception e) {
			modifyItem.setVisible(false);
			deleteItem.setVisible(false);
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Builds the share payload. Content longer than 47 characters is cut to 47 plus an ellipsis,
	 * so a 100-character body becomes 50 characters. Returns null if building the JSON throws.
	 */
	public JSONObject getTopicShareJSON(Topic topic) {
		try {
			JSONObject action_props = new JSONObject();
			action_props.put("topic_url", topic.alt);
			action_props.put("topic_title", topic.title);
			JSONObject object = new JSONObject();
			object.put("object_kind", KIND);
			object.put("action_props", action_props.toString());
			object.put("name", "小组话题 " + topic.title);
			String topicContent = "";
			if (topic.content != null) {
				if (topic.content.length() > 47) {
					topicContent = new String(topic.content.substring(0, 47) + "...");
				} else {
					topicContent = topic.content;
				}
			}
			object.put("desc", topicContent);
			object.put("href", topic.alt);
			object.put("target_type", "rec");
			object.put("action", 0);
			object.put("properties", "");
			return object;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			MobclickAgent.onEvent(TopicCommentActivity.this, "onRefreshTopic");
			MobileStat.onEvent(TopicCommentActivity.this, "onRefreshTopic");
			// Nothing is shown to refresh until the first topic load has finished.
			if (!updated) {
				break;
			}
			// Refresh deletes the cached slice holding the current page, so the reload keeps the
			// API's fresh comments instead of the stale cache.
			clearCacheOnRefresh(this.currentIndex);
			getComment(this.opComment);
			break;
		case android.R.id.home:
			finish();			
			break;
		case R.id.menu_modify:
			Intent modifyIntent = new Intent(this, NewTopicActivity.class);
			modifyIntent.putExtra("topic_type", 1);
			modifyIntent.putExtra("topic_id", topic.id);
			modifyIntent.putExtra("topic_title", topic.title);
			modifyIntent.putExtra("topic_content", topic.content);
			modifyIntent.putExtra("group_id", topic.group != null ? topic.group.id : null);
			// Request code 1003 is matched in onActivityResult to copy the edited title and
			// content back.
			Utils.startActivityForResultAnmiFromLeft(this, modifyIntent, 1003);
			break;
		case R.id.menu_delete:
			// The author deletes directly with an empty reason after a confirmation; anyone else
			// goes through the delete options dialog.
			if (topic.author.id.equals(myId)) {
	            AlertDialog.Builder builder = new AlertDialog.Builder(this);
	            builder.setMessage(getString(R.string.delete_topic) + " " + topic.title)
	            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
	        	   }
		       })
		       .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   doDeleteTopic(topic.id, "");
		           }
		       }).show();
			} else {
				showDialog(DIALOG_DELETE);
			}
			break;
		case R.id.menu_add:
			// Replying needs an unlocked topic and group membership; each failed check only shows
			// a toast. Request code 1008 brings the posted comment back.
			if (topic != null && topic.group != null) {
				if (topic.locked) {
					Toast.makeText(this, R.string.error_topic_locked, Toast.LENGTH_SHORT).show();
				} else if (Utils.isGroupMember(topic.group)) {
					Intent replyIntent = new Intent(this, ReplyActivity.class);
					replyIntent.putExtra("ref", false);
					replyIntent.putExtra("topic_title", topic.title);
					replyIntent.putExtra("topic_id", topic.id);
					Utils.startActivityForResultAnmiFromLeft(this, replyIntent, 1008);
				} else {
					Toast.makeText(this, R.string.error_no_post_right, Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.menu_only:
			// Switching listings resets paging to page 1 and passes true, so a failed load flips
			// opComment back to the listing still shown.
			if (helper != null) {
				opComment = true;
				currentIndex = 0;
				currentPage = 1;
				last = currentPage;
				lastIndex = currentIndex;
				helper.setOpComment(opComment);
				helper.showHeaderDivider();
				getComment(true);
				StatUtils.authorComments(this);
			}
			rlFooterBar.setVisibility(View.INVISIBLE);
			break;
		case R.id.menu_all:
			if (helper != null) {
				opComment = false;
				currentIndex = 0;
				currentPage = 1;
				last = currentPage;
				lastIndex = currentIndex;
				helper.setOpComment(opComment);
				getComment(true);
				StatUtils.allComments(this);
			}
			rlFooterBar.setVisibility(View.INVISIBLE);
			break;
		case R.id.menu_liked:
			if (topic != null) {
				updateLiked(topic.id, true);
			}
			break;
		case R.id.menu_remove_liked:
			if (topic != null) {
				updateLiked(topic.id, false);
			}
			break;
		case R.id.menu_unlock:
			doLock();
			break;
		case R.id.menu_lock:
			doLock();
			break;
		case R.id.menu_report:
			prepareReportTopic();
			break;
		case R.id.menu_font_large:
			// Re-setting the adapter rebinds every row with the new text size, and the header's
			// web view reloads the topic body.
			PreferenceUtils.saveTextSize(this, 1);
			actualListView.setAdapter(adapter);
			refreshHeaderView();
			StatUtils.largerFont(this);
			break;
		case R.id.menu_font_small:
			PreferenceUtils.saveTextSize(this, 0);
			actualListView.setAdapter(adapter);
			refreshHeaderView();
			break;
		case R.id.menu_item_share:
			StatUtils.shareTopic(this);
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Lock and unlock share this path; LockTask reads topic.locked to decide which call to make.
	 */
	private void doLock() {
		if (lockTask != null) {
			lockTask.cancel(true);
		}
		lockTask = new LockTask();
		lockTask.execute();
	}

	/**
	 * Reasons are fetched first when none are cached; GetReportReasonTask opens the dialog when
	 * they arrive.
	 */
	public void prepareReportComment(String commentId) {
		this.commentId = commentId;
		if (reportCommentReasons == null || reportCommentReasons.size() == 0) {
			getReportReason(DIALOG_REPORT_COMMENT);
		} else {
			showDialog(DIALOG_REPORT_COMMENT);
		}
	}

	public void prepareReportTopic() {
		if (reportTopicReasons == null || reportTopicReasons.size() == 0) {
			getReportReason(DIALOG_REPORT_TOPIC);
		} else {
			showDialog(DIALOG_REPORT_TOPIC);
		}
	}

	/**
	 * Stores the target comment in fields, then asks for confirmation before any reason dialog or
	 * request.
	 */
	public void prepareDeleteComment(String commentId, int commentPosition, String commentUserId, final boolean showDialog) {
		this.commentId = commentId;
		this.commentIndex = commentPosition;
		this.commentUserId = commentUserId;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.delete_comment_tips))
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int id) {
           }
        })
        .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int id) {
        	   // Deleting another user's comment with showDialog set needs a reason; deleting
        	   // one's own comment, or with showDialog false, sends an empty reason.
        	   if (showDialog && !String.valueOf(Session.get(getApp()).userId).equals(TopicCommentActivity.this.commentUserId)) {
        		   if (reasonJson == null) {
					   getReason(DIALOG_DELETE_REASON_COMMENT);
				   } else {
					   showDialog(DIALOG_DELETE_REASON_COMMENT);
				   }
        	   } else {
        		   deleteComment(TopicCommentActivity.this.commentId, String.valueOf(TopicCommentActivity.this.commentIndex), "");
        	   }
           }
        }).show();
	}

	/**
	 * Cancels any earlier report so only one report request runs; ReportTask dismisses the
	 * progress dialog.
	 */
	public void doCommentReport(String reason, String commentId) {
		dialog.setMessage(getString(R.string.reporting));
        dialog.show();
        if (reportTask != null) {
        	reportTask.cancel(true);
        }
        reportTask = new ReportTask(reason, commentId);
        reportTask.execute(REPORT_COMMENT);
	}

	private void doTopicReport(String reason) {
		dialog.setMessage(getString(R.string.reporting));
        dialog.show();
        if (reportTask != null) {
        	reportTask.cancel(true);
        }
        reportTask = new ReportTask(reason, "");
        reportTask.execute(REPORT_TOPIC);
	}

	/**
	 * Deletes the slice holding the given index under the same key genComments reads; index 240 in
	 * the full listing removes slice 3.
	 */
	private void clearCacheOnRefresh(int currentIndex) {
		int cacheIndex = fixCacheIndex(currentIndex);
		String id = "fc_topic_" + topic.id + (opComment ? "op_comment_":"comment_") + cacheIndex;
		FileCache.delete(getApp(), id);
	}
	
	/**
	 * Only successful results are handled: 1003 returns an edited topic, 1008 a newly posted
	 * comment.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	if (resultCode == RESULT_OK) {
    		if (requestCode == 1003) {
    			try {
					Topic newTopic = intent.getParcelableExtra("topic_item");
					// The edited title and content are copied into the shared topic object, then
					// the header's title and web view are refreshed; failures are printed and the
					// screen keeps its old text.
					topic.title = newTopic.title;
					topic.content = newTopic.content;
					TextView tvTopicTitle = (TextView) headerView.findViewById(R.id.topic_title);
					tvTopicTitle.setText(topic.title);
					TopicContentWebview containerWebview = (TopicContentWebview) headerView.findViewById(R.id.container);
					try {
						containerWebview.setTopicContent(topic);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
    		} else if (requestCode == 1008) {
    			Comment comment = intent.getParcelableExtra("comment");
    			// The new reply is appended to the page on screen without reloading, and the
    			// helper's comment count and the footer bar are updated to match.
    			data.add(comment);
    			if (helper != null && adapter != null) {
    				helper.addCommentsCount();
    				onCommentsLoaded(currentPage);
        	        adapter.notifyDataSetChanged();
    			}
    			new AddCommentIOTask().execute();
    		}
    	}
    }

	/**
	 * The activity keeps each managed dialog after it is first created, so this runs once per id
	 * and later showDialog calls reuse the titles and choice lists built here. Each choice dialog
	 * preselects item 0, matching ChoiceOnClickListener's starting choice.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		// Dialog content is at least 90 percent of the screen width.
		int realW = (int) (Utils.getWidth(this) * 0.9);

		Dialog deleteDialog = null;

		final ChoiceOnClickListener listener = new ChoiceOnClickListener();
		LayoutInflater inflater = LayoutInflater.from(this);
		Builder builder = new AlertDialog.Builder(this);

		String selected;
		String str;
		switch(id) {
		case DIALOG_DELETE:
			View layout = inflater.inflate(R.layout.ll_delete, null);
			layout.setMinimumWidth(realW);

			TextView tvDeleteAndForbid = (TextView) layout.findViewById(R.id.delete_and_forbid);
			TextView tvDeleteOnly = (TextView) layout.findViewById(R.id.delete_only);

			// Delete-and-forbid is offered to group admins only; anyone else gets a toast and
			// nothing more happens.
			tvDeleteAndForbid.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dismissDialog(DIALOG_DELETE);
					if (Utils.isGroupAdmin(topic.group)) {
						forbid = true;
						dismissDialog(DIALOG_DELETE);
						dialog.setMessage(getString(R.string.processing));
						dialog.show();
						// Reasons must be loaded before the reason dialog can be built; when they
						// are fetched, GetReasonTask dismisses the progress and opens the dialog.
						if (reasonJson == null) {
							getReason(DIALOG_DELETE_REASON_TOPIC);
						} else {
							dialog.dismiss();
							showDialog(DIALOG_DELETE_REASON_TOPIC);
						}
					} else {
						Toast.makeText(TopicCommentActivity.this, R.string.error_no_right, Toast.LENGTH_SHORT).show();
					}
				}
			});

			tvDeleteOnly.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// A plain delete clears forbid, so deleteTopic accepts any reason and
					// DeleteTopicTask uses the plain endpoint.
					forbid = false;
					dismissDialog(DIALOG_DELETE);
					dialog.setMessage(getString(R.string.processing));
					dialog.show();
					if (reasonJson == null) {
						getReason(DIALOG_DELETE_REASON_TOPIC);
					} else {
						dialog.dismiss();
						showDialog(DIALOG_DELETE_REASON_TOPIC);
					}
				}
			});

			builder.setTitle(R.string.delete_topic);

			deleteDialog = new Dialog(this, R.style.Dialog);
			deleteDialog.setContentView(layout);
			break;
		case DIALOG_DELETE_REASON_TOPIC:
			// Titles quote at most the first 10 characters: a 25-character title shows its first
			// 10 characters plus an ellipsis.
			selected = topic.title;
			if (topic.title.length() > 10) {
				selected = topic.title.substring(0, 10) + "...";
			}
			builder.setTitle(getString(R.string.delete_topic) + " " + selected);
			builder.setSingleChoiceItems(reasonsTopic.toArray(new String[reasonsTopic.size()]),
					0, listener);
			builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					int index = listener.getChoice();
					// The reason text itself is sent for topic deletion.
					String reason_d = reasonsTopic.get(index);
					deleteTopic(topic.id, reason_d);
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dismissDialog(DIALOG_DELETE_REASON_TOPIC);
				}
			});

			deleteDialog = builder.create();
			break;
		case DIALOG_DELETE_REASON_COMMENT:
			// Reads the comment at commentIndex on the current page, which prepareDeleteComment
			// stored before the dialog was requested.
			Comment comment = data.get(commentIndex);
			selected = comment.text;
			if (comment.text.length() > 10) {
				selected = comment.text.substring(0, 10) + "...";
			}
			builder.setTitle(getString(R.string.delete_comment) + " " + selected);
			builder.setSingleChoiceItems(reasonsComment.toArray(new String[reasonsComment.size()]),
					0, listener);
			builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					int index = listener.getChoice();
					String reason_d = reasonsComment.get(index);
					deleteComment(commentId, String.valueOf(commentIndex), reason_d);
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dismissDialog(DIALOG_DELETE_REASON_COMMENT);
				}
			});

			deleteDialog = builder.create();
			break;
		case DIALOG_REPORT_TOPIC:
			str = topic.title;
			if (topic.title.length() > 10) {
				str = topic.title.substring(0, 10) + "...";
			}
			builder.setTitle(getString(R.string.report_topic) + " " + str);
			String[] choices_topic = new String[reportTopicReasons.size()];
			for (int i = 0 ; i < reportTopicReasons.size() ; i++) {
				choices_topic[i] = reportTopicReasons.get(i).value;
			}
			builder.setSingleChoiceItems(choices_topic, 0, listener);
			builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					int index = listener.getChoice();
					// Reports send the chosen reason's id, while the list shows its value text.
					String reportReasonId = reportTopicReasons.get(index).id;
					doTopicReport(reportReasonId);
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dismissDialog(DIALOG_REPORT_TOPIC);
				}
			});

			deleteDialog = builder.create();
			break;
		case DIALOG_REPORT_COMMENT:
			builder.setTitle(getString(R.string.report_comment));
			String[] choices_comment = new String[reportCommentReasons.size()];
			for (int i = 0 ; i < reportCommentReasons.size() ; i++) {
				choices_comment[i] = reportCommentReasons.get(i).value;
			}
			builder.setSingleChoiceItems(choices_comment, 0, listener);
			builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					int index = listener.getChoice();
					String reportReasonId = reportCommentReasons.get(index).id;
					doCommentReport(reportReasonId, commentId);
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dismissDialog(DIALOG_REPORT_COMMENT);
				}
			});

			deleteDialog = builder.create();
			break;
		}

		// Every dialog closes when the user taps outside it.
		deleteDialog.setCanceledOnTouchOutside(true);
		return deleteDialog;
	}

	/**
	 * Saves the page and index for rollback. Next adds 20, so index 40 moves to 60 even when a
	 * delete has shortened the page on screen; previous subtracts 20 and stops at 0. The page
	 * number moves by one either way.
	 */
	private void getMore(boolean isNext) {
		last = currentPage;
		lastIndex = currentIndex;
		if (isNext) {
			currentPage++;
			currentIndex += 20;
		} else {
			currentPage--;
			currentIndex -= 20;
			if (currentIndex < 0) {
				currentIndex = 0;
			}
		}
		getComment(false);
	}

	/**
	 * Cancels any running load so only the latest page request updates the list.
	 */
	private void getComment(boolean changeOpComment) {
		if (getCommentTask != null) {
			getCommentTask.cancel(true);
		}
		setSupportProgressBarIndeterminateVisibility(false);
		getCommentTask = new GetCommentTask(changeOpComment);
		getCommentTask.execute();
	}

	/**
	 * Shows the progress dialog while fetching; option is the dialog id opened once the reasons
	 * arrive.
	 */
	private void getReason(int option) {
    	dialog.setMessage(getString(R.string.getting_reason));
    	dialog.show();
    	if (getReasonTask != null) {
    		getReasonTask.cancel(true);
    	}
    	getReasonTask = new GetReasonTask(option);
    	getReasonTask.execute();
	}

	private void getReportReason(int option) {
		dialog.setMessage(getString(R.string.getting_reason));
		dialog.show();
		if (getReportReasonTask != null) {
			getReportReasonTask.cancel(true);
		}
		getReportReasonTask = new GetReportReasonTask(option);
		getReportReasonTask.execute();
	}

	/**
	 * Cancels an earlier delete before starting; forbid is read by the task when it runs.
	 */
	private void doDeleteTopic(String id, String reason) {
    	if (deleteTopicTask != null) {
    		deleteTopicTask.cancel(true);
    	}
    	deleteTopicTask = new DeleteTopicTask();
    	deleteTopicTask.execute(id, reason);
	}

	/**
	 * The index travels as a string and is parsed back inside the task.
	 */
	private void doDeleteComment(String id, String index, String reason) {
    	if (deleteCommentTask != null) {
    		deleteCommentTask.cancel(true);
    	}
    	deleteCommentTask = new DeleteCommentTask(reason);
    	deleteCommentTask.execute(id, index);
	}

	/**
	 * liked_ chooses between adding and removing the like.
	 */
	private void updateLiked(String id, boolean liked_) {
		if (updateLikedTask != null) {
			updateLikedTask.cancel(true);
		}
		updateLikedTask = new UpdateLikedTask(id, liked_);
		updateLikedTask.execute();
	}

	/**
	 * Resyncs the footer bar and the helper's footer view after the page contents change.
	 */
	private void onCommentsLoaded(int currentPage) {
    	fixFootBar(currentPage);
		helper.changeFooterViewState();
	}

    /**
     * Moving to page 4 saves the old page and index for rollback and sets currentIndex to (4-1)*20
     * = 60. Choosing the page already shown only resyncs the footer bar.
     */
    private void onPageChanged(int currentPage) {
        if (currentPage != this.currentPage) {
    		this.last = this.currentPage;
    		lastIndex = currentIndex;
        	this.currentPage = currentPage;
        	currentIndex = (this.currentPage - 1) * 20;
        	getComment(false);
        } else {
        	fixFootBar(currentPage);
        }
    }

    /**
     * Sets the pull mode, arrows, labels, seek bar and header visibility for the given page. A
     * topic with one page or none disables paging; otherwise page 1 allows pulling up only, a
     * middle page both ways and the last page pulling down only.
     */
    private void fixFootBar(int currentPage) {

        if (helper.getTotalPage() <= 1) {
        	llTitleHeader.setVisibility(View.GONE);
    		tvShow.setVisibility(View.GONE);
			pullToRefreshListView.setMode(Mode.DISABLED);

    		// On a single-page topic the header shows only on page 1; hiding also pushes its
    		// content up with a huge negative top padding once it has been laid out.
    		if (helper.headerView != null) {
        		if (currentPage > 1) {
                	int headerHeight = helper.headerView.getHeight();
                	if (headerHeight > 0) {
    	            	helper.headerView.setPadding(0, -1000000, 0, 0);
                	}
    	            helper.headerView.setVisibility(View.GONE);
        		} else {
        			helper.headerView.setPadding(0, 0, 0, 0);
        			helper.headerView.setVisibility(View.VISIBLE);
        		}
    		}
    	} else {
    		tvShow.setVisibility(View.VISIBLE);
    		// The compact title header replaces the full topic header on every page after the
    		// first.
    		if (currentPage == 1) {
    			llTitleHeader.setVisibility(View.GONE);
    		} else {
    			llTitleHeader.setVisibility(View.VISIBLE);
    			tvHeaderTitle.setText(topic.title);
    		}
	        boolean enableLastPage = true;
	        boolean enableNextPage = true;

	        if (currentPage == helper.getTotalPage() && currentPage == 1) {
	        	enableLastPage = false;
	        	enableNextPage = false;
		        pullToRefreshListView.setMode(Mode.DISABLED);
	        } else if (currentPage == 1 && currentPage < helper.getTotalPage()) {
	        	enableLastPage = false;
	        	enableNextPage = true;
				pullToRefreshListView.setMode(Mode.PULL_UP_TO_REFRESH);
	        } else if (currentPage < helper.getTotalPage()) {
	        	enableLastPage = true;
	        	enableNextPage = true;
				pullToRefreshListView.setMode(Mode.BOTH);
	        } else {
				pullToRefreshListView.setMode(Mode.PULL_DOWN_TO_REFRESH);
	        	enableLastPage = true;
	        	enableNextPage = false;
	        }

	        frlLastPage.setEnabled(enableLastPage);
	        imgLastPage.setImageResource(enableLastPage ? R.drawable.p_arrow_l : R.drawable.p_arrow_l_unable);

	        frlNextPage.setEnabled(enableNextPage);
	        imgNextPage.setImageResource(enableNextPage ? R.drawable.p_arrow_r : R.drawable.p_arrow_r_unable);

	        tvCurrentPage.setText(String.valueOf(currentPage) + " / " + String.valueOf(helper.getTotalPage()));

	        // The full topic header and the popular comments appear only on page 1.
	        if (currentPage > 1) {
	        	int headerHeight = helper.headerView.getHeight();
	        	if (headerHeight > 0) {
		            helper.headerView.setPadding(0, -1000000, 0, 0);
	        	}
	            helper.headerView.setVisibility(View.GONE);
	            helper.mPopCommentsListView.setVisibility(View.GONE);
    		} else {
    			helper.headerView.setPadding(0, 0, 0, 0);
    			helper.headerView.setVisibility(View.VISIBLE);
    			helper.mPopCommentsListView.setVisibility(View.VISIBLE);
    		}

		      // With 5 pages the bar runs 0 to 99. Page 1 sets 0, a middle page p sets (p-1)*20 +
		      // 10 (page 3 gives 50, which maps back to page 3), and the last page asks for 100,
		      // which the bar clamps to its maximum 99, mapping to page 5.
		      seekBar.setMax(Integer.parseInt(String.valueOf(helper.getTotalPage()))*SEEK_BAR_SLICE - 1);
		      tvShow.setText(String.valueOf(currentPage) + " / " + String.valueOf(helper.getTotalPage()));

		      if (currentPage == 1) {
		    	  seekBar.setProgress(0);
		      } else if (currentPage == Integer.parseInt(String.valueOf(helper.getTotalPage()))) {
		    	  seekBar.setProgress(Integer.parseInt(String.valueOf(helper.getTotalPage()))*SEEK_BAR_SLICE);
		      } else {
		    	  seekBar.setProgress((currentPage - 1) * SEEK_BAR_SLICE + SEEK_BAR_SLICE/2 );
		      }

	        tvOverlayTips.setVisibility(View.GONE);

    	}
    }

    /**
     * Toggles the full-screen loading bar shown while the topic itself is fetched.
     */
    private void showEmptyProgress(boolean show) {
        if (show) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Reloads the topic body into the header's web view, when both exist.
     */
    private void refreshHeaderView() {
    	if (headerView != null && topic != null) {
    		TopicContentWebview containerWebview = (TopicContentWebview) headerView.findViewById(R.id.container);
    		if (containerWebview != null) {
    			containerWebview.setTopicContent(topic);
    		}
    	}
    }

    /**
     * Returns 0 on success and -1 on an API or I/O failure. On success liked is updated, so the
     * next menu preparation swaps the like and unlike entries.
     */
    private class UpdateLikedTask extends AsyncTask<Void, Void, Integer> {

    	private String id;
    	private boolean liked_;

    	public UpdateLikedTask(String id, boolean liked) {
    		this.id = id;
    		this.liked_ = liked;
    	}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				if (liked_) {
					groupApi.addLikedTopic(id);
				} else {
					groupApi.removeLikedTopic(id);
				}
				return 0;
			} catch (ApiError e) {
				e.printStackTrace();
				return -1;
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result == 0) {
				Toast.makeText(TopicCommentActivity.this,
						liked_ ? R.string.liked_success:R.string.remove_liked_success,
						Toast.LENGTH_SHORT).show();
	        	liked = liked_;
	        	if (liked) {
					StatUtils.likeTopic(TopicCommentActivity.this);
	        	} else {
					StatUtils.unlikeTopic(TopicCommentActivity.this);
	        	}
			} else if (result == -1) {
				Toast.makeText(TopicCommentActivity.this,
						liked_ ? R.string.liked_failed:R.string.remove_liked_failed,
						Toast.LENGTH_SHORT).show();
			}
		}
    }

    /**
     * Records the last tapped item of a single-choice dialog; it starts at 0 to match the item
     * each dialog preselects.
     */
    private class ChoiceOnClickListener implements DialogInterface.OnClickListener {
        private int choice = 0;
        @Override
        public void onClick(DialogInterface dialog, int which) {
        	choice = which;
        }

        public int getChoice() {
        	return choice;
        }

    }

    /**
     * Fetches delete reasons. On success they are written to the file cache under the key onCreate
     * reads, the lists are filled and the dialog named by option is shown; on failure only the
     * progress dialog closes.
     */
    public class GetReasonTask extends AsyncTask<Void, Void, Reason> {

    	private int option;

    	public GetReasonTask(int option) {
    		this.option = option;
    	}

		@Override
		protected Reason doInBackground(Void... params) {
			try {
				return groupApi.getDeleteReason();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(Reason result) {
			dialog.dismiss();
			if (result != null) {
				FileCache.set(getApplicationContext(), "fc_key_reason", result.jsonString(), 604800L);
				reasonsTopic = result.delete_topic_reasons;
				reasonsComment = result.delete_comment_reasons;
				reportTopicReasons = result.report_topic_reasons;
				MobclickAgent.onEvent(TopicCommentActivity.this, "deleteReason");
				MobileStat.onEvent(TopicCommentActivity.this, "deleteReason");

				showDialog(option);
			}
		}
    }

    /**
     * Fetches report reasons and behaves like GetReasonTask, but stores under the report key and
     * fills the two report lists.
     */
    public class GetReportReasonTask extends AsyncTask<Void, Void, Reason> {

		private int option;

		public GetReportReasonTask(int option) {
			this.option = option;
		}

		@Override
		protected Reason doInBackground(Void... params) {
			try {
				return groupApi.getReportReason();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(Reason result) {
			dialog.dismiss();
			if (result != null) {
				FileCache.set(getApplicationContext(), "fc_key_report_reason", result.jsonString(), 604800L);
				reportTopicReasons = result.report_topic_reasons;
				reportCommentReasons = result.report_comment_reasons;
				MobclickAgent.onEvent(TopicCommentActivity.this, "reportReason");
				MobileStat.onEvent(TopicCommentActivity.this, "reportReason");

				showDialog(option);
			}
		}
	}

    /**
     * changeOpComment marks a load started by switching listings, so a failure can revert
     * opComment.
     */
    public class GetCommentTask extends AsyncTask<Void, Void, List<Comment>> {

		private boolean changeOpComment = false;
    	public GetCommentTask(boolean changeOpComment) {
    		this.changeOpComment = changeOpComment;
    	}

		/**
		 * Both paths ask the helper for the 100-comment slice from the API, keep its popular
		 * comments, and prefer the cached slice when one exists.
		 */
		@Override
		protected List<Comment> doInBackground(Void... params) {
			int start = 0;
			int count = 20;
			int cacheIndex = 0;
			Comments refreshData = null;
			List<Comment> dt = null;
			try {
				// Ref path: with refStart 100 and the comment at position 35 in the slice,
				// currentIndex becomes 135 and the page 135/20 + 1 = 7.
				if (shouldGoToRef) {
					refreshData = helper.getRefreshData(refStart, 100);
					popComments = refreshData.popularComments;
					genComments(refStart / 100 + 1);
					if (allComments.size() == 0) {
						allComments = refreshData.comments;
					}
    				currentIndex = getRefCommentPosition(allComments);
    				last = currentPage;
    				currentPage = currentIndex/count + 1;
				} else {
					// For currentIndex 240, cacheIndex is 200 and slice 3; page 13 gives offset
					// 40. The cached slice is kept unless it is empty or shorter than that offset,
					// in which case the API's comments replace it.
					cacheIndex = (fixCacheIndex(currentIndex) - 1) * 100;
					refreshData = helper.getRefreshData(cacheIndex, 100);
					popComments = refreshData.popularComments;
					genComments(fixCacheIndex(currentIndex));
					int fixedIndex = fixIndex((currentPage - 1) * count);
					if (allComments.size() == 0 || allComments.size() < fixedIndex) {
						LogUtils.v(TAG, "currentIndex : " + String.valueOf(currentIndex));
						allComments = refreshData.comments;
					}
				}
				// Cuts the page out of the slice: offset 40 takes comments 40 to 59; a slice of 50
				// throws and the fallback takes 40 to 49. If the offset is past the end, the
				// fallback throws as well and the outer catch handles it.
				start = fixIndex((currentPage - 1) * count);
				try {
					dt = allComments.subList(start, start + count);
				} catch (IndexOutOfBoundsException e) {
					LogUtils.v(TAG, "allcomments :" + String.valueOf(allComments.size()) + "fixindex : " + String.valueOf(start));
					dt = allComments.subList(start, allComments.size());
				}
				return dt;
			} catch (Exception e) {
				// A load cancelled for a newer one leaves the counters and listing to that one.
				if (isCancelled()) {
					return null;
				}
				if (changeOpComment) {
					opComment = !opComment;
				}
				ErrorHandler.handleException(TopicCommentActivity.this, e);
				if (e instanceof ApiError) {
					if (((ApiError) e).code == 4005) {
						finish();
					}
				}
				currentIndex = lastIndex;
				currentPage = last;
				return null;
			}
		}

		@Override
		protected void onPostExecute(final List<Comment> result) {
			pullToRefreshListView.onRefreshComplete();
			if (result != null) {
				if (result.size() > 0) {
					data.clear();
					data.addAll(result);
					MobclickAgent.onEvent(TopicCommentActivity.this, "comments");
					MobileStat.onEvent(TopicCommentActivity.this, "comments");
					// Row of the ref comment within the page: index 135 on page 7 gives 135 - 120
					// = 15. Selection is posted so it applies after the list has laid out.
					final int refPosition = currentIndex - (currentPage - 1) * 20;
					if (shouldGoToRef) {
						actualListView.post(new Runnable() {
				             public void run() {
				            	 actualListView.setSelection(refPosition);
				             }
				         });
					}
				} else {
					data.clear();
				}
			} else {
				currentIndex = lastIndex;
				currentPage = last;
			}
			// Without helper and adapter there is nothing to show, and the activity closes.
			if (helper != null && adapter != null) {
				onCommentsLoaded(currentPage);
				adapter.notifyDataSetChanged();
				if (result != null && result.size() > 0) {
					 // Scrolls to the top when changing pages or listings, once now and once more
					 // after layout.
					 if (!shouldGoToRef && (currentPage != 1 || changeOpComment)) {
						 actualListView.setSelection(0);
						 actualListView.post(new Runnable() {
					             public void run() {
					            	 actualListView.setSelection(0);
					             }
					         });
					 }
				}
				shouldGoToRef = false;
				TopicCommentActivity.this.setSupportProgressBarIndeterminateVisibility(false);
				if (opCommentItem != null) {
					opCommentItem.setVisible(!opComment);
				}
				if (allCommentItem != null) {
					allCommentItem.setVisible(opComment);
				}
				pullToRefreshListView.onRefreshComplete();
				// Runs last, since it depends on the currentPage and opComment just settled above.
				initPopComments();
			} else {
				finish();
			}
	     }
	}

    /**
     * Parameters are the comment id and its page position as a string. The comment at that
     * position is returned for removal, null on any failure; the page is edited in place and the
     * helper's cache cleared in the background.
     */
    public class DeleteCommentTask extends AsyncTask<String, Void, Comment> {

    	private String reason;

    	public DeleteCommentTask(String reason) {
    		this.reason = reason;
    	}

		@Override
		protected Comment doInBackground(String... params) {
			try {
				groupApi.deleteComment(topic.id, params[0], reason);
				return data.get(Integer.parseInt(params[1]));
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(Comment result) {
			if (result != null) {
				Toast.makeText(TopicCommentActivity.this, R.string.delete_success, Toast.LENGTH_SHORT).show();
				data.remove(result);
				helper.deleteCommentsCount();
				onCommentsLoaded(currentPage);
				adapter.notifyDataSetChanged();
				MobclickAgent.onEvent(TopicCommentActivity.this, "onDeleteComment");
				MobileStat.onEvent(TopicCommentActivity.this, "onDeleteComment");
				new ClearCacheTask().execute();
			} else {
				Toast.makeText(TopicCommentActivity.this, R.string.delete_failed, Toast.LENGTH_SHORT).show();
			}
			dialog.dismiss();
		}
	}

    /**
     * Parameters are the topic id and the reason; forbid picks the endpoint. Returns 1 on success
     * and -1 after any exception.
     */
    public class DeleteTopicTask extends AsyncTask<String, Void, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			try {
				if (forbid) {
					groupApi.deleteAndForbid(params[0], params[1]);
				} else {
					groupApi.deleteTopic(params[0], params[1]);
				}
				return 1;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result != -1) {
				Toast.makeText(TopicCommentActivity.this, R.string.delete_success, Toast.LENGTH_SHORT).show();
				// On success the deletion is broadcast with the topic id, and the activity
				// finishes.
				Intent intent = new Intent("com.talderex.intent.topic_delete");
				intent.putExtra("topic_id", topic.id);
				sendBroadcast(intent);
				finish();
				MobclickAgent.onEvent(TopicCommentActivity.this, "onDeleteTopic");
				MobileStat.onEvent(TopicCommentActivity.this, "onDeleteTopic");
				new ClearCacheTask().execute();
			} else {
				Toast.makeText(TopicCommentActivity.this, R.string.delete_failed, Toast.LENGTH_SHORT).show();
			}
			dialog.dismiss();
		}
	}

    /**
     * The first parameter picks the target: REPORT_TOPIC reports the topic, any other value
     * reports commentID. A failure shows no toast; the progress dialog closes either way.
     */
    public class ReportTask extends AsyncTask<Integer, Void, Integer> {

    	private String reason;
    	private String commentID;

    	public ReportTask(String reason, String commentID) {
    		this.reason = reason;
    		this.commentID = commentID;
    	}

		@Override
		protected Integer doInBackground(Integer... params) {
			try {
				if (params[0] == REPORT_TOPIC) {
					groupApi.reportTopic(topic.id, reason);
				} else {
					groupApi.reportComment(topic.id, commentID, reason);
				}
				return 1;
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result != -1) {
				Toast.makeText(TopicCommentActivity.this, R.string.report_success, Toast.LENGTH_SHORT).show();
				StatUtils.reportTopic(TopicCommentActivity.this);
			}
			dialog.dismiss();
		}
	}

    /**
     * A new progress dialog replaces the shared one. The call matching the current state is made,
     * lock or unlock, and on success the local flag flips while the adapter and menu entries
     * follow.
     */
    public class LockTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(TopicCommentActivity.this);
			dialog.setMessage(getString(topic.locked ? R.string.unlocking : R.string.locking));
			dialog.show();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				if (topic.locked) {
					groupApi.unlockTopic(topic.id);					
				} else {
					groupApi.lockTopic(topic.id);					
				}
				return 1;
			} catch (Exception e) {
				ErrorHandler.handleException(TopicCommentActivity.this, e);
				return -1;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result == 1) {
				topic.locked = !topic.locked;
				adapter.setTopic(topic);
				lockItem.setVisible(!topic.locked);
				unlockItem.setVisible(topic.locked);
				Toast.makeText(TopicCommentActivity.this, R.string.operate_success, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(TopicCommentActivity.this, R.string.operate_error, Toast.LENGTH_SHORT).show();
			}
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	}
    
    /**
     * Clears the helper's cached comments off the main thread after a delete; failures are only
     * printed.
     */
    public class ClearCacheTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				helper.clearCache();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
    }
    /**
     * Runs after a reply is posted; its file-cache work stays off the main thread, and any
     * exception is printed and swallowed.
     */
    public class AddCommentIOTask extends AsyncTask<Comment, Void, Void> {

		@Override
		protected Void doInBackground(Comment... params) {
			try {
				FileCache.delete(getApp(), "fc_topic_" + topic.id + "comment_" + String.valueOf(Utils.getInt(getApp(), "topic_comments_max_index" + topic.id)));
				Utils.setInt(getApp(), "topic_comments_max_index", Utils.getInt(getApp(), "topic_comments_max_index" + topic.id) - 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
    }

    /**
     * Fetches the topic by id, writing it straight into the topic field. When a ref comment is
     * pending, the helper's cache is cleared so the following load starts from fresh data.
     */
    public class GetTopicTask extends AsyncTask<String, Void, Topic> {

		@Override
		protected void onPreExecute() {
			showEmptyProgress(true);
		}

		@Override
		protected Topic doInBackground(String... params) {
			try {
				topic = groupApi.getTopic(params[0]);
				if (shouldGoToRef && helper != null) {
					helper.clearCache();
				}
				return topic;
			} catch (Exception e) {
				ErrorHandler.handleException(TopicCommentActivity.this, e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Topic result) {

			if (result != null) {
				// A null helper means the topic came from an id or a link, so the header views are
				// built only now.
				if (helper == null) {
					helper = new TopicCommentsListViewHelper(TopicCommentActivity.this, topic);
					fillHelperViews();
					helper.setTopic(topic);
					if (shouldGoToRef) {
						helper.clearCache();
					}
				} else {
					helper.setTopic(topic);
				}
				helper.setOpComment(opComment);
				helper.setListView(actualListView);
				// The adapter wraps the shared data list, so later in-place edits only need
				// notifyDataSetChanged.
				adapter = new TopicCommentsAdapter(TopicCommentActivity.this, data, topic);
				adapter.setVoteInterface(new VoteInterface() {

					@Override
					public void onVoteSuccess(String commentId) {
						if (helper != null) {
				            helper.startToVoteComment(commentId);
						}
					}
				});
				// The popular-comments view is attached before setAdapter, since older platform
				// versions accept header views only then; initPopComments later removes and
				// re-adds it as needed.
				actualListView.addHeaderView(popCommentsView);
				actualListView.setAdapter(adapter);
				updated = true;
				liked = topic.liked;
				getComment(false);
			} else {
				Toast.makeText(TopicCommentActivity.this, R.string.get_topic_failed, Toast.LENGTH_SHORT).show();
				finish();
			}
			// Rebuilds the menu so the topic-dependent rules and the share intent apply.
			invalidateOptionsMenu();
			showEmptyProgress(false);
		}
    }
}
