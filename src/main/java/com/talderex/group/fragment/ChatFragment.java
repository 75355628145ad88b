/*
 * Shows the current user's mail threads in a pull-to-refresh list. The threads come from the
 * server when a network is available, and from the local GroupDB when offline or on a later resume
 * with nothing unread. onResume picks the path: InitTask when the notification controller reports
 * zero unread mails, RefreshTask when it reports some. Pulling down reloads the first page of 20,
 * and pulling up appends the next page. The tasks share the isNoConnection flag and the data list,
 * mirror fetched threads into the database, and finish through loadComplete. Deletion runs through
 * DeleteTask by list position, and onDestroyView cancels every task still held.
 */
package com.talderex.group.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.talderex.api.ApiError;
import com.talderex.api.scope.group.MailThreadApi;
import com.talderex.group.GroupApplication;
import com.talderex.group.R;
import com.talderex.group.adapter.ChatAdapter;
import com.talderex.group.app.ContactsActivity;
import com.talderex.group.app.MailActivity;
import com.talderex.group.controller.NotificationController;
import com.talderex.group.model.GroupDB;
import com.talderex.group.utils.ErrorHandler;
import com.talderex.group.utils.NetworkUtils;
import com.talderex.group.utils.Utils;
import com.talderex.model.Session;
import com.talderex.model.group.MailThread;
import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import natalya.log.NLog;

public class ChatFragment extends DoubanGroupFragment<MailThread> {

    private static final String TAG = "ChatFragment";

    /**
     * Item id of the single menu item this fragment adds; onOptionsItemSelected matches it to open
     * ContactsActivity.
     */
    private static final int MENU_NEW_CHAT = 4;
    
    /**
     * Written by the background tasks and read only by InitTask.onPostExecute. It becomes true
     * after an IOException or an unexpected exception during a first-create load, and false after
     * any successful server fetch. When true, the list keeps its old contents and the
     * no-connection view shows.
     */
    private boolean isNoConnection;

    /**
     * Code handled by mHandler; sendMessage(MSG_REFRESH) reloads the first page on the thread that
     * created the handler.
     */
    public static final int MSG_REFRESH = 0;

    private PullToRefreshListView mPullToRefreshListView;

    /**
     * Key for every database read and write in this class; set in onActivityCreated, which runs
     * before the onResume that starts the first task.
     */
    private String mCurrentUserId;

    private RefreshTask mRefreshTask;

    private InitTask mInitTask;

    private DeleteTask mDeleteTask;

    private GroupDB mDB;

    private MailThreadApi mMailThreadApi;

    private MenuItem mNewChatMenuItem;

    /**
     * True only until the first onResume ends, so InitTask goes to the server on the first visit
     * and reads the database on later ones.
     */
    private boolean mIsFirstCreate;

    private Handler mHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {

            switch (msg.what) {
                case MSG_REFRESH:
                    onRefresh(false);
                    break;
                default:
                    super.handleMessage(msg);
            }
        };
    };

    /**
     * Any code other than MSG_REFRESH falls through to Handler's default handling.
     */
    public void sendMessage(int msg) {
        mHandler.sendMessage(mHandler.obtainMessage(msg));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        actionBar.setDisplayShowTitleEnabled(true);

        mDB = GroupApplication.getGroupApplication().getDB();
        mMailThreadApi = GroupApplication.getMailThreadApi();

        // The adapter receives the data list that the tasks fill, and each change to data is
        // followed by notifyDataSetChanged.
        adapter = new ChatAdapter(getActivity(), this, data);

        mIsFirstCreate = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.view_refreshable_listview,
                container, false);

        mPullToRefreshListView = (PullToRefreshListView) view
                .findViewById(R.id.pull_to_refresh_listview);
        mPullToRefreshListView.setVisibility(View.VISIBLE);
        // Starts as pull-down only; loadComplete switches to BOTH once threads are shown, so
        // pull-up can fetch the next page.
        mPullToRefreshListView
                .setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
        mPullToRefreshListView.setShowIndicator(false);
        mPullToRefreshListView.setBackgroundColor(color);
        // OnRefreshListener2 separates the two directions: down reloads from offset 0, and up
        // appends.
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                onRefresh(false);
            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                onRefresh(true);
            }
        });

        actualListView = mPullToRefreshListView.getRefreshableView();
        actualListView.setVisibility(View.VISIBLE);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // A cancelled AsyncTask delivers to onCancelled instead of onPostExecute, so no task
        // touches the destroyed views.
        if (mInitTask != null) {
            mInitTask.cancel(true);
        }
        mInitTask = null;

        if (mRefreshTask != null) {
            mRefreshTask.cancel(true);
        }
        mRefreshTask = null;

        if (mDeleteTask != null) {
            mDeleteTask.cancel(true);
        }
        mDeleteTask = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The session's numeric user id is turned into the string key the database expects.
        mCurrentUserId = String.valueOf(Session.get(
                GroupApplication.getGroupApplication()).userId);

        actualListView.setAdapter(adapter);

        setHasOptionsMenu(true);

        if (emptyView != null) {
            ((ImageView) emptyView.findViewById(R.id.img_empty))
                    .setImageResource(R.drawable.mail_empty);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        int unReadCount = GroupApplication.getGroupApplication().getNotificationController().getUnreadMailsCount();

        NLog.d(TAG, "onResume unReadCount: " + unReadCount);

        // Zero unread means the cache is current, so InitTask runs; a positive count forces a
        // server refresh. A negative count starts neither.
        if (unReadCount == 0) {
            onInit(mIsFirstCreate);
        } else if (unReadCount > 0) {
            onRefresh(false);
        }

        mIsFirstCreate = false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (menu != null) {
            // Clearing first drops items from earlier calls, so only the new-chat item remains.
            menu.clear();
        }

        mNewChatMenuItem = menu.add(Menu.NONE, MENU_NEW_CHAT, Menu.NONE,
                R.string.actionbar_menu_new_chat);
        mNewChatMenuItem.setIcon(R.drawable.ic_actbar_add);
        mNewChatMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case MENU_NEW_CHAT:
                Intent intent = new Intent(getActivity(),
                        ContactsActivity.class);
                startActivity(intent);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * The thread is captured now, and onPostExecute removes that object, not the index, so
     * shifting positions can't delete the wrong row. A pending delete is cancelled first.
     */
    public void doDeleteChat(int position) {
        if (mDeleteTask != null) {
            mDeleteTask.cancel(true);
        }
        mDeleteTask = new DeleteTask();
        mDeleteTask.mThread = data.get(position);
        mDeleteTask.execute(position);
    }

    private void onInit(boolean isFirstCreate) {
        // Only one InitTask is kept: any earlier one is cancelled before the new one starts.
        if (mInitTask != null) {
            mInitTask.cancel(true);
        }
        mInitTask = new InitTask();
        mInitTask.execute(isFirstCreate);
    }

    public void onRefresh(boolean loadMore) {

        // Same single-task rule as onInit; a pull during a running refresh cancels it and starts
        // over.
        if (mRefreshTask != null) {
            mRefreshTask.cancel(true);
        }
        mRefreshTask = new RefreshTask();
        mRefreshTask.execute(loadMore);
    }

    private void onLoadingComplete() {
        if (mPullToRefreshListView != null) {
            // Stops the pull-to-refresh spinner; it is skipped if the view was never created.
            mPullToRefreshListView.onRefreshComplete();
        }
    }

    /**
     * Its single parameter says whether this is the first create; the result is the thread list to
     * show, or null.
     */
    private class InitTask extends AsyncTask<Boolean, Void, List<MailThread>> {

        @Override
        protected void onPreExecute() {
            showLoading(true);
        }

        @Override
        protected List<MailThread> doInBackground(Boolean... params) {

            List<MailThread> threads = null;

            // The offline path leaves isNoConnection untouched, so a value from an earlier task
            // decides what onPostExecute shows.
            if (NetworkUtils.isNotConnected(getActivity())) {
                threads = mDB.getMailThreads(mCurrentUserId);
            } else {
                try {
                    boolean isFirstCreate = params[0];

                    NLog.d(TAG, "isFirstCreate, " + isFirstCreate);

                    if (isFirstCreate) {
                        // First page: 20 threads from offset 0.
                        threads = mMailThreadApi.getThreads(0, 20, 2);
                        isNoConnection = false;

                        // update the unread count
                        int unReadCount = mMailThreadApi.getMailsUnread(2);
                        Utils.setInt(getActivity(), "pref_my_unread_count", unReadCount);

                        if (threads.size() > 0) {
                            // After the last mails are merged, updateDataBase with false replaces
                            // the user's whole cache with this page.
                            threads = checkThreadLastMail(threads);
                            updateDataBase(threads, false);
                        }

                    } else {
                        threads = mDB.getMailThreads(mCurrentUserId);
                    }
                } catch (ApiError e) {
                    NLog.e(TAG, e.toString());
                    if (getActivity() != null) {
                        ErrorHandler.handleException(getActivity(), e);
                    }
                } catch (IOException e) {
                    NLog.e(TAG, e.getMessage());
                    if (getActivity() != null) {
                        isNoConnection = true;
                        ErrorHandler.handleException(getActivity(), e);
                    }
                } catch (JsonSyntaxException e) {
                    NLog.e(TAG, e.getMessage());
                    if (getActivity() != null) {
                        ErrorHandler.handleException(getActivity(), e);
                    }
                } catch (Exception e) {
                    isNoConnection = true;
                    e.printStackTrace();
                }

                NLog.d(TAG, "init task, get threads, current user: "
                        + mCurrentUserId
                        + ", threads size:"
                        + (threads != null ? threads.size() : 0));
            }

            return threads;
        }

        @Override
        protected void onPostExecute(List<MailThread> result) {
            if (getActivity() != null) {
                showLoading(false);
                // With no connection, the current list stays as it is. Otherwise data is replaced
                // wholesale, and a null or empty result shows the empty message.
                if (isNoConnection) {
                    showNoConnection(true);
                } else {
                    showNoConnection(false);
                    data.clear();
                    if (result == null || result.size() <= 0) {
                        showEmptyViewMsg();
                    } else {
                        data.addAll(result);
                    }

                    loadComplete();
                }
            }
        }

    }

    private class DeleteTask extends AsyncTask<Integer, Void, Integer> {

        /**
         * Built when the task is constructed, so getString needs the fragment attached when
         * doDeleteChat runs.
         */
        ProgressDialogFragment mDialog = new ProgressDialogFragment(
                this, getString(R.string.deleting));

        private MailThread mThread;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog.show(getActivity().getSupportFragmentManager(),
                    "delete_chat");
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            // Returns the position on success and -1 after an API or I/O error; onPostExecute only
            // checks for -1.
            int position = params[0];
            try {
                // A task cancelled before this point deletes nothing; its return value then goes
                // to onCancelled, not onPostExecute.
                if (!isCancelled()) {
                    mMailThreadApi.deleteThread(mThread.targetId);
                    // The local row is deleted only after the server call returns, so a server
                    // error leaves the cache intact.
                    mDB.deleteMailThreads(mCurrentUserId, Collections.singletonList(mThread), 0, 1);
                }
                return position;
            } catch (ApiError e) {
                NLog.e(TAG, e.toString());
                if (getActivity() != null) {
                    ErrorHandler.handleException(getActivity(), e);
                }
            } catch (IOException e) {
                NLog.e(TAG, e.toString());
                if (getActivity() != null) {
                    ErrorHandler.handleException(getActivity(), e);
                }
            }

            return -1;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Once the activity is gone the dialog fragment has no manager left to dismiss it.
            if (mDialog.isAdded()) {
                mDialog.dismissAllowingStateLoss();
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if (getActivity() != null) {
                if (result != -1) {
                    // Removal by object matches the thread captured in doDeleteChat.
                    data.remove(mThread);
                    adapter.notifyDataSetChanged();
                    Toast.makeText(getActivity(),
                            R.string.delete_chat_successful,
                            Toast.LENGTH_SHORT).show();
                }
                // The empty-or-not check runs after a failure too, keeping the empty view
                // consistent with data.
                if (data.size() == 0) {
                    showEmptyViewMsg();
                } else {
                    if (emptyView != null) {
                        emptyView.setVisibility(View.GONE);
                    }
                }
                mDialog.dismissAllowingStateLoss();
            }
        }
    }

    private class RefreshTask extends
            AsyncTask<Boolean, Void, List<MailThread>> {

        /**
         * Stored here because onPostExecute needs it to choose between appending and replacing.
         */
        private boolean loadMore;

        @Override
        protected List<MailThread> doInBackground(Boolean... params) {

            try {
                loadMore = params[0];

                List<MailThread> threads;

                if (loadMore) {
                    // Load-more asks for 20 threads starting at the number already shown; for
                    // example, 40 shown gives offset 40.
                    threads = mMailThreadApi.getThreads(data.size(), 20, 2);
                } else {
                    threads = mMailThreadApi.getThreads(0, 20, 2);
                }
                
                isNoConnection = false;
                
                // update the unread mail count
                int unReadCount = mMailThreadApi.getMailsUnread(2);
                // Unlike InitTask, a refresh also pushes the new count to the notification
                // controller.
                Utils.setInt(getActivity(), "pref_my_unread_count", unReadCount);
                GroupApplication.getGroupApplication().getNotificationController().updateUnreadMailsCount(unReadCount);

                // An empty page skips the database, so a refresh that returns nothing leaves the
                // old cache in place.
                if (threads.size() > 0) {
                    threads = checkThreadLastMail(threads);
                    updateDataBase(threads, loadMore);
                }

                return threads;
            } catch (ApiError e) {
                NLog.e(TAG, e.toString());
                if (getActivity() != null) {
                    ErrorHandler.handleException(getActivity(), e);
                }
            } catch (IOException e) {
                NLog.e(TAG, e.getMessage());
                if (getActivity() != null) {
                    ErrorHandler.handleException(getActivity(), e);
                }
            } catch (JsonSyntaxException e) {
                NLog.e(TAG, e.getMessage());
                if (getActivity() != null) {
                    ErrorHandler.handleException(getActivity(), e);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Null signals failure, and onPostExecute then leaves the list and the no-connection
            // view unchanged.
            return null;
        }

        @Override
        protected void onPostExecute(List<MailThread> result) {

            if (getActivity() != null) {
                if (result != null) {
                    showNoConnection(false);
                    if (result.size() > 0) {
                        updateThreads(result, data, loadMore);
                    } else {
                        // An empty load-more page only shows a toast and keeps the list. An empty
                        // first page shows the empty message, but data itself is not cleared.
                        if (loadMore) {
                            Toast.makeText(getActivity(),
                                    getString(R.string.no_more_mail),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            showEmptyViewMsg();
                        }
                    }
                }

                loadComplete();
            }
        }

    }

    /**
     * Changes `to` in place: appends for load-more, otherwise clears it and copies `from`.
     */
    private void updateThreads(List<MailThread> from, List<MailThread> to,
            boolean loadMore) {

        if (loadMore) {
            to.addAll(from);
        } else {
            to.clear();
            to.addAll(from);
        }
    }

    /**
     * For load-more it passes 0 and 50 minus the cached count. For example, with 40 cached the
     * call gets 0 and 10, so growth stops near 50. A refresh clears the user's rows and saves the
     * whole page. It returns the count reported by saveMailThreads.
     */
    private int updateDataBase(List<MailThread> threads, boolean loadMore) {

        int threadsCount = 0;
        int deleteCount = 0;
        int updateCount = 0;

        threadsCount = mDB.getMailThreadsCount(mCurrentUserId);

        if (loadMore) {
            updateCount = mDB.saveMailThreads(mCurrentUserId, threads, 0,
                    50 - threadsCount);
            NLog.d(TAG, "update chat database, current user: "
                    + mCurrentUserId + ", updateCount:" + updateCount);
        } else {
            deleteCount = mDB.clearMailThreads(mCurrentUserId);
            updateCount = mDB.saveMailThreads(mCurrentUserId, threads, 0,
                    threads.size());
            NLog.d(TAG, "update chat database, current user: "
                    + mCurrentUserId + ", deleteCount:" + deleteCount
                    + ", updateCount:" + updateCount);
        }

        return updateCount;
    }

    /**
     * For each server thread with a cached copy, the cached last mail wins when its published
     * string sorts later, case-insensitively. Both last mails must be non-null. The list is
     * changed in place and returned.
     */
    private List<MailThread> checkThreadLastMail(List<MailThread> threads) {

        for (MailThread thread : threads) {

            if (thread != null) {
                MailThread localThread = mDB
                        .getMailThread(thread.id);

                if (localThread != null && localThread.lastMail != null
                        && thread.lastMail != null) {
                    // This is a string comparison, so it follows time order only if published
                    // strings sort chronologically.
                    if (localThread.lastMail.published
                            .compareToIgnoreCase(thread.lastMail.published) > 0) {
                        thread.lastMail = localThread.lastMail;
                    }
                }
            }
        }

        return threads;
    }

    /**
     * Must run after data holds its final contents. Pull-up is allowed only when there are
     * threads, the count broadcast is sent only while attached, and then the adapter redraws and
     * the spinner stops.
     */
    private void loadComplete() {

        if (data.size() > 0) {
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
            mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        } else {
            mPullToRefreshListView
                    .setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
        }

        if (isAdded()) {
            GroupApplication.getGroupApplication().getNotificationController()
                    .buildRefreshCountSyncBroadcast();
        }

        adapter.notifyDataSetChanged();
        onLoadingComplete();
    }

    /**
     * Passes the thread's target, last mail id and unread count to MailActivity. If the thread has
     * unread mail, its count is subtracted from the global total first; for example, a total of 3
     * minus a thread's 5 gives 0.
     */
    public void onItemClick(MailThread thread) {
        Intent intent = new Intent(getActivity(), MailActivity.class);
        intent.putExtra("target_user", thread.target);
        if (thread.lastMail != null) {
            intent.putExtra("last_mail_id", thread.lastMail.id);
        }
        intent.putExtra("unread_count", thread.unread_count);

        if(thread.unread_count > 0) {
            NotificationController nc = GroupApplication.getGroupApplication()
                    .getNotificationController();
            int count = nc.getUnreadMailsCount()
                    - thread.unread_count;
           
            // the total unread count must not go negative
            if (count < 0) {
                count = 0;
            }
            
            // When detached, the controller is not updated, but the thread below is still marked
            // read.
            if(isAdded() && getActivity() != null) {
                nc.updateUnreadMailsCount(count);
                nc.buildRefreshCountSyncBroadcast();
            }
            
            thread.unread_count = 0;
            adapter.notifyDataSetChanged();
        }
        startActivity(intent);
    }
}
