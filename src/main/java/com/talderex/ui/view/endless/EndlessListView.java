package com.talderex.ui.view.endless;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.talderex.ui.R;

/**
 * ListView with a footer for loading the next page. In CLICK mode a tap on the footer asks the
 * OnFooterRefreshListener for more; in AUTO mode scrolling to the last row does so too; in NONE
 * mode the footer only shows text. The owner shows the footer's state with showFooterRefreshing,
 * showFooterText and showFooterEmpty.
 */
public class EndlessListView extends ListView {

    public enum RefreshMode {
        AUTO, CLICK, NONE
    }

    public interface OnFooterRefreshListener {
        void onFooterRefresh(EndlessListView listView);

        void onFooterIdle(EndlessListView listView);
    }

    private View mFooterView;
    private View mProgress;
    private TextView mProgressText;
    private TextView mText;

    private RefreshMode mRefreshMode = RefreshMode.CLICK;
    private boolean mRefreshing;
    private OnFooterRefreshListener mOnFooterRefreshListener;
    private OnScrollListener mOnScrollListener;

    public EndlessListView(Context context) {
        super(context);
        initialize(context);
    }

    public EndlessListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public EndlessListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    private void initialize(Context context) {
        mFooterView = LayoutInflater.from(context).inflate(R.layout.endless_footer, this, false);
        mProgress = mFooterView.findViewById(R.id.endless_progress);
        mProgressText = (TextView) mFooterView.findViewById(R.id.endless_progress_text);
        mText = (TextView) mFooterView.findViewById(R.id.endless_text);
        mFooterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRefreshMode != RefreshMode.NONE) {
                    startFooterRefresh();
                }
            }
        });
        addFooterView(mFooterView, null, false);
        showFooterText(R.string.endless_footer_load_more);

        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                // AUTO asks for more once the footer, the last row, comes into view below rows of
                // data; the footer alone (nothing loaded yet) asks for nothing.
                if (mRefreshMode == RefreshMode.AUTO && totalItemCount > getHeaderViewsCount() + getFooterViewsCount()
                        && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    startFooterRefresh();
                }
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
                            totalItemCount);
                }
            }
        });
    }

    private void startFooterRefresh() {
        if (mRefreshing) {
            return;
        }
        showFooterRefreshing();
        if (mOnFooterRefreshListener != null) {
            mOnFooterRefreshListener.onFooterRefresh(this);
        }
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
        mOnFooterRefreshListener = listener;
    }

    public void setRefreshMode(RefreshMode mode) {
        mRefreshMode = mode;
    }

    /**
     * The footer shows the spinner with the loading text.
     */
    public void showFooterRefreshing() {
        mRefreshing = true;
        mProgress.setVisibility(View.VISIBLE);
        mProgressText.setText(R.string.endless_footer_loading);
        mText.setVisibility(View.GONE);
    }

    public void showFooterText(int resId) {
        showFooterText(getContext().getText(resId));
    }

    /**
     * The footer shows text in place of the spinner; loading has ended.
     */
    public void showFooterText(CharSequence text) {
        mProgress.setVisibility(View.GONE);
        mText.setVisibility(View.VISIBLE);
        mText.setText(text);
        onFooterIdle();
    }

    /**
     * The footer shows nothing; loading has ended.
     */
    public void showFooterEmpty() {
        mProgress.setVisibility(View.GONE);
        mText.setVisibility(View.GONE);
        onFooterIdle();
    }

    private void onFooterIdle() {
        boolean wasRefreshing = mRefreshing;
        mRefreshing = false;
        if (wasRefreshing && mOnFooterRefreshListener != null) {
            mOnFooterRefreshListener.onFooterIdle(this);
        }
    }
}
