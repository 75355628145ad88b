/*
 * Shows a swipeable pager of photos titled "current/total", with menu items to open the current
 * photo's album or save its image. The photos come from a list stored in CacheController under the
 * intent's EXTRA_KEY, plus any list from saved state. When mType is 1201, an Album is also taken
 * from the intent or fetched by id, and pages of 20 photos are requested as the user nears the end
 * of the loaded list. onPhotoChanged keeps mCurrentPage and mCurrentPhoto in step with the pager,
 * and the title, options menu, save action and prefetch check all read them. onCreate needs its
 * order: handleIntent creates the list before handleSavedState adds to it, and the content view
 * and injection come before setViewPager uses mViewPager.
 */
package com.talderex.group.app.photo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.talderex.group.R;
import com.talderex.group.adapter.photo.PhotoPagerAdapter;
import com.talderex.group.controller.CacheController;
import com.talderex.group.controller.TaskController;
import com.talderex.group.utils.ErrorHandler;
import com.talderex.group.utils.ImageUtils;
import com.talderex.group.utils.LogUtils;
import com.talderex.group.utils.MiscUtils;
import com.talderex.group.utils.StringUtils;
import com.talderex.group.utils.UIUtils;
import com.talderex.group.view.ViewPagerExtend;
import com.talderex.model.photo.Album;
import com.talderex.model.photo.Photo;
import com.talderex.model.photo.PhotoList;
import com.talderex.ui.abs.AdvancedShareActionProvider;

import java.util.ArrayList;
import java.util.List;

import natalya.os.TaskExecutor;

public class PhotoPagerActivity extends BlackActivity implements
		ViewPager.OnPageChangeListener {

	public static final String TAG = PhotoPagerActivity.class.getSimpleName();

	/**
	 * Used by toggleActionBar: a falling offset below 0.6 hides the bar and a rising offset above
	 * 0.4 shows it, so between 0.4 and 0.6 the bar keeps its state in either direction.
	 */
	private static final float ACTION_BAR_HIDE_OFFSET = 0.6f;
	private static final float ACTION_BAR_SHOW_OFFSET = 0.4f;

	/**
	 * Bundle keys written by onSaveInstanceState and read back by handleSavedState.
	 */
	private static final String STATE_DATA = "STATE_DATA";
	private static final String STATE_PHOTO = "STATE_PHOTO";
	private static final String STATE_INDEX = "STATE_INDEX";

	@InjectView(R.id.viewpager)
	ViewPagerExtend mViewPager;

	/**
	 * 1201 selects album mode, and 1202 is the default when the intent has no EXTRA_TYPE.
	 */
	private int mType;
	private String mAlbumId;
	private String mFrom;
	/**
	 * Start page from the intent, replaced by saved state, and reset to 0 in onCreate when it is
	 * past the loaded list.
	 */
	private int mIndex;
	private PhotoPagerAdapter mAdapter;
	private ArrayList<Photo> mPhotoListData;
	private boolean mRestoreFromTask;
	/**
	 * Set by fetchData and cleared by both doGetPhotos callbacks; while it is true, fetchData
	 * sends no new request.
	 */
	private volatile boolean mFetchingData;
	private final Object mLock = new Object();
	/**
	 * Page shown now, moved only by onPhotoChanged and restored from saved state.
	 */
	private int mCurrentPage;
	/**
	 * Offset from the previous toggleActionBar call, compared with the new one to tell the slide
	 * direction.
	 */
	private float mLastSlideOffset;
	private Album mAlbum;
	private boolean mPhotoListDataReady;
	private boolean mAlbumDataReady;
	private AdvancedShareActionProvider mShareProvider;
	private Photo mCurrentPhoto;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// indeterminate progress and action bar overlay
		requestWindowFeature(5L);
		requestWindowFeature(9L);
		super.onCreate(savedInstanceState);

		if (DEBUG) {
			LogUtils.v(TAG, "onCreate() savedInstanceState="
					+ savedInstanceState);
		}

		handleIntent();
		handleSavedState(savedInstanceState);

		// With 3 photos and mIndex 5, paging starts at 0; an empty album-mode list also gives 0,
		// since 0 >= 0.
		if (mIndex >= mPhotoListData.size()) {
			mIndex = 0;
		}

		if (DEBUG) {
			LogUtils.v(TAG, "onCreate() mFrom=" + mFrom);
			LogUtils.v(TAG, "onCreate() mType=" + mType + " mAlbumId="
					+ mAlbumId + " mIndex=" + mIndex);
			LogUtils.v(TAG, "onCreate() mPhotoListData.size="
					+ mPhotoListData.size());
			if (mPhotoListData.size() > 0) {
				Photo photo = mPhotoListData.get(0);
				LogUtils.v(TAG, "onCreate() photo =" + photo);
			}
		}

		// The layout must be set before ButterKnife.inject, which looks up R.id.viewpager in it to
		// fill mViewPager.
		setContentView(R.layout.act_photo_pager);
		hideProgressIndicator();
		ButterKnife.inject(this);

		setActionBar();

		// Album mode may start with no photos because they are fetched later, but it needs an
		// album or an id; other modes need at least one photo.
		if (mType == 1201) {
			if (StringUtils.isEmpty(mAlbumId) && mAlbum == null) {
				finish();
				return;
			}
		} else {
			if (mPhotoListData.isEmpty()) {
				finish();
				return;
			}
		}

		setLayout();
		setViewPager();

		// A passed album skips the network call. Without one, the album is fetched by the id that
		// handleIntent read from EXTRA_ID.
		if (mType == 1201) {
			if (mAlbum == null) {
				prepareAlbumData();
			} else {
				onAlbumDataReady();
			}
		} else {
			// updateUI ends in onPhotoChanged, which sets mCurrentPhoto so the options menu has a
			// photo to build from.
			updateUI();
		}
	}

	/**
	 * An album passed in the intent overrides EXTRA_ID as the source of mAlbumId.
	 */
	private void handleIntent() {
		if (DEBUG) {
			LogUtils.v(TAG, "handleIntent()");
		}

		Intent intent = getIntent();

		mType = intent.getIntExtra("com.talderex.group.EXTRA_TYPE", 1202);
		mFrom = intent.getStringExtra("com.talderex.group.EXTRA_PATH");
		mIndex = intent.getIntExtra("com.talderex.group.EXTRA_INDEX", 0);

		String cacheKey = intent.getStringExtra("com.talderex.group.EXTRA_KEY");

		if (mType == 1201) {
			mAlbum = (Album) intent.getParcelableExtra("com.talderex.group.EXTRA_DATA");
			mAlbumId = intent.getStringExtra("com.talderex.group.EXTRA_ID");
			if (mAlbum != null) {
				mAlbumId = mAlbum.id;
			}
		} else {
			mAlbumId = intent.getStringExtra("com.talderex.group.EXTRA_ID");
		}

		// The list is created here, before handleSavedState appends the saved photos to it.
		mPhotoListData = new ArrayList<Photo>();

		if (cacheKey != null) {
			@SuppressWarnings({ "unchecked" })
			List<Photo> cache = (List<Photo>) CacheController.getInstance()
					.removeAndGet(cacheKey);

			if (DEBUG) {
				LogUtils.v(TAG, "onCreate() cacheKey=" + cacheKey + " cache="
						+ cache);
			}

			if (cache != null) {
				if (cache.size() > 0) {
					Photo photo = cache.get(0);
					LogUtils.v(TAG, "onCreate() photo =" + photo);
				}
				mPhotoListData.addAll(cache);
			}
		}
	}

	/**
	 * mCurrentPage is set equal to the restored index so the title, menu and prefetch check start
	 * from that page.
	 */
	private void handleSavedState(Bundle savedState) {
		if (DEBUG) {
			LogUtils.v(TAG, "handleSavedState() savedState=" + savedState);
		}
		if (savedState != null) {
			mRestoreFromTask = true;
			mIndex = savedState.getInt(STATE_INDEX);
			mCurrentPage = mIndex;
			mCurrentPhoto = savedState.getParcelable(STATE_PHOTO);
			List<Photo> photos = savedState.getParcelableArrayList(STATE_DATA);
			if (photos != null) {
				mPhotoListData.addAll(photos);
			}
		}
	}

	private void setLayout() {
		LogUtils.v(TAG, "setLayout()");
	}

	/**
	 * The adapter shares mPhotoListData, so photos appended later appear after
	 * notifyDataSetChanged.
	 */
	private void setViewPager() {
		mAdapter = new PhotoPagerAdapter(this, mPhotoListData);
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(this);
		mViewPager.setCurrentItem(mIndex);
		mAdapter.setCurrentPage(mIndex);
		updateTitle();
	}

	/**
	 * The local size is only logged; the pager moves to mIndex, and onPhotoChanged then updates
	 * mCurrentPage, mCurrentPhoto and the menu.
	 */
	private void updateUI() {
		int size = mPhotoListData.size();
		if (mAlbum != null) {
			size = mAlbum.size;
		}

		LogUtils.v(TAG, "updateUI() size=" + size + " mPhotoListData.size="
				+ mPhotoListData.size());

		mViewPager.setCurrentItem(mIndex);
		mAdapter.setCurrentPage(mIndex);
		updateTitle();
		onPhotoChanged(mIndex);
	}

	/**
	 * Example: offsets 0.7 then 0.5 are falling, and 0.5 < 0.6 hides a shown bar; offsets 0.3 then
	 * 0.5 are rising, and 0.5 > 0.4 shows a hidden bar. An equal offset counts as rising.
	 */
	private void toggleActionBar(float slideOffset) {
		if (slideOffset < mLastSlideOffset) {
			if (getSupportActionBar().isShowing()
					&& slideOffset < ACTION_BAR_HIDE_OFFSET) {
				getSupportActionBar().hide();
			}
		} else {
			if (!getSupportActionBar().isShowing()
					&& slideOffset > ACTION_BAR_SHOW_OFFSET) {
				getSupportActionBar().show();
			}
		}

		mLastSlideOffset = slideOffset;
	}

	private void setActionBar() {
		ActionBar ab = getSupportActionBar();
		ab.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.photo_overlay_enabled));
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeButtonEnabled(true);
		ab.setDisplayShowCustomEnabled(true);
	}

	private void doGetAlbum() {
		TaskExecutor.TaskCallback<Album> callback = new TaskExecutor.TaskCallback<Album>() {

			@Override
			public void onTaskSuccess(Album result, Bundle data, Object object) {
				// A null result is treated like a failure. Both paths clear the progress
				// indicator.
				if (result != null) {
					mAlbum = result;
					mAlbumId = mAlbum.id;
					mAlbumDataReady = true;
					onAlbumDataReady();
				} else {
					onAlbumDataError(null);
				}
			}

			@Override
			public void onTaskFailure(Throwable throwable, Bundle data) {
				onAlbumDataError(throwable);
			}
		};

		LogUtils.v(TAG, "doGetAlbum() mAlbumId=" + mAlbumId);
		// Passing this as the caller matches the key that onDestroy gives to cancelByCaller.
		TaskController.getInstance().doGetAlbum(mAlbumId, callback, this);
	}

	private void prepareAlbumData() {
		LogUtils.v(TAG, "prepareAlbumData()");
		showProgressIndicator();
		doGetAlbum();
	}

	/**
	 * With an empty list, checkDataReady sees total 0 and page 0 (0 >= -3), so the first page of
	 * photos is requested here.
	 */
	private void onAlbumDataReady() {
		if (mAlbum != null) {
			LogUtils.v(TAG, "onAlbumDataReady() mAlbum=" + mAlbum.id);
			hideProgressIndicator();
			mAlbumDataReady = true;
			updateUI();
			checkDataReady();
		}
	}

	/**
	 * In album mode there is nothing to page without an album, so after the error message the
	 * activity closes.
	 */
	private void onAlbumDataError(Throwable throwable) {
		LogUtils.v(TAG, "onAlbumDataError() throwable=" + throwable);
		hideProgressIndicator();
		if (throwable != null) {
			ErrorHandler.handleException(this, throwable);
		} else {
			MiscUtils.showToast(this, R.string.error_album_not_exists);
		}
		finish();
	}

	/**
	 * A null or empty result leaves the list unchanged, but both paths clear mFetchingData so a
	 * later page change can retry.
	 */
	private void doGetPhotos(Bundle params) {
		TaskExecutor.TaskCallback<PhotoList> callback = new TaskExecutor.TaskCallback<PhotoList>() {

			@Override
			public void onTaskSuccess(PhotoList result, Bundle data,
					Object object) {
				if (result != null) {
					LogUtils.v(TAG, "doGetPhotos.onTaskSuccess photoList.size="
							+ result.total);
					List<Photo> photos = result.photos;
					if (photos != null && photos.size() > 0) {
						synchronized (mLock) {
							mPhotoListData.addAll(photos);
						}
						onPhotoListDataReady();
					}
				}
				mFetchingData = false;
			}

			@Override
			public void onTaskFailure(Throwable throwable, Bundle data) {
				LogUtils.v(TAG, "doGetPhotos.onTaskFailure e=" + throwable);
				mFetchingData = false;
			}

		};

		LogUtils.v(TAG, "doGetPhotos() params=" + params);
		TaskController.getInstance().doGetAlbumPhotos(params, callback, this);
	}

	/**
	 * The adapter is refreshed only once the current page exists in the list; for example, page 0
	 * with 20 loaded photos passes.
	 */
	private void onPhotoListDataReady() {
		LogUtils.v(TAG, "onPhotoListDataReady isDataReady=" + isDataReady());
		if (isDataReady()) {
			mAdapter.notifyDataSetChanged();
			onPhotoChanged(mCurrentPage);
		}
	}

	/**
	 * True only when mType is not 1202, an album is known and fewer photos are loaded than
	 * mAlbum.size; for example, 40 loaded of 55 gives true.
	 */
	private boolean isNeedMoreData() {
		boolean needMore = false;
		if (1202 != mType) {
			if (mAlbum != null) {
				int dataSize = mPhotoListData.size();
				LogUtils.v(TAG, "isNeedMoreData dataSize=" + dataSize);
				if (dataSize < mAlbum.size) {
					needMore = true;
				}
			}
		}

		return needMore;
	}

	/**
	 * The next request starts at the loaded count: with 40 photos loaded, it asks for start 40 and
	 * count 20.
	 */
	private void fetchData() {
		if (mFetchingData) {
			LogUtils.v(TAG, "fetchData() is fetching, ignore ");
			return;
		}
		boolean isNeedMoreData = isNeedMoreData();
		LogUtils.v(TAG, "fetchData isNeedMoreData=" + isNeedMoreData);
		if (isNeedMoreData) {
			mFetchingData = true;
			Bundle params = new Bundle();
			params.putString("com.talderex.group.EXTRA_ID", mAlbumId);
			params.putInt("com.talderex.group.EXTRA_START", mPhotoListData.size());
			params.putInt("com.talderex.group.EXTRA_COUNT", 20);
			doGetPhotos(params);
		}
	}

	private void checkDataReady() {
		if (1202 != mType) {
			if (mAlbum != null) {
				// With 20 loaded, page 17 meets 17 >= 20 - 3 and triggers a fetch, while page 16
				// does not.
				int total = mPhotoListData.size();
				int page = mCurrentPage;
				LogUtils.v(TAG, "checkDataReady() total=" + total + " page="
						+ page);
				// prefetch when near the end of the loaded photos
				if (page >= (total - 3)) {
					fetchData();
				}
			}
		}
	}

	public boolean isDataReady() {
		return isDataReady(mCurrentPage);
	}

	/**
	 * A position counts as ready when the loaded list already holds that index.
	 */
	public boolean isDataReady(int position) {
		return position < mPhotoListData.size();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		LogUtils.v(TAG, "onPageSelected position=" + position);
		// onPhotoChanged runs first so updateTitle and checkDataReady read the new mCurrentPage.
		onPhotoChanged(position);
		updateTitle();
		checkDataReady();
	}

	/**
	 * Uses the album size when one is known, so page 2 of a 55-photo album reads "3/55" even with
	 * only 20 loaded.
	 */
	private void updateTitle() {
		setActionBarTitle(String.format("%1$d/%2$d",
				(mCurrentPage + 1), getTotal()));
	}

	/**
	 * The adapter learns the page even when the list is empty; the early return stops get from
	 * running on an empty list.
	 */
	private void onPhotoChanged(int position) {
		if (mAdapter != null) {
			mAdapter.setCurrentPage(position);
		}

		int size = mPhotoListData.size();
		if (size == 0) {
			return;
		}

		int prevPage = mCurrentPage;

		@SuppressWarnings("unused")
		Photo prePhoto = mCurrentPhoto;

		mCurrentPage = position;
		mCurrentPhoto = mPhotoListData.get(mCurrentPage);

		if (DEBUG) {
			LogUtils.v(TAG, "onPhotoChanged() prevPage=" + prevPage);
			LogUtils.v(TAG, "onPhotoChanged() mCurrentPage=" + mCurrentPage);
		}

		// Rebuilds the options menu, whose items depend on mCurrentPhoto.
		supportInvalidateOptionsMenu();
	}

	/**
	 * The album's size comes before the loaded count because it counts photos not yet fetched.
	 */
	private int getTotal() {
		return mAlbum != null ? mAlbum.size : mPhotoListData.size();
	}

	private boolean isFromAlbum() {
		return mType == 1201;
	}

	/**
	 * 设置当前图片的分享Intent数据
	 */
	private void updateShareIntent() {

		Photo photo = mCurrentPhoto;
		if (photo == null) {
			return;
		}

		if (mShareProvider == null) {
			return;
		}

		String title = null;
		String desc = null;
		Bundle extras = null;
		boolean isCached = false;

		if (StringUtils.isNotEmpty(photo.alt)) {
			title = photo.albumTitle;
			desc = photo.alt;
		} else {
			ImageUtils.findImageCache(photo.image);
		}

		if (mShareProvider != null && isCached) {
			mShareProvider.setIntentExtras(extras);
		}

	}

	/**
	 * The menu is cleared on every call, so each rebuild starts empty and stays empty until both
	 * an adapter and a current photo exist.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.clear();

		if (mAdapter == null) {
			return true;
		}

		Photo photo = mCurrentPhoto;
		if (photo == null) {
			return true;
		}

		if (DEBUG) {
			LogUtils.v(TAG, "onCreateOptionsMenu() page=" + mCurrentPage
					+ " original=" + mAdapter.isOriginalMode(mCurrentPage));
			LogUtils.v(TAG, "onCreateOptionsMenu() photo=" + photo);
		}

		// The album item appears only outside album mode and only when the photo has an albumId.
		if (!isFromAlbum() && StringUtils.isNotEmpty(photo.albumId)) {
			MenuItem album = menu.add(Menu.NONE, R.id.menu_album, 0,
					R.string.menu_photo_album);
			album.setIcon(R.drawable.ic_actionbar_photo_album);
			album.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}

		MenuItem save = menu.add(Menu.NONE, R.id.menu_save, 0,
				R.string.menu_photo_save);
		save.setIcon(R.drawable.ic_actionbar_photo_save);
		save.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		if (DEBUG) {
			LogUtils.v(TAG, "onOptionsItemSelected() item=" + item);
		}

		switch (id) {
		case R.id.menu_album:
			showAlbum();
			break;
		case R.id.menu_save:
			saveImage();
			break;
		}

		// The base class still receives each item after this switch.
		return super.onOptionsItemSelected(item);
	}

	private void showOriginal() {
		if (DEBUG) {
			LogUtils.v(TAG, "showOriginal() mCurrentPage=" + mCurrentPage
					+ " mAdapter=" + mAdapter);
		}
		if (mAdapter != null) {
			mAdapter.setOriginalMode(mCurrentPage);
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * In original mode for the current page the large image URL is saved; otherwise the image URL
	 * is saved.
	 */
	private void saveImage() {
		if (mCurrentPhoto != null && mAdapter != null) {
			String imageUri;
			boolean original = mAdapter.isOriginalMode(mCurrentPage);
			if (original) {
				imageUri = mCurrentPhoto.large;
			} else {
				imageUri = mCurrentPhoto.image;
			}

			if (DEBUG) {
				LogUtils.v(TAG, "doSaveImage() original=" + original
						+ " imageUri=" + imageUri);
			}

			TaskController.getInstance().doSaveImage(imageUri, this);
		}
	}

	/**
	 * Opens the album of the current photo and closes this pager.
	 */
	private void showAlbum() {
		if (mCurrentPhoto != null
				&& !StringUtils.isEmpty(mCurrentPhoto.albumId)) {
			UIUtils.showAlbumPhotos(this, mCurrentPhoto.albumId);
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the menu for the current photo when the activity returns.
		supportInvalidateOptionsMenu();
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtils.v(TAG, "onDestroy()");
		mRestoreFromTask = false;
		// Cancels the tasks started here with this activity as caller: the album fetch, photo
		// pages and image saves.
		TaskController.getInstance().cancelByCaller(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the current page, the current photo and the full loaded list, which
		// handleSavedState restores under the same keys.
		outState.putInt(STATE_INDEX, mCurrentPage);
		outState.putParcelable(STATE_PHOTO, mCurrentPhoto);
		outState.putParcelableArrayList(STATE_DATA, mPhotoListData);
		if (DEBUG) {
			LogUtils.v(TAG, "onSaveInstanceState()");
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (DEBUG) {
			LogUtils.v(TAG, "onRestoreInstanceState()");
		}
	}

}
