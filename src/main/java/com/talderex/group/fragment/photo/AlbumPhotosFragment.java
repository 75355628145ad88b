/*
 * Shows the photos of one album in a paged list, with a header that summarizes the album.
 * onActivityCreated wires the adapter and footer, then issues the first request through
 * doGetAlbumPhotos, whose callback passes each response to onDataSuccess, onDataError or
 * onAlbumNotFound. A successful response becomes mPhotoList, the latest album state, and its
 * photos either replace the adapter contents or are appended to them. The header and footer are
 * then redrawn from mPhotoList. Results from the photo pager and the album editor come back
 * through onActivityResult, which either removes one photo locally or reloads the first page.
 * Deleting the album runs a background task and then finishes the host activity with a result.
 */
package com.talderex.group.fragment.photo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.talderex.api.ApiError;
import com.talderex.group.R;
import com.talderex.group.adapter.photo.AlbumPhotosAdapter;
import com.talderex.group.controller.CacheController;
import com.talderex.group.controller.TaskController;
import com.talderex.group.fragment.RefreshableListFragment;
import com.talderex.group.utils.DateUtils;
import com.talderex.group.utils.ImageUtils;
import com.talderex.group.utils.LogUtils;
import com.talderex.group.utils.MiscUtils;
import com.talderex.group.utils.StringUtils;
import com.talderex.group.utils.UIUtils;
import com.talderex.group.view.ColorURLSpan;
import com.talderex.group.view.OnItemActionListener;
import com.talderex.model.photo.Album;
import com.talderex.model.photo.Photo;
import com.talderex.model.photo.PhotoList;
import com.talderex.ui.abs.AdvancedShareActionProvider;
import com.talderex.ui.adapter.ArrayAdapterCompat;
import com.talderex.ui.dialog.AlertDialogFragment;
import com.talderex.ui.view.endless.EndlessListView;

import java.util.ArrayList;
import java.util.List;

import natalya.os.TaskExecutor;

/**
 * List fragment whose base class works through getListView and getAdapter, so both return the
 * fields created in onViewCreated and onActivityCreated.
 */
public class AlbumPhotosFragment extends RefreshableListFragment<Photo> {

    private static final String TAG = AlbumPhotosFragment.class.getSimpleName();

    private static void debug(String message) {
        LogUtils.v(TAG, message);
    }

    private static void error(String message) {
        LogUtils.e(TAG, message);
    }

    /**
     * One static span shared by all instances, applied to the author name in setHeaderText.
     */
    public static final CharacterStyle SPAN_STYLE_BOLD = new StyleSpan(1);

    /**
     * 相册 id
     */
    private String mAlbumId;

    /**
     * Latest successful response, null until the first load succeeds. The header, footer, delete
     * and pager code all check it before use.
     */
    private PhotoList mPhotoList;

    private EndlessListView mListView;

    /**
     * List handed to the adapter in onActivityCreated and put into the cache for the photo pager.
     * It is created in onCreate so it exists before either of those runs.
     */
    private ArrayList<Photo> mData;

    // Fragment 传入的参数
    private int type = 1021;

    private LayoutInflater mInflater;

    // List Header
    private ViewGroup mHeader;

    private TextView mHeaderTitle;

    private TextView mHeaderDescription;

    private TextView mHeaderText;

    private AlbumPhotosAdapter mArrayAdapter;

    private BroadcastReceiver mBroadcastReceiver;

    private boolean mInitialized;

    private AdvancedShareActionProvider mShareProvider;

    /**
     * The two argument keys written here are the ones onCreate reads back.
     */
    public static AlbumPhotosFragment newInstance(int type, String albumId) {

        AlbumPhotosFragment fragment = new AlbumPhotosFragment();

        Bundle args = new Bundle();
        args.putInt("com.talderex.group.EXTRA_TYPE", type);
        args.putString("com.talderex.group.EXTRA_ID", albumId);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        debug("onCreate()");

        Bundle args = getArguments();
        // Without arguments, type keeps its field default and mAlbumId stays null, so the first
        // request is sent with a null id.
        if (args != null) {
            type = args.getInt("com.talderex.group.EXTRA_TYPE", 1021);
            mAlbumId = args.getString("com.talderex.group.EXTRA_ID");
        }

        mData = new ArrayList<Photo>();

        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Saved here because addListHeader needs an inflater from onViewCreated, and onAttach
        // always runs before that.
        mInflater = LayoutInflater.from(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        debug("onCreateView()");

        return inflater.inflate(R.layout.fm_album_photos, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 初始化 View
        mListView = (EndlessListView) getView().findViewById(R.id.list);
        // The header is added here, before onActivityCreated sets the adapter, because older
        // ListView versions reject addHeaderView once an adapter is set.
        addListHeader();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setActionBarTitle(R.string.page_title_album);

        // adapter
        mArrayAdapter = new AlbumPhotosAdapter(getActivity(), mData);
        // A tap on any photo opens the pager at that adapter position.
        mArrayAdapter.setOnItemActionListener(new OnItemActionListener<View, Photo>() {
            @Override
            public void onItemAction(int id, int position, View view, Photo data) {
                if (DEBUG) {
                    LogUtils.v(TAG, "onItemAction() id=" + id + " position=" + position);
                }
                showPhotoPagerForResult(position);
            }
        });

        // init list
        mListView.setVisibility(View.GONE);
        // The list stays hidden until onDataSuccess receives a non-null response and makes it
        // visible.
        mListView.setAdapter(mArrayAdapter);
        // CLICK mode makes the footer load more only when tapped. updateListFooter later switches
        // between CLICK and NONE based on how many photos are loaded.
        mListView.setRefreshMode(EndlessListView.RefreshMode.CLICK);
        mListView.setOnScrollListener(ImageUtils.createOnScrollListener());
        mListView.setOnFooterRefreshListener(new EndlessListView.OnFooterRefreshListener() {
            @Override
            public void onFooterRefresh(EndlessListView listView) {
                // A footer tap becomes a request for the next page, starting after the photos
                // already loaded.
                onLoadMore();
            }

            @Override
            public void onFooterIdle(EndlessListView listView) {
            }
        });

        // do post
        doGetAlbumPhotos(false);
        showProgressIndicator();
        invalidateMenu();
    }

    private void updateShareIntent() {
        if (mPhotoList != null && mPhotoList.album != null) {
            final Album album = mPhotoList.album;
            final String title = album.title;
            final String alt = album.alt;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    private void onMenuSelectClick() {
    }

    private void onMenuUploadClick() {

    }

    private void onCopyClick() {
        if (mPhotoList != null) {
            final String url = mPhotoList.album.alt;
            String.format(getString(R.string.msg_album_copy_url_format), url);
        }
    }

    private void onEditClick() {
        if (mPhotoList != null) {
        }
    }

    private void onDeleteClick() {
        // Shows the confirmation dialog only once an album has been loaded.
        if (mPhotoList != null && mPhotoList.album != null) {
            showDeleteDialog();
        }
    }

    private void showDeleteDialog() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getApp());
        builder.setTitle(R.string.dialog_delete_album_title);
        builder.setMessage(R.string.dialog_delete_album_message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The album is deleted only after the user confirms; cancel does nothing.
                doDelete();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // NOOP
            }
        });
        AlertDialogFragment dialog = builder.create();
        dialog.show(getFragmentManager(), TAG);
    }

    private void doDelete() {
        if (mPhotoList != null) {
            final String id = mPhotoList.album.id;
            // On success the deleted album is returned to the caller as the result and the
            // activity closes. On failure the screen stays open and a toast shows the exception
            // text.
            TaskExecutor.BooleanTaskCallback callback = new TaskExecutor.BooleanTaskCallback() {
                @Override
                public void onTaskSuccess(Boolean result, Bundle extras, Object host) {
                    super.onTaskSuccess(result, extras, host);
                    hideProgressIndicator();
                    showToast(R.string.msg_album_delete_success);
                    setResultOK(mPhotoList.album);
                    finishActivity();
                }

                @Override
                public void onTaskFailure(Throwable ex, Bundle extras) {
                    super.onTaskFailure(ex, extras);
                    hideProgressIndicator();
                    String format = getString(R.string.msg_album_delete_failed_format);
                    showToast(String.format(format, "" + ex));
                }
            };
            // Passing this as the caller lets cancelByCaller in onDestroy cancel the task.
            TaskController.getInstance().doDeleteAlbum(id, callback, this);
        }
    }

    @Override
    protected ListView getListView() {
        return mListView;
    }

    @Override
    protected ArrayAdapterCompat<Photo> getAdapter() {
        return mArrayAdapter;
    }

    /**
     * 添加顶部.
     */
    private void addListHeader() {

        // Inflated without a parent; the list sizes it once it is added as a header.
        mHeader = (ViewGroup) mInflater.inflate(R.layout.fm_album_photos_header, null);
        mHeaderTitle = (TextView) mHeader.findViewById(R.id.header_title);
        mHeaderText = (TextView) mHeader.findViewById(R.id.header_text);
        mHeaderDescription = (TextView) mHeader.findViewById(R.id.text);

        mListView.addHeaderView(mHeader);
    }

    private void updateListHeader() {
        // Before the first successful load this does nothing, so the header views keep their
        // layout defaults.
        if (mPhotoList != null) {

            Album album = mPhotoList.album;
            mHeaderTitle.setText(album.title);
            setHeaderText(album);

            // The description view is hidden when the text is empty, so no blank gap shows. Line
            // breaks are replaced before display.
            if (StringUtils.isNotEmpty(album.desc)) {
                String desc = StringUtils.replaceLineBreaks(album.desc);
                mHeaderDescription.setText(desc);
                mHeaderDescription.setVisibility(View.VISIBLE);
            } else {
                mHeaderDescription.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds one styled line: the author name as a bold, colored link, then a space, then the
     * short creation date and photo count filled into a string format.
     */
    private void setHeaderText(Album album) {
        SpannableStringBuilder span = new SpannableStringBuilder();

        // 作者名: 带链接和颜色, 加粗
        SpannableString nameSpan = new SpannableString(album.author.name);
        // The link points to the author's profile through the app's own scheme, using the author
        // id as the only format argument.
        String userLink = String.format("natalya://shuo/people/%1$s", album.author.id);
        int userColor = getResources().getColor(R.color.text_secondary);
        URLSpan colorSpan = new ColorURLSpan(userLink, userColor);
        // Both spans cover the whole name: for a four-letter name, characters 0 to 4.
        nameSpan.setSpan(colorSpan, 0, nameSpan.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        nameSpan.setSpan(SPAN_STYLE_BOLD, 0, nameSpan.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        String text = getString(R.string.album_photos_header_text_format,
                DateUtils.getShortDateStr(album.created), album.size);
        span.append(nameSpan);
        span.append(" ");
        span.append(text);

        mHeaderText.setText(span);
        // Without LinkMovementMethod the URLSpan would be drawn but taps on it would not open the
        // link.
        mHeaderText.setMovementMethod(LinkMovementMethod.getInstance());

    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();

        // Requests the next page; start is taken from the adapter's current photo count.
        doGetAlbumPhotos(true);
    }

    @Override
    public void onRefresh() {
        super.onRefresh();

        // Reloads from the first photo, and the results replace the list.
        doGetAlbumPhotos(false);
    }

    /**
     * 成功获取数据, 可能是第一次加载, 下拉刷新, 上拉加载.
     * 
     * @param photoList 返回的数据
     * @param loadMore 是下拉刷新还是上拉加载.
     */
    private void onDataSuccess(PhotoList photoList, boolean loadMore) {
        // Responses can arrive after the fragment is detached. Returning early avoids touching
        // views and resources that are no longer valid.
        if (!isAdded()) {
            return;
        }

        // A null result leaves the data as it was, but the refresh still completes and the header
        // and footer are redrawn from the previous mPhotoList.
        if (photoList != null) {
            mListView.setVisibility(View.VISIBLE);

            if (DEBUG) {
                LogUtils.v(TAG, "onDataSuccess() photoList.album=" + photoList.album + " loadMore="
                        + loadMore);
            }

            // Get total size
            int total = photoList.total;

            // update fields
            mPhotoList = photoList;

            // update mAlbumId
            final Album album = photoList.album;
            // The id from the response replaces mAlbumId, so later page requests use the id the
            // server returned.
            mAlbumId = album.id;
            mArrayAdapter.setAlbum(album);

            // Clear adapter
            if (!loadMore && !mArrayAdapter.isEmpty()) {
                mArrayAdapter.clear();
            }

            // When the reported total is zero or less, nothing is appended, even if the response
            // carries photos.
            if (total > 0) {
                // Append the data to the array adapter.
                final List<Photo> photos = mPhotoList.photos;
                if (photos != null && !photos.isEmpty()) {

                    if (DEBUG) {
                        for (Photo photo : photos) {
                            LogUtils.v(TAG, "onDataSuccess() photo id=" + photo.id);
                        }
                    }
                    mArrayAdapter.addAll(photos);
                }
            }

            // [UI] update share intent
            updateShareIntent();
        }

        // Runs on every path, including a null result, so the progress indicator is always hidden.
        onRefreshComplete(loadMore);

        // [UI]
        updateListHeader();
        updateListFooter();
    }

    private void onDataError(Throwable ex, boolean loadmore) {
        if (DEBUG) {
            LogUtils.v(TAG, "onDataError() ex=" + ex);
        }
        // The log call runs before the attached check, so errors are logged even for a detached
        // fragment.
        if (!isAdded()) {
            return;
        }

        onRefreshComplete(loadmore);
        updateListFooter();
    }

    /**
     * Sets the footer from total versus loaded count. Example: total 45 with 40 loaded gives CLICK
     * and the load-more text. With 45 loaded it gives NONE and the empty footer. With 0 loaded it
     * shows the refresh text instead.
     */
    private void updateListFooter() {
        if (mPhotoList != null) {
            int total = mPhotoList.total;
            int dataCount = mArrayAdapter.getDataCount();
            if (DEBUG) {
                LogUtils.v(TAG, "updateListFooter() total=" + total + " dataCount=" + dataCount);
            }

            if (total > 0) {
                if (dataCount >= total) {
                    // [UI] We have loaded all items. (无更多内容)
                    mListView.setRefreshMode(EndlessListView.RefreshMode.NONE);
                    mListView.showFooterEmpty();
                } else {
                    // [UI] We can load more.
                    mListView.setRefreshMode(EndlessListView.RefreshMode.CLICK);
                    mListView.showFooterText(dataCount > 0 ? R.string.footer_load_more
                            : R.string.footer_refresh);
                }
            } else {
                // [UI] The album is empty !
                mListView.setRefreshMode(EndlessListView.RefreshMode.NONE);
                mListView.showFooterEmpty();
            }
        }
    }

    private void showRefreshing() {
        if (mListView != null) {
            mListView.showFooterRefreshing();
        }
    }

    /**
     * Only hides the progress indicator; loadmore is used just for logging.
     */
    private void onRefreshComplete(boolean loadmore) {
        if (DEBUG) {
            LogUtils.v(TAG, "onRefreshComplete() loadmore=" + loadmore);
        }
        hideProgressIndicator();
    }

    // ------------------------------------------------------------------------
    // 请求相册下的照片
    // ------------------------------------------------------------------------

    private void doGetAlbumPhotos(final boolean loadMore) {
        debug("doGetAlbumPhotos() loadMore=" + loadMore);
        // The callback captures loadMore, so each response is merged the way its own request asked
        // for, even when requests overlap.
        TaskExecutor.TaskCallback<PhotoList> callback = new TaskExecutor.TaskCallback<PhotoList>() {

            @Override
            public void onTaskSuccess(PhotoList result, Bundle extras, Object host) {
                if (DEBUG) {
                    LogUtils.v(TAG, "doGetAlbumPhotos.onTaskSuccess()");
                }
                onDataSuccess(result, loadMore);
                invalidateMenu();
            }

            @Override
            public void onTaskFailure(Throwable ex, Bundle extras) {
                if (DEBUG) {
                    LogUtils.v(TAG, "doGetAlbumPhotos.onTaskFailure() e=" + ex);
                }

                // 判断是否为 404
                if (ex instanceof ApiError) {
                    ApiError apiError = (ApiError) ex;
                    if (apiError.status == 404) {
                        onAlbumNotFound();
                        return;
                    }
                }

                // 一般错误
                onDataError(ex, loadMore);
                invalidateMenu();
            }
        };

        // build params
        int start = 0;
        // start is the number of photos already loaded, so a load-more continues right after the
        // last one.
        if (loadMore) {
            start = mArrayAdapter.getDataCount();
        }


        Bundle params = new Bundle();
        params.putInt("com.talderex.group.EXTRA_TYPE", type);
        params.putString("com.talderex.group.EXTRA_ID", mAlbumId);
        params.putInt("com.talderex.group.EXTRA_START", start);
        // Pages are requested 20 photos at a time.
        params.putInt("com.talderex.group.EXTRA_COUNT", 20);

        // do it
        if (DEBUG) {
            LogUtils.v(TAG, "doGetAlbumPhotos() params=" + params);
        }
        TaskController.getInstance().doGetAlbumPhotos(params, callback, this);
        // The footer shows the refreshing state for both first loads and load-more requests.
        showRefreshing();
    }

    /**
     * Closes the screen with RESULT_OK and a null album extra, so the caller can tell a change
     * happened.
     */
    private void onAlbumNotFound() {
        // 相册不存在
        MiscUtils.showToast(getApp(), R.string.error_album_not_exists);
        setResultOK(null);
        finishActivity();
    }

    private void stopRefresh() {
        debug("stopRefresh()");
        TaskController.getInstance().cancelByCaller(this);
    }

    private void showPhotoPagerForResult(int position) {

        if (mPhotoList != null && mPhotoList.album != null) {
            // The current time in the key gives each pager launch a distinct cache entry for the
            // same album.
            String cacheKey = mPhotoList.album.id + System.currentTimeMillis();
            CacheController.getInstance().put(cacheKey, mData);
            UIUtils.showPhotoPagerForResult(this, mPhotoList.album, cacheKey, position);

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (DEBUG) {
            LogUtils.v(TAG, "onActivityResult() requestCode=" + requestCode + " resultCode="
                    + resultCode);
        }

        // Only RESULT_OK results are handled; any other result code is ignored.
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    // REQUEST_ALBUM_EDIT
                    case 110:
                        if (data != null) {
                            Album album = (Album) data.getParcelableExtra("com.talderex.group.EXTRA_DATA");
                            if (DEBUG) {
                                LogUtils.v(TAG, "onActivityResult() REQUEST_ALBUM_EDIT");
                            }
                            if (album != null) {
                                // An edited album replaces the one in mPhotoList, and the first
                                // page is reloaded.
                                onAlbumDataChanged(album);
                            }
                        }
                        break;
                    // REQUEST_PHOTO_PAGER
                    case 120:
                        if (data != null) {
                            int requestType = data.getIntExtra("com.talderex.group.EXTRA_TYPE", 0);
                            String id = data.getStringExtra("com.talderex.group.EXTRA_ID");
                            int index = data.getIntExtra("com.talderex.group.EXTRA_INDEX", 0);
                            if (DEBUG) {
                                LogUtils.v(TAG, "onActivityResult() REQUEST_PHOTO_PAGER requestType="
                                        + requestType + " id=" + id + " index=" + index);
                            }
                            // 照片已被删除
                            if (200 == requestType) {
                                onPhotoDeleted(id, index);
                            }
                        }
                        break;
                }
                break;
        }

    }

    private void onAlbumDataChanged(Album album) {
        // Ignored before the first load, since there is no mPhotoList to update.
        if (mPhotoList != null && album != null) {
            mPhotoList.album = album;
            mAlbumId = album.id;

            // 刷新页面
            doGetAlbumPhotos(false);
        }
    }

    private void onPhotoDeleted(String photoId, int index) {
        if (DEBUG) {
            LogUtils.v(TAG, "onPhotoDeleted() photoId=" + photoId);
            LogUtils.v(TAG, "onPhotoDeleted() index=" + index);
        }

        int size = mArrayAdapter.getDataCount();
        // The index comes from the pager and may be stale. Example: with 40 photos loaded, index
        // 40 or -1 is ignored.
        if (mPhotoList == null || mPhotoList.album == null || index >= size || index < 0) {
            return;
        }

        // Removing the photo locally avoids a reload. total and album.size are lowered so the
        // footer comparison and the header count stay consistent. Example: 45 of 45 becomes 44 of
        // 44, and the footer stays in NONE.
        mArrayAdapter.removeAt(index);
        mPhotoList.total--;
        mPhotoList.album.size--;

        updateListHeader();
        updateListFooter();

        // Tells the calling screen that the album changed.
        setResultOK(null);
    }

    private void setResultOK(Album album) {
        // When the fragment is detached there is no activity, so no result is set.
        if (getActivity() != null) {
            Intent intent = new Intent();
            intent.putExtra("com.talderex.group.EXTRA_DATA", album);
            getActivity().setResult(Activity.RESULT_OK, intent);
        }
    }

    private void onDataChanged() {
        // Redraws the menu, then reloads from the first photo.
        invalidateMenu();
        doGetAlbumPhotos(false);
    }

    // ------------------------------------------------------------------------
    // Override Framework Methods
    // ------------------------------------------------------------------------

    @Override
    public void onResume() {
        super.onResume();
        invalidateMenu();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        debug("onDestroy()");

        // Cancels this fragment's pending tasks so their callbacks do not run against a destroyed
        // fragment.
        TaskController.getInstance().cancelByCaller(this);
        stopRefresh();
    }
}
