/*
 * A generic base fragment that shows a pull-to-refresh list of T items, fills it once in the
 * background, and then handles pull-down refresh and pull-up load-more. The lifecycle sets things
 * up in order: onCreate creates mData, onCreateView inflates the layout and wires the pull view,
 * and onActivityCreated binds the adapter and starts InitTask. Each task asks mOperatorInterface
 * for items in call() and merges them into mData, the same list the adapter holds. Its onFinally
 * then picks the empty footer or the plain list and notifies the adapter. Subclasses supply the
 * adapter, the operator interface and optional empty-state settings before onActivityCreated.
 */
package com.talderex.group.support.PullToRefresh;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.talderex.api.ApiError;
import com.talderex.group.GroupApplication;
import com.talderex.group.R;
import com.talderex.group.fragment.BaseFragment;
import com.talderex.group.support.SafeAsyncTask.SafeAsyncTask;
import com.talderex.group.utils.ErrorHandler;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses set the data source, the adapter and the empty-state text, image and buttons, and may
 * override the hook methods near the end of the class.
 */
public class ListBaseFragment<T> extends BaseFragment {
    protected GroupApplication app;
    protected ActionBar actionBar;

    protected PullToRefreshListView mPullToRefreshView;
    protected ListView mListView;

    // 数据模型
    protected List<T> mData;

    /**
     * setAdapter and onActivityCreated both hand mData to the adapter, so the adapter and this
     * fragment share one list object.
     */
    protected ListBaseAdapter<T> mAdapter;
    /**
     * Read only in initPullToRefreshView, so a mode change takes effect only if it is made before
     * onCreateView.
     */
    private PullToRefreshBase.Mode mMode;

    /**
     * At most one task of each kind is referenced at a time: starting a new one cancels the old
     * one, and onFinally clears the field only if it still points to that task.
     */
    protected SafeAsyncTask<List<T>> mSafeInitTask;
    protected SafeAsyncTask<List<T>> mSafeRefreshTask;

    protected View mProgressFrame;
    protected Bundle bundle;
    /**
     * Raw type: the tasks use its results as List<T> without a check.
     */
    protected ListDataOperatorInterface mOperatorInterface;

    private String mEmptyText;
    protected View mEmpty;
    /**
     * A value of 0 means no image is set on the empty view.
     */
    private int mEmptyImage;
    /**
     * Button fields: a null string leaves that button as the layout defines it, and an image of 0
     * leaves the button with no icon.
     */
    protected String mEmptyButtonString1;
    protected int mEmptyButtonImage1;
    protected String mEmptyButtonString2;
    protected int mEmptyButtonImage2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = GroupApplication.getGroupApplication();
        // The cast throws ClassCastException unless the host is a SherlockFragmentActivity.
        SherlockFragmentActivity activity = (SherlockFragmentActivity) getActivity();
        actionBar = activity.getSupportActionBar();
        bundle = getArguments();

        // Values set through setData or setListMode before this point are overwritten here, so
        // call them after onCreate.
        mData = new ArrayList<T>();
        mListView = null;
        mMode = PullToRefreshBase.Mode.BOTH;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.base_list, container, false);
        mProgressFrame = root.findViewById(R.id.loading_bar);

        // Inflated with no parent because it is later attached to the list as a footer, not placed
        // in the layout.
        mEmpty = View.inflate(getActivity(), R.layout.view_refreshable_empty, null);

        // This also sets mListView, which onActivityCreated uses right away.
        initPullToRefreshView(root);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Headers are added before setAdapter, which older ListView versions require.
        addListHead();

        // 关联数据适配器到 ListView
        if (mAdapter != null) {
            mAdapter.setData(mData);
            mListView.setAdapter(mAdapter);
        }

        // 不在因在滑动的时候卡顿
        mListView.setOnScrollListener(createScrollListener());

        // 启动初始化任务，以备加载提示图
        startInitTask();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels pending work so results are not delivered after the fragment is destroyed.
        if (mSafeInitTask != null) {
            mSafeInitTask.cancel(true);
        }
        if (mSafeRefreshTask != null) {
            mSafeRefreshTask.cancel(true);
        }
    }

    private void initPullToRefreshView(View root) {
        mPullToRefreshView = (PullToRefreshListView) root.findViewById(R.id.list);
        mPullToRefreshView.setMode(mMode);
        mPullToRefreshView.setShowIndicator(false);
        // A pull-down replaces the list with the newest items; a pull-up appends older ones.
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                startRefreshTask(false);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                startRefreshTask(true);
            }
        });
        mListView = mPullToRefreshView.getRefreshableView();
    }

    protected void startInitTask() {
        // Cancels any init task still running, so its results cannot overwrite the newer one's.
        if (mSafeInitTask != null) {
            mSafeInitTask.cancel(true);
        }
        mSafeInitTask = new InitTask();
        mSafeInitTask.execute();
    }

    public void startRefreshTask(boolean loadmore) {
        if (mSafeRefreshTask != null) {
            mSafeRefreshTask.cancel(true);
        }
        mSafeRefreshTask = new RefreshTask(loadmore);
        mSafeRefreshTask.execute();
    }

    public void showListView() {
        mPullToRefreshView.setVisibility(View.VISIBLE);
        mProgressFrame.setVisibility(View.GONE);
        // Removing a footer that was never added has no effect, so this is fine on the first load.
        mListView.removeFooterView(mEmpty);
    }

    public void showProgress() {
        mPullToRefreshView.setVisibility(View.GONE);
        mProgressFrame.setVisibility(View.VISIBLE);
    }

    /**
     * The footer is removed first so that repeated calls never add mEmpty twice. The click
     * listeners are set again on every call.
     */
    public void showEmptyView() {
        mPullToRefreshView.setVisibility(View.VISIBLE);
        mProgressFrame.setVisibility(View.GONE);
        mListView.removeFooterView(mEmpty);

        TextView tvEmpty = (TextView) mEmpty.findViewById(R.id.tvEmpty);
        ImageView imgEmpty = (ImageView) mEmpty.findViewById(R.id.img_empty);
        TextView tvB1 = (TextView) mEmpty.findViewById(R.id.btn_empty1);
        TextView tvB2 = (TextView) mEmpty.findViewById(R.id.btn_empty2);
        tvB1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButton1Click();
            }
        });
        tvB2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButton2Click();
            }
        });

        if (tvEmpty != null && mEmptyText != null) {
            tvEmpty.setText(mEmptyText);
        }
        if (imgEmpty != null && mEmptyImage != 0) {
            imgEmpty.setImageResource(mEmptyImage);
        }
        if (tvB1 != null && mEmptyButtonString1 != null) {
            tvB1.setVisibility(View.VISIBLE);
            tvB1.setText(mEmptyButtonString1);
            if (mEmptyButtonImage1 != 0) {
                tvB1.setCompoundDrawablesWithIntrinsicBounds(mEmptyButtonImage1, 0, 0, 0);
            }
        }
        if (tvB2 != null && mEmptyButtonString2 != null) {
            tvB2.setVisibility(View.VISIBLE);
            tvB2.setText(mEmptyButtonString2);
            if (mEmptyButtonImage2 != 0) {
                tvB2.setCompoundDrawablesWithIntrinsicBounds(mEmptyButtonImage2, 0, 0, 0);
            }
        }
        // The empty state is a list footer, so it stays pullable and a pull-down can still refresh
        // it.
        mListView.addFooterView(mEmpty);
    }

    public void setAdapter(ListBaseAdapter<T> adapter) {
        mAdapter = adapter;
        // Rebinds mData right away; if mData is replaced later, onActivityCreated binds it again.
        mAdapter.setData(mData);
    }

    public void setData(List<T> data) {
        // This replaces the list object only in the fragment. The adapter keeps the old one until
        // setAdapter or onActivityCreated runs.
        mData = data;
    }

    public void setListMode(PullToRefreshBase.Mode mode) {
        mMode = mode;
    }

    public void setSelection(int position) {
        if (mListView != null) {
            mListView.setSelection(position);
        }
    }

    @SuppressWarnings("unused")
    private void setSelectionFromTop(int position, int offset) {
        if (mListView != null) {
            mListView.setSelectionFromTop(position, offset);
        }
    }

    public void setListDataOperatorInterface(ListDataOperatorInterface operatorInterface) {
        this.mOperatorInterface = operatorInterface;
    }

    public void setEmptyText(String emptyText) {
        this.mEmptyText = emptyText;
    }

    public void setEmptyImage(int emptyImage) {
        this.mEmptyImage = emptyImage;
    }

    public void initButton1(int emptyText, int emptyImage) {
        // getString needs the fragment to be attached to an activity.
        this.mEmptyButtonString1 = getString(emptyText);
        this.mEmptyButtonImage1 = emptyImage;
    }

    public void initButton2(int emptyText, int emptyImage) {
        this.mEmptyButtonString2 = getString(emptyText);
        this.mEmptyButtonImage2 = emptyImage;
    }

    /**
     * A hook for subclasses; in this base class it does nothing either way.
     */
    public void onButton1Click() {
        if (mEmptyButtonString1 == null) {// do nothing
            return;
        }
    }

    public void onButton2Click() {
        if (mEmptyButtonString2 == null) {// do nothing
            return;
        }
    }

    public String getEmptyText() {
        return mEmptyText;
    }

    /**
     * Shows the progress frame before it runs, and replaces mData with the first batch of items.
     */
    public class InitTask extends SafeAsyncTask<List<T>> {
        private boolean successfulExecution = true;

        @Override
        protected void onPreExecute() throws Exception {
            showProgress();
        }

        @Override
        protected void onSuccess(List<T> newData) throws Exception {
            processInitData(newData);
            doActionAfterInit();
        }

        @Override
        public List<T> call() throws Exception {
            List<T> initData = null;
            if (mOperatorInterface != null) {
                initData = mOperatorInterface.getInitData();
                // If no cached data is found, it fetches the newest batch instead: getInitData
                // returning an empty list leads to getLatestData(20).
                if (initData == null || initData.size() == 0) {
                    initData = mOperatorInterface.getLatestData(20);
                }
            }
            // With no operator interface set, this returns null, and processInitData then leaves
            // mData empty.
            return initData;
        }

        @Override
        protected void onException(Exception e) throws RuntimeException {
            ErrorHandler.handleException(getActivity(), e);
            // A failed load with no data shows the list rather than the empty message, so the
            // empty text is not shown for an error.
            successfulExecution = false;
        }

        @Override
        protected void onFinally() throws RuntimeException {
            // A successful load with no items shows the empty footer. Any other case shows the
            // list, but only if an adapter is set; otherwise the visibility stays as it was.
            if (successfulExecution && (mData == null || (mData.size() == 0))) {
                showEmptyView();
            } else if (mAdapter != null) {
                showListView();
            }

            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }

            onLoadComplete();
            // A newer task may already be in this field, so it is cleared only if it still holds
            // this task.
            if (mSafeInitTask == this) {
                mSafeInitTask = null;
            }
        }

    }

    /**
     * Unlike InitTask, it does not show the progress frame, so the list stays visible while the
     * pull indicator runs.
     */
    public class RefreshTask extends SafeAsyncTask<List<T>> {
        private boolean successfulExecution = true;
        protected boolean loadmore;

        public RefreshTask(boolean loadmore) {
            this.loadmore = loadmore;
        }

        @Override
        protected void onPreExecute() throws Exception {
            onRefreshPreExeute(loadmore);
        }

        @Override
        protected void onSuccess(List<T> newData) throws Exception {
            // Load-more appends to mData; a refresh clears mData and refills it.
            if (loadmore) {
                processLoadMoreData(newData);
            } else {
                processRefreshData(newData);
            }
            doActionAfterRefresh(newData, loadmore);
        }

        @Override
        public List<T> call() throws Exception {
            List<T> refreshData = null;
            if (mOperatorInterface != null) {
                if (loadmore) {
                    // Asks for 20 items older than the ones shown; pull-down asks for the 20
                    // newest.
                    refreshData = mOperatorInterface.getOldData(20);
                } else {
                    refreshData = mOperatorInterface.getLatestData(20);
                }
            }
            return refreshData;
        }

        @Override
        protected void onException(Exception e) throws RuntimeException {
            ErrorHandler.handleException(getActivity(), e);
            successfulExecution = false;
        }

        @Override
        protected void onFinally() throws RuntimeException {
            // Uses the same display rules as InitTask.onFinally; after a failed refresh, any
            // existing items stay visible.
            if (successfulExecution && (mData == null || (mData.size() == 0))) {
                showEmptyView();
            } else if (mAdapter != null) {
                showListView();
            }

            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            onLoadComplete();
            if (mSafeRefreshTask == this) {
                mSafeRefreshTask = null;
            }
        }
    }

    public void processInitData(List<T> newData) {
        if (mData != null) {
            // The list is cleared in place rather than replaced, so the adapter keeps the same
            // reference; null newData leaves it empty.
            mData.clear();
            if (newData != null) {
                mData.addAll(newData);
            }
        }
    }

    public void processRefreshData(List<T> newData) {
        if (mData != null) {
            mData.clear();
            if (newData != null) {
                mData.addAll(newData);
            }
        }
    }

    public void processLoadMoreData(List<T> newData) {
        // Null newData leaves the list unchanged; duplicate items are not filtered out.
        if (mData != null && newData != null) {
            mData.addAll(newData);
        }
    }

    /**
     * Call once you're certain all the new data has been handled
     */
    public void onLoadComplete() {
        // This resets the pull header and footer. Both task types call it from onFinally, so it
        // runs whether the load succeeded or failed.
        mPullToRefreshView.onRefreshComplete();
    }

    protected void onRefreshPreExeute(boolean loadmore) {
        // Overide if needed
    }

    public static AbsListView.OnScrollListener createScrollListener() {
        // ImageLoader pauses while the list scrolls or flings and resumes when it stops, so image
        // decoding does not stall scrolling.
        return new PauseOnScrollListener(ImageLoader.getInstance(), true, true);
    }

    protected void addListHead() {
        // 为 List 添加头部内容
    }

    protected void doActionAfterInit() {
        // 在 初始化加载数据完成之后 执行的操作
    }

    protected void doActionAfterRefresh(List<T> newData, boolean loadmore) {
        // 在 数据刷新完成之后 执行的操作
    }

    /**
     * count is the number of items to request; the tasks always pass 20.
     */
    public interface ListDataOperatorInterface<T> {

        public List<T> getInitData() throws IOException, ApiError;

        public List<T> getLatestData(int count) throws IOException, ApiError;

        public List<T> getOldData(int count) throws IOException, ApiError;
    }

}
