/*
 * Shows one mail conversation between the signed-in user and the target user named in the starting
 * intent, and lets the user send, resend and delete mails and page back through older ones. mData
 * backs the list adapter. The local database mirrors it and is written from the background tasks.
 * On open, local mails are shown first, and the server is asked only when the intent reports
 * unread mails or the local newest id differs from the one the caller passed. Init, refresh, send,
 * resend, delete and unread checks each run as their own task, and starting one cancels the
 * previous task of the same kind.
 */
package com.talderex.group.app;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.talderex.amonsul.MobileStat;
import com.talderex.api.ApiError;
import com.talderex.api.scope.group.MailThreadApi;
import com.talderex.group.BaseActivity;
import com.talderex.group.GroupApplication;
import com.talderex.group.R;
import com.talderex.group.adapter.MailAdapter;
import com.talderex.group.controller.NotificationController;
import com.talderex.group.fragment.CaptchaDialogFragment;
import com.talderex.group.fragment.ProgressDialogFragment;
import com.talderex.group.model.Captcha;
import com.talderex.group.model.GroupDB;
import com.talderex.group.support.SafeAsyncTask.SafeAsyncTask;
import com.talderex.group.utils.ApiUtils;
import com.talderex.group.utils.DateUtils;
import com.talderex.group.utils.ErrorHandler;
import com.talderex.group.utils.StatUtils;
import com.talderex.group.utils.UIUtils;
import com.talderex.group.utils.Utils;
import com.talderex.model.Session;
import com.talderex.model.group.Mail;
import com.talderex.model.group.MailThread;
import com.talderex.model.group.User;
import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import natalya.log.NLog;

public class MailActivity extends BaseActivity implements CaptchaDialogFragment.CaptchaDialogListener {
	private static final String TAG = MailActivity.class.getSimpleName();
	/**
	 * Item id of the menu entry that opens the target user's profile through UIUtils.showProfile
	 * in onMenuItemSelected.
	 */
	private static final int GOTO_DOUBAN_MENU = 1;
	private ListView mAcutalListView;
	private PullToRefreshListView mPullToRefreshListView;
	private MailAdapter mAdapter;
	private MailThreadApi mMailThreadApi;
	private GroupDB mDB;
	private DeleteTask mDeleteTask;
	private List<Mail> mData;
	private SendTask mSendTask;
	private ReSendTask mReSendTask;
	/**
	 * Stays empty unless the intent carries a target user. It keys local mails and the saved draft
	 * together with mCurrentUserId.
	 */
	private String mTargetId = "";
	private String mTargetUserName = "";
	private User mTargetUser;
	private String mCurrentUserId = "";
	private static final int MAIL_CONTENT_INDEX = 0;
	/**
	 * Id of mData's first mail, used as the cursor when asking the server for older mails. It is
	 * "0" when the list is empty and is recomputed after loads, successful sends and deletes.
	 */
	private String mMinMailId;
	private EditText mMailContentEdit;
	private String mMailContent;
	private ImageButton mSendMail;
	private InitTask mInitTask;
	private RefreshTask mRefreshTask;
	private RefreshMailListTask mRefreshMailListTask;
	private boolean mIsCreateMail;
	/**
	 * Unread count from the intent. Zero opens from the local database first, and any other value
	 * goes straight to a server refresh. updateDataBase resets it to zero and clears the thread's
	 * stored unread count the first time it runs.
	 */
	private int mUnreadCount;
	/**
	 * When set, home and back navigate up to the parent activity with a flag instead of finishing.
	 */
	private boolean mIsFromContacts;
	/**
	 * Id of the mail last written into the thread summary by updateMailThread. Each write compares
	 * against it first, so an unchanged last mail causes no write. InitTask compares it with the
	 * local newest id to decide whether to refresh.
	 */
	private String mLastMailId;
	/**
	 * Lets onLoadingComplete call insertSystemNotify only once per activity instance.
	 */
	private boolean mIsFirstTimeShowMails = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The progress feature is requested before setContentView, as the window requires, and is
		// hidden right away. The tasks keep it hidden.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.act_mail);
		setSupportProgressBarIndeterminateVisibility(false);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(R.drawable.ic_actbar_mail);
		Intent intent = getIntent();
		if (intent != null) {
			mTargetUser = intent.getParcelableExtra("target_user");
			mIsCreateMail = intent.getBooleanExtra("create_mail", false);
			mIsFromContacts = intent.getBooleanExtra("from_contacts_activity",
					false);
			mLastMailId = intent.getStringExtra("last_mail_id");
			NLog.d(TAG, "lastMailId:" + mLastMailId);
			if (mTargetUser != null) {
				mTargetId = mTargetUser.id;
				mTargetUserName = mTargetUser.name;
			}
			mUnreadCount = intent.getIntExtra("unread_count", 0);
			NLog.d(TAG, "target_id:" + mTargetId + ", target_user_name:"
					+ mTargetUserName + ", unread_count:" + mUnreadCount);
		}
		getSupportActionBar().setTitle(
				getString(R.string.mail_title, mTargetUserName));
		// The session user id as a string. It is the owner key for stored mails and drafts, and
		// the sender id of new mails.
		mCurrentUserId = String.valueOf(Session
				.get(GroupApplication.getGroupApplication()).userId);

		mPullToRefreshListView = (PullToRefreshListView) this
				.findViewById(R.id.pull_to_refresh_listview);
		mAcutalListView = mPullToRefreshListView.getRefreshableView();
		// At first only pull-up works. Pull-up reloads the newest page and pull-down asks for
		// older mails before mMinMailId. The tasks switch the mode to BOTH or PULL_DOWN_TO_REFRESH
		// once they know whether mails exist.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
		mPullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> iPullToRefreshBase) {
						onRefresh(true);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> iPullToRefreshBase) {
						onRefresh(false);
					}
				});

		mMailContentEdit = (EditText) findViewById(R.id.edittext_send_mail);
		// Restores the draft that onDestroy saved for this user and target pair.
		mMailContentEdit.setText(Utils.getMailContent(this, mCurrentUserId,
				mTargetId));
		mMailContentEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mAcutalListView.smoothScrollToPosition(mAdapter.getCount());
			}
		});
		mMailContentEdit
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// A focus change waits 500 ms before scrolling to the last row, while a
						// plain click scrolls at once.
						mAcutalListView.postDelayed(new Runnable() {

							@Override
							public void run() {
								mAcutalListView.smoothScrollToPosition(mAdapter
										.getCount());
							}
						}, 500l);
					}
				});

		if (mIsCreateMail) {
			mMailContentEdit.requestFocus();
		}

		mSendMail = (ImageButton) this.findViewById(R.id.btn_send_mail);
		mSendMail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(MailActivity.this, "send_mail");
				MobileStat.onEvent(MailActivity.this, "send_mail");
				StatUtils.sendDoumail(MailActivity.this);
				// Text is trimmed, so whitespace-only input gets the empty-content toast. The
				// captcha token and answer are null on a first send.
				String content = mMailContentEdit.getText().toString().trim();
				if (content.length() > 0) {
					startSendTask(content, null, null);
				} else {
					Utils.showToast(MailActivity.this, getResources()
							.getString(R.string.mail_content_cannot_empty));
				}
			}
		});

		mMailThreadApi = GroupApplication.getMailThreadApi();
		mDB = GroupApplication.getGroupApplication().getDB();
		mData = new ArrayList<Mail>();
		mAdapter = new MailAdapter(this, mCurrentUserId, mData);
		// The adapter reports the mail id, which getMailPostionById turns into an mData position
		// for reStartSendTask.
		mAdapter.setResendInterface(new MailAdapter.ResendInterface() {
			@Override
			public void onResendMail(String mail_id) {
				StatUtils.reSendDoumail(MailActivity.this);
				reStartSendTask(getMailPostionById(mail_id));
			}
		});
		mAcutalListView.setAdapter(mAdapter);
		// With no unread mails, InitTask shows stored mails and may still refresh. Otherwise the
		// newest page is fetched from the server directly.
		if (mUnreadCount == 0) {
			onInit();
		} else {
			onRefresh(false);
		}
		// Registers for the broadcasts handled in doReceive.
		enableReceiver();

		// The analytics event is picked from how the screen was opened: contacts, member info or
		// the chat list.
		if (mIsCreateMail) {
			if (mIsFromContacts) {
				MobclickAgent.onEvent(this, "goto_mail_from_contacts");
				MobileStat.onEvent(this, "goto_mail_from_contacts");
			} else {
				MobclickAgent.onEvent(this, "goto_mail_from_member_info");
				MobileStat.onEvent(this, "goto_mail_from_member_info");
			}
		} else {
			MobclickAgent.onEvent(this, "goto_mail_from_chat_list");
			MobileStat.onEvent(this, "goto_mail_from_chat_list");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobileStat.onResume(this);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobileStat.onPause(this);
		MobclickAgent.onPause(this);
	}

	@Override
	public void onDestroy() {
		// Every task this method holds is cancelled before the draft is read. The trimmed text box
		// content is then stored under the current user and target, for onCreate to restore next
		// time.
		if (mInitTask != null) {
			mInitTask.cancel(true);
		}
		mInitTask = null;
		if (mRefreshTask != null) {
			mRefreshTask.cancel(true);
		}
		mRefreshTask = null;

		if (mSendTask != null) {
			mSendTask.cancel(true);
		}
		mSendTask = null;

		if (mDeleteTask != null) {
			mDeleteTask.cancel(true);
		}
		mDeleteTask = null;

		if (mReSendTask != null) {
			mReSendTask.cancel(true);
		}
		mReSendTask = null;

		mMailContent = mMailContentEdit.getText().toString().trim();

		Utils.putMailContent(this, mCurrentUserId, mTargetId, mMailContent);

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		switch (item.getItemId()) {
		case android.R.id.home:

			// Opened from contacts, home navigates up to the parent with the from_mail_activity
			// flag. Otherwise the activity just finishes. onBackPressed follows the same rule.
			if (mIsFromContacts) {
				Intent upIntent = NavUtils.getParentActivityIntent(this);
				upIntent.putExtra("from_mail_activity", true);
				NavUtils.navigateUpTo(this, upIntent);
			} else {
				finish();
			}
			break;
		default:
			consumed = super.onOptionsItemSelected(item);
			break;
		}
		return consumed;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		mMailContent = mMailContentEdit.getText().toString().trim();
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		mMailContentEdit.setText(mMailContent);
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Adds the profile item, shown on the action bar if room allows and handled in
	 * onMenuItemSelected.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = menu
				.add(0, GOTO_DOUBAN_MENU, 0, R.string.douban_site);
		item.setIcon(R.drawable.ic_actbar_profile);
		item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	public void onBackPressed() {
		if (mIsFromContacts) {
			Intent upIntent = NavUtils.getParentActivityIntent(this);
			upIntent.putExtra("from_mail_activity", true);
			NavUtils.navigateUpTo(this, upIntent);
		} else {
			super.onBackPressed();
		}
	}

	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean consumed = true;
		switch (item.getItemId()) {
		case GOTO_DOUBAN_MENU:
			UIUtils.showProfile(this, mTargetUser);
			break;
		default:
			consumed = super.onMenuItemSelected(featureId, item);
			break;
		}
		return consumed;
	}

	/**
	 * An empty answer keeps the dialog open and shows a toast. The refused mail is read from
	 * mSendTask, the task whose failure raised the dialog, and startSendTask then replaces that
	 * task.
	 */
	public void onClickPositivieButton(SherlockDialogFragment dialogFragment) {
		CaptchaDialogFragment mIdentifyDialogFragment = (CaptchaDialogFragment) dialogFragment;
		String captcha = mIdentifyDialogFragment.getCaptchaString();
		if (!TextUtils.isEmpty(captcha)) {
			mIdentifyDialogFragment.doDismiss();
			// The refused mail goes out again with the answer, in place of its failed copy.
			Mail refused = mSendTask.mSendMail;
			mData.remove(refused);
			mDB.deleteMail(mCurrentUserId, refused.id);
			startSendTask(refused.content, mIdentifyDialogFragment.getCaptchaToken(),
					mIdentifyDialogFragment.getCaptchaString());
		} else {
			Utils.showToast(MailActivity.this, R.string.mail_must_fill_captcha);
		}
	}

	/**
	 * Dismissing leaves the refused mail in the list and the database with its failed status.
	 */
	public void onClickNegativeButton(SherlockDialogFragment dialogFragment) {
		CaptchaDialogFragment mIdentifyDialogFragment = (CaptchaDialogFragment) dialogFragment;
		mIdentifyDialogFragment.doDismiss();
	}

	@Override
	public void doReceive(Intent intent) {
		super.doReceive(intent);

		String action = intent.getAction();
		if (TextUtils.equals(action, "com.talderex.intent.logout")) {
			finish();
		} else if ("com.talderex.intent.async_notification".equals(action)
				&& mTargetUser != null && !TextUtils.isEmpty(mTargetUser.id)) {
			startRefreshMailListTask(mTargetUser.id);
		}
	}

	/**
	 * Linear search by id. It returns -1 when no mail in mData has that id.
	 */
	private int getMailPostionById(String mail_id) {
		int position = -1;
		for (Mail mail : mData) {
			if (mail.id.equals(mail_id)) {
				position = mData.indexOf(mail);
				break;
			}
		}
		return position;
	}

	/**
	 * An empty target id does nothing. Otherwise any running unread check is cancelled and a new
	 * one started.
	 */
	private void startRefreshMailListTask(String targetId) {
		if (!TextUtils.isEmpty(targetId)) {
			if (mRefreshMailListTask != null) {
				mRefreshMailListTask.cancel(true);
			}
			mRefreshMailListTask = new RefreshMailListTask(targetId);
			mRefreshMailListTask.execute();
		}
	}

	/**
	 * Negative counts are ignored. Otherwise the global unread count is stored and a sync
	 * broadcast is built.
	 */
	private void resetUnreadMailCount(int count) {
		if (count >= 0) {
			NotificationController nc = GroupApplication.getGroupApplication()
					.getNotificationController();
			nc.updateUnreadMailsCount(count);
			nc.buildDoumailSyncBroadcast();
		}
	}

	/**
	 * When the database reports that this pair still needs one, one system notice row is appended
	 * to mData. The insertion is then recorded in the database so later opens skip it.
	 */
	private void insertSystemNotify() {
		if (!TextUtils.isEmpty(mCurrentUserId) && mTargetUser != null) {
			boolean needInsert = mDB.needInsertMailThreadNotify(mCurrentUserId,
					mTargetUser.id);
			if (needInsert) {
				Mail mail = createNotityMail(mTargetUser.id, "");
				mData.add(mail);
				mAdapter.updateSection(mData);
				mAdapter.notifyDataSetChanged();
				mDB.insertMailThreadNotify(mCurrentUserId, mTargetUser.id);
			}
		}

	}

	private void onInit() {
		if (mInitTask != null) {
			mInitTask.cancel(true);
		}
		mInitTask = new InitTask();
		mInitTask.execute();
	}

	/**
	 * true asks for older mails before mMinMailId. false fetches the newest 20.
	 */
	private void onRefresh(boolean isLoadMore) {
		if (mRefreshTask != null) {
			mRefreshTask.cancel(true);
		}
		mRefreshTask = new RefreshTask(isLoadMore);
		mRefreshTask.execute();
	}

	/**
	 * Finishing step shared by InitTask and RefreshTask. It redraws the list, adds the one-time
	 * notice, stops the pull indicator, hides progress and rebuilds the options menu.
	 */
	private void onLoadingComplete() {
		mAdapter.updateSection(mData);
		mAdapter.notifyDataSetChanged();
		if (mIsFirstTimeShowMails) {
			insertSystemNotify();
			mIsFirstTimeShowMails = false;
		}
		mPullToRefreshListView.onRefreshComplete();
		setSupportProgressBarIndeterminateVisibility(false);
		invalidateOptionsMenu();
	}

	/**
	 * The token and answer are null for a normal send. The captcha callback passes both.
	 */
	private void startSendTask(String content, String captchToken,
			String captchaString) {
		if (mSendTask != null) {
			mSendTask.cancel(true);
		}
		mSendTask = new SendTask(content, captchToken, captchaString);
		mSendTask.execute();
	}

	/**
	 * The mail is read from the adapter here on the UI thread. The background step then finds its
	 * mData index by id, not by this position.
	 */
	public void doDeleteMail(int positon) {
		if (mDeleteTask != null) {
			mDeleteTask.cancel(true);
		}
		mDeleteTask = new DeleteTask();
		mDeleteTask.mMail = (Mail) mAdapter.getItem(positon);
		mDeleteTask.execute(positon);
	}

	/**
	 * The position comes from getMailPostionById. Only a mail with status 2 starts a resend.
	 */
	public void reStartSendTask(int postion) {
		Mail mResendMail = mData.get(postion);
		// only mails whose sending failed (status 2) can be resent
		if (mResendMail != null && mResendMail.sendStatus == 2) {
			if (mReSendTask != null) {
				mReSendTask.cancel(true);
			}
			mReSendTask = new ReSendTask(postion);
			mReSendTask.execute();
		}
	}

	private void updateSendMails(List<Mail> srcMails, List<Mail> destMails) {
		Mail fristMail = srcMails.get(0);
		int index = destMails.size();
		for (int i = destMails.size() - 1; i >= 0; i--) {
			if (TextUtils.equals(fristMail.id, destMails.get(i).id)) {
				index = i;
				break;
			}
		}
		for (int i = destMails.size() - 1; i >= index; i--) {
			destMails.remove(i);
		}
		destMails.addAll(srcMails);
	}

	/**
	 * The stored row is looked up by prevMailId, the id the mail had before this attempt. A
	 * successful resend changes it to the server id. When the mail is non-null, the thread summary
	 * is pointed at it and mLastMailId follows.
	 */
	private void updateResendMailDatase(String userId, String prevMailId,
			Mail mReMail) {
		mDB.updateReMail(userId, prevMailId, mReMail);
		if (mReMail != null) {
			NLog.d(TAG, "updateDatabase update chat table, lastMailId:"
					+ mLastMailId + ", the srcMails lastMailId:" + mReMail.id);
			mDB.updateMailThread(mCurrentUserId, mTargetId, mReMail);
			mLastMailId = mReMail.id;
		}
	}

	/**
	 * Saves the sent mail and then checks the 50-mail cap. For example, with 50 stored and 1
	 * saved, 51 > 50, so deleteMails gets 49 and 50 as bounds. The thread summary moves to the
	 * last mail of srcMails when its id differs from mLastMailId.
	 */
	private void updateSendMailDatabase(String userId, String targetId,
			List<Mail> srcMails) {
		int mailsCount = mDB.getMailsCount(userId, targetId);
		int updateCount = mDB.saveMails(userId, targetId, srcMails, 0,
				srcMails.size());
		if (updateCount + mailsCount > 50) {
			mDB.deleteMails(userId, mData, 50
					- updateCount, mailsCount);
		}
		if (srcMails.size() > 0) {
			Mail lastMail = srcMails.get(srcMails.size() - 1);
			if (!TextUtils.equals(mLastMailId, lastMail.id)) {
				NLog.d(TAG, "updateDatabase update chat table, lastMailId:"
						+ mLastMailId + ", the srcMails lastMailId:"
						+ lastMail.id);
				mDB.updateMailThread(mCurrentUserId, mTargetId, lastMail);
				mLastMailId = lastMail.id;
			}
		}
	}

	/**
	 * On load more, srcMails must be non-empty because its last element is read. The only caller
	 * guards this. Otherwise destMails is simply replaced by srcMails.
	 */
	private void updateMails(List<Mail> srcMails, List<Mail> destMails,
			boolean isLoadMore) {
		long t1 = System.currentTimeMillis();
		if (isLoadMore) {
			Mail lastMail = srcMails.get(srcMails.size() - 1);
			int index = -1;
			for (int i = 0; i < destMails.size(); i++) {
				if (TextUtils.equals(lastMail.id, destMails.get(i).id)) {
					index = i;
					break;
				}
			}
			NLog.d(TAG, "updateMails get index:" + index + ", length:"
					+ srcMails.size());
			// Drops dest entries from the matching index down to 0 so the overlap is not
			// duplicated. For example, dest [5,6,7] and src [3,4,5] give index 0, and the result
			// is [3,4,5,6,7]. With no match the index is -1 and nothing is removed.
			for (int i = index; i >= 0; i--) {
				destMails.remove(i);
			}
			destMails.addAll(0, srcMails);
		} else {
			destMails.clear();
			destMails.addAll(srcMails);
		}
		long t2 = System.currentTimeMillis();
		NLog.d(TAG, "updateMails time:" + (t2 - t1));
	}

	/**
	 * Returns the count the database reports as saved or updated. On load more, at most 50 minus
	 * the stored count is saved: with 42 stored, up to 8 are saved. The newest-page path updates
	 * stored mails and moves the thread summary when the last id changed.
	 */
	private int updateDataBase(String userId, String targetId,
			List<Mail> srcMails, boolean isLoadMore) {
		long t1 = System.currentTimeMillis();
		int updateCount = 0;
		int mailsCount = mDB.getMailsCount(userId, targetId);
		if (isLoadMore) {
			updateCount = mDB.saveMails(userId, targetId, srcMails, 0,
					50 - mailsCount);
		} else {
			updateCount = mDB.updateMails(userId, targetId, srcMails);
			if (srcMails.size() > 0) {
				Mail lastMail = srcMails.get(srcMails.size() - 1);
				if (!TextUtils.equals(mLastMailId, lastMail.id)) {
					NLog.d(TAG,
							"updateDatabase update chat table, lastMailId:"
									+ mLastMailId
									+ ", the srcMails lastMailId:"
									+ lastMail.id);
					mDB.updateMailThread(mCurrentUserId, mTargetId, lastMail);
					mLastMailId = lastMail.id;
				}
			}
		}
		// The stored unread count is cleared only on the first call with unread mails, after the
		// server data is written.
		if (mUnreadCount > 0) {
			mUnreadCount = 0;
			mDB.clearMailThreadsUnreadCount(mCurrentUserId, mTargetId);
		}
		long t2 = System.currentTimeMillis();
		NLog.d(TAG, "updateDataBase time:" + (t2 - t1));
		return updateCount;
	}

	/**
	 * Builds the local entry for a new mail. Its id is the current time in milliseconds until the
	 * server returns the real id. Its sendStatus is 1 until the send finishes.
	 */
	private Mail createMail(String mReceiverId, String mTitle, String mContent) {
		Mail mail = new Mail();
		mail.status = "U";
		mail.id = String.valueOf(System.currentTimeMillis());
		mail.senderId = mCurrentUserId;
		mail.receiverId = mReceiverId;
		mail.title = mTitle;
		mail.published = DateUtils.getCurrentTime();
		mail.content = mContent;
		mail.receiver = mTargetUser;
		mail.sender = GroupApplication.getGroupApplication()
				.getAccountController().getCurrentUser();
		mail.sendStatus = 1;
		return mail;
	}

	/**
	 * Builds the system notice row: status "R", type 1, sendStatus 0 and empty content, sent from
	 * the current user to the receiver.
	 */
	private Mail createNotityMail(String mReceiverId, String mTitle) {
		Mail mail = new Mail();
		mail.status = "R";
		mail.id = String.valueOf(System.currentTimeMillis());
		mail.senderId = mCurrentUserId;
		mail.receiverId = mReceiverId;
		mail.title = mTitle;
		mail.published = DateUtils.getCurrentTime();
		mail.content = "";
		mail.receiver = mTargetUser;
		mail.sender = GroupApplication.getGroupApplication()
				.getAccountController().getCurrentUser();
		mail.sendStatus = 0;
		mail.type = 1;
		return mail;
	}

	/**
	 * Resends a failed mail. The mail is first moved to the end of the list as sending, then sent
	 * without captcha. Its stored row, keyed by the old id, is then updated on both success and
	 * failure.
	 */
	public class ReSendTask extends AsyncTask<Void, Void, Mail> {
		private Mail reMail;
		private int mInitPosition;
		private int mCurPosition;
		private String mPrevMailId;
		private ApiError mApiError;

		/**
		 * The mail and its old id are captured here, before onPreExecute moves the mail.
		 */
		public ReSendTask(int positon) {
			mInitPosition = positon;
			reMail = mData.get(positon);
			mPrevMailId = reMail.id;
		}

		@Override
		protected void onPreExecute() {
			mApiError = null;
			// Removing at the original position and appending moves the mail to the end. In a list
			// of 5, a mail at index 2 ends at index 4 with a fresh timestamp.
			mData.remove(mInitPosition);
			reMail.sendStatus = 1;
			reMail.published = DateUtils.getCurrentTime();
			mData.add(reMail);
			mAdapter.updateSection(mData);
			mAdapter.notifyDataSetChanged();
		}

		@Override
		protected Mail doInBackground(Void... params) {
			Mail mail = null;
			try {
				if (!isCancelled()) {
					mail = mMailThreadApi.sendMail(reMail.content,
							reMail.receiverId, null, null);
				}
				if (mail != null) {
					reMail.id = mail.id;
					reMail.sendStatus = 0;
				}
			} catch (ApiError e) {
				NLog.d(TAG, "Send mail api error:" + e);
				mApiError = e;
				ErrorHandler.handleException(MailActivity.this, e);
				StatUtils.sendDoumailFailed(MailActivity.this);
				reMail.sendStatus = 2;
			} catch (IOException e) {
				NLog.d(TAG, "Send mail IOException error:" + e);
				ErrorHandler.handleException(MailActivity.this, e);
				StatUtils.sendDoumailFailed(MailActivity.this);
				reMail.sendStatus = 2;
			}
			// Runs on failure as well, so the database keeps status 2 for a mail that failed
			// again.
			updateResendMailDatase(mCurrentUserId, mPrevMailId, reMail);
			return mail;
		}

		@Override
		protected void onPostExecute(Mail mail) {
			// The paging cursor and pull mode are refreshed only when the server returned a mail.
			if (mail != null) {
				if (mData.size() > 0) {
					mMinMailId = mData.get(0).id;

					mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
				} else {
					mMinMailId = "0";
					mPullToRefreshListView
							.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
				}
			}
			mAdapter.updateSection(mData);
			mAdapter.notifyDataSetChanged();
			mAcutalListView.setSelection(mAdapter.getCount() - 1);
			// The edit box is emptied only when it still holds the retried text, which is already in the list.
			if (TextUtils.equals(mMailContentEdit.getText().toString().trim(), reMail.content)) {
				mMailContentEdit.setText("");
				Utils.clearMailContent(MailActivity.this, mCurrentUserId,
						mTargetId);
			}
		}
	}

	/**
	 * Sends a new mail. It appends a sending entry at once, calls the server with any captcha
	 * answer, records the result in the database and opens the captcha dialog on error code 1007.
	 */
	public class SendTask extends AsyncTask<Void, Void, String> {
		private Mail mSendMail;
		private int mCurPosition;
		private String mContent;
		private String mCaptchToken;
		private String mCaptchaString;
		private ApiError mApiError;
		private CaptchaDialogFragment mIdentifyDialogFragment;

		public SendTask(String content, String captchToken, String captchaString) {
			mContent = content;
			mCaptchToken = captchToken;
			mCaptchaString = captchaString;
		}

		@Override
		protected void onPreExecute() {
			// The box is cleared and the entry appended before any network call, so a failed mail
			// stays visible with status 2.
			mMailContentEdit.setText("");
			mApiError = null;
			mSendMail = createMail(mTargetId, "", mContent);			
			mData.add(mSendMail);
			mAdapter.updateSection(mData);
			mAdapter.notifyDataSetChanged();
		}

		@Override
		protected String doInBackground(Void... params) {
			Mail mail = null;
			try {
				if (!isCancelled()) {
					mail = mMailThreadApi.sendMail(mContent, mTargetId,
							mCaptchToken, mCaptchaString);
				}
				if (mail != null) {
					mSendMail.id = mail.id;
					mSendMail.sendStatus = 0;
				}
			} catch (ApiError e) {
				NLog.d(TAG, "Send mail api error:" + e);
				mApiError = e;
				ErrorHandler.handleException(MailActivity.this, e);
				StatUtils.sendDoumailFailed(MailActivity.this);
				mSendMail.sendStatus = 2;
			} catch (IOException e) {
				NLog.d(TAG, "Send mail IOException error:" + e);
				ErrorHandler.handleException(MailActivity.this, e);
				StatUtils.sendDoumailFailed(MailActivity.this);
				mSendMail.sendStatus = 2;
			}
			// A single-element list lets updateSendMailDatabase apply the cap and the thread
			// summary. It runs on failure too, so a failed mail stays stored for resend or
			// deletion.
			List<Mail> tempList = new ArrayList<Mail>();
			tempList.add(mSendMail);
			updateSendMailDatabase(mCurrentUserId, mTargetId, tempList);
			// Non-null only when the server returned a mail. onPostExecute uses this to update the
			// cursor and mode.
			return mail != null ? mail.id : null;
		}

		@Override
		protected void onPostExecute(String mMailId) {

			if (mMailId != null) {
				if (mData.size() > 0) {
					mMinMailId = mData.get(0).id;
					mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
				} else {
					mMinMailId = "0";
					mPullToRefreshListView
							.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
				}
			}
			mAdapter.updateSection(mData);
			mAdapter.notifyDataSetChanged();
			mAcutalListView.setSelection(mAdapter.getCount() - 1);
			// The saved draft is cleared whatever the outcome.
			Utils.clearMailContent(MailActivity.this, mCurrentUserId, mTargetId);
			if (mApiError != null) {
				// Other errors were already passed to ErrorHandler in the background step. Only
				// code 1007 opens the captcha dialog.
				if (mApiError.code == 1007) {
					showCaptchaDialog(mApiError);
				}
			}

		}

		/**
		 * The captcha is parsed from the error JSON, and a null result shows nothing. Night mode
		 * is on only when the stored int "refresh_night_pattern" equals 1.
		 */
		private void showCaptchaDialog(ApiError e) {
			Captcha captcha = Utils.getCaptcha(e.getJson());
			if (captcha != null) {
				boolean isNightModel = Utils.getInt(MailActivity.this,
						"refresh_night_pattern", 0) != 1 ? false
						: true;
				mIdentifyDialogFragment = new CaptchaDialogFragment(isNightModel, captcha.getCaptchaToken(), captcha.getCaptchaUrl());
				mIdentifyDialogFragment.show(getSupportFragmentManager(),
						"indetify");

			}
		}
	}

	/**
	 * Deletes one mail. A mail with status 2 is removed only locally. Others are deleted on the
	 * server first, then locally. The result is the mData index to remove, or -1 to leave the list
	 * as is.
	 */
	private class DeleteTask extends AsyncTask<Integer, Void, Integer> {
		ProgressDialogFragment mProgressDialogFragment;
		Mail mMail;

		/**
		 * The progress dialog is built with this task, so the dialog can refer back to it.
		 */
		public DeleteTask() {
			mProgressDialogFragment = new ProgressDialogFragment(this,
					getString(R.string.deleting));
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialogFragment.show(getSupportFragmentManager(),
					"deleting_mail");
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// The mail was taken from the adapter on the UI thread. It is mapped to the matching mData
			// index by id, and -1 means no match.
			int listIndex = -1;
			Mail mail = mMail;
			if (mail != null) {
				for (int i = 0; i < mData.size(); i++) {
					Mail m = mData.get(i);
					if (TextUtils.equals(m.id, mail.id)) {
						listIndex = i;
						break;
					}
				}
			}
			// a mail that failed to send exists only locally
			if (mail != null && mail.sendStatus == 2) {
				// The local-only path removes the stored row by sender and id with no server call,
				// and it still returns the matching index.
				mDB.deleteMail(mail.senderId, mail.id);
				int mailsCount = mDB
						.getMailsCount(mCurrentUserId, mTargetId);
				if (mailsCount == 0) {
					mDB.deleteMailThreads(mCurrentUserId, mTargetId);
				} else {
					// Zero stored mails removes the thread. Otherwise the summary moves to the new
					// last mail. mData still holds the deleted mail here, so with size 5, deleting
					// index 4 gives 3 and deleting index 1 gives 4.
					int lastIndex = -1;
					if (listIndex == mData.size() - 1) {
						lastIndex = listIndex - 1;
					} else {
						lastIndex = mData.size() - 1;
					}
					if (lastIndex >= 0) {
						Mail lastMail = mData.get(lastIndex);
						if (!TextUtils.equals(mLastMailId, lastMail.id)) {
							NLog.d(TAG, "delete task update chat table, lastMailId:"
											+ mLastMailId
											+ ", the list lastMailId:"
											+ lastMail.id);
							mDB.updateMailThread(mCurrentUserId, mTargetId,
									lastMail);
							mLastMailId = lastMail.id;
						}
					}
				}
			} else {
				try {
					// The server deletion must succeed before the local rows change. A thrown
					// error skips the local cleanup and -1 is returned.
					if (!isCancelled() && mail != null) {
						mMailThreadApi.deleteMail(mail.id);
						// With no match in mData, the server delete has run but nothing local
						// changes and -1 is returned.
						if (listIndex != -1) {
							mDB.deleteMails(mCurrentUserId, mData, listIndex,
									listIndex + 1);
							int mailsCount = mDB
									.getMailsCount(mCurrentUserId, mTargetId);
							NLog.d(TAG, "delete task, current user id:"
									+ mCurrentUserId +", mTargetId:"+mTargetId+  ", mail count:" + mailsCount);
							if (mailsCount == 0) {
								mDB.deleteMailThreads(mCurrentUserId, mTargetId);
							} else {
								int lastIndex = -1;
								if (listIndex == mData.size() - 1) {
									lastIndex = listIndex - 1;
								} else {
									lastIndex = mData.size() - 1;
								}
								if (lastIndex >= 0) {
									Mail lastMail = mData.get(lastIndex);
									if (!TextUtils.equals(mLastMailId, lastMail.id)) {
										NLog.d(TAG,
												"delete task update chat table, lastMailId:"+mLastMailId+", the list lastMailId:"+lastMail.id);
										mDB.updateMailThread(mCurrentUserId, mTargetId,
												lastMail);
										mLastMailId = lastMail.id;
									}
								}
							}
						}
					}
				} catch (ApiError e) {
					// Setting -1 makes onPostExecute leave mData and skip the success toast.
					listIndex = -1;
					ErrorHandler.handleException(MailActivity.this, e);
				} catch (IOException e) {
					listIndex = -1;
					ErrorHandler.handleException(MailActivity.this, e);
				}
			}
			return listIndex;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The row is removed by the returned index. The paging cursor is recomputed even when
			// nothing was removed.
			String id = "null";
			if (result != -1) {
				id = mData.get(result).id;
				mData.remove((int) result);
				mAdapter.updateSection(mData);
				mAdapter.notifyDataSetChanged();
				Toast.makeText(MailActivity.this,
						R.string.delete_mail_successful, Toast.LENGTH_SHORT)
						.show();
			}
			if (mData.size() > 0) {
				mMinMailId = mData.get(0).id;
			} else {
				mMinMailId = "0";
			}
			// Dismisses only when the dialog is attached.
			if (mProgressDialogFragment != null && mProgressDialogFragment.isAdded()) {
				mProgressDialogFragment.dismiss();
			}
			NLog.d(TAG, "delete mail at index:" + result + ", id:" + id
					+ ", user_id:" + mCurrentUserId);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (mProgressDialogFragment != null && mProgressDialogFragment.isAdded()) {
				mProgressDialogFragment.dismissAllowingStateLoss();
			}
		}
	}

	/**
	 * Fetches a page from the server, writes it through updateDataBase, then returns the whole
	 * stored list for this pair, not just the page.
	 */
	private class RefreshTask extends AsyncTask<Void, Void, List<Mail>> {
		private boolean mIsLoadMore;

		public RefreshTask(boolean isLoadMore) {
			mIsLoadMore = isLoadMore;
		}

		protected void onPreExecute() {
			setSupportProgressBarIndeterminateVisibility(false);
		}

		@Override
		protected List<Mail> doInBackground(Void... params) {
			List<Mail> mails = null;
			try {
				// mMinMailId must parse as an int. It is "0" when empty, and a value that does not
				// parse ends in the generic catch with a null result.
				if (mIsLoadMore) {
					mails = mMailThreadApi.getThread(mTargetId,
							Integer.parseInt(mMinMailId),
							20);
				} else {
					mails = mMailThreadApi.getThread(mTargetId,
							20);
				}
				// Only a non-empty page is written. The stored list is returned either way.
				if (mails != null && mails.size() > 0) {
					updateDataBase(mCurrentUserId, mTargetId, mails,
							mIsLoadMore);
				}
				return mDB.getMails(mCurrentUserId, mTargetId);
			} catch (ApiError e) {
				NLog.e(TAG, e.toString());
				ErrorHandler.handleException(MailActivity.this, e);
			} catch (IOException e) {
				NLog.e(TAG, e.getMessage());
				ErrorHandler.handleException(MailActivity.this, e);
			} catch (JsonSyntaxException e) {
				NLog.e(TAG, e.getMessage());
				ErrorHandler.handleException(MailActivity.this, e);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Every error path returns null. onPostExecute then keeps mData and still finishes
			// loading.
			return null;
		}

		@Override
		protected void onPostExecute(List<Mail> mails) {
			if (mails != null && mails.size() > 0) {
				updateMails(mails, mData, mIsLoadMore);
			}
			// The count checked here is that of the list returned from the database.
			if (mIsLoadMore && (mails == null || mails.size() < 20)) {
				Toast.makeText(MailActivity.this,
						getString(R.string.no_more_mail), Toast.LENGTH_SHORT)
						.show();
			}
			// With mails both pull directions work. With none only pull-down works.
			if (mData.size() > 0) {
				mMinMailId = mData.get(0).id;
				mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
			} else {
				mMinMailId = "0";
				mPullToRefreshListView
						.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
			}
			onLoadingComplete();
			// The newest-page refresh scrolls to the bottom, while load more keeps the position.
			if (!mIsLoadMore) {
				mAcutalListView.setSelection(mAdapter.getCount() - 1);
			}
		}
	}

	/**
	 * Loads stored mails off the UI thread. It then either shows them or starts a server refresh
	 * when they are missing or out of date.
	 */
	private class InitTask extends AsyncTask<Void, Void, List<Mail>> {

		@Override
		protected void onPreExecute() {
			setSupportProgressBarIndeterminateVisibility(false);
		}

		@Override
		protected List<Mail> doInBackground(Void... params) {
			List<Mail> list = null;
			try {
				list = mDB.getMails(mCurrentUserId, mTargetId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return list;
		}

		@Override
		protected void onPostExecute(List<Mail> mails) {
			if (mails != null && mails.size() > 0) {
				mData.clear();
				mData.addAll(mails);
				mMinMailId = mData.get(0).id;
				Mail lastMail = mails.get(mails.size() - 1);
				// A stored newest id that differs from the one passed in triggers a newest-page
				// refresh. An empty passed id trusts the stored list. mData is already filled, so
				// the list is not empty while the refresh runs.
				if (!TextUtils.isEmpty(mLastMailId)
						&& !mLastMailId.equals(lastMail.id)) {
					NLog.d(TAG, "onInit task, start refresh task, lastMailId:"
							+ mLastMailId + ", the list lastMailId:"
							+ lastMail.id);
					onRefresh(false);
				} else {
					mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
					onLoadingComplete();
					mAcutalListView.setSelection(mAdapter.getCount() - 1);
				}
			} else {
				// With nothing stored, the cursor is "0" and the newest page is fetched.
				mMinMailId = "0";
				onRefresh(false);
			}
		}
	}

	/**
	 * Asks the server for this thread's unread count after a notification broadcast. A positive
	 * count refreshes the newest page and lowers the global unread count.
	 */
	private class RefreshMailListTask extends SafeAsyncTask<Integer> {
		private String mTargetId;

		public RefreshMailListTask(String targetId) {
			mTargetId = targetId;
		}

		@Override
		public Integer call() throws Exception {
			MailThread mailThread = ApiUtils.getUserThread(mTargetId);
			if (mailThread != null && mailThread.unread_count > 0) {
				return mailThread.unread_count;
			} else {
				return 0;
			}
		}

		@Override
		protected void onSuccess(Integer unreadCount) throws Exception {
			super.onSuccess(unreadCount);
			if (unreadCount > 0) {
				onRefresh(false);
				int orgCount = GroupApplication.getGroupApplication()
						.getNotificationController().getUnreadMailsCount();
				// Subtracted and clamped at zero. A global count of 5 with 3 unread gives 2, and 2
				// with 3 unread gives 0.
				orgCount = orgCount - unreadCount;
				if (orgCount < 0) {
					orgCount = 0;
				}
				resetUnreadMailCount(orgCount);
			}
		}
	}

}
