/*
 * Shows one Media item's image full screen with pinch zoom. It starts from the thumbnail and lets
 * the user switch to the full image or save what is on screen. The Media travels in the arguments
 * Bundle from newInstance to onCreate, and onActivityCreated then starts the thumbnail load.
 * displayImage, the loader callbacks and onCreateOptionsMenu share mImageUri, mOriginalMode and
 * mImageLoaded. Each change to them is followed by invalidateMenu, so the menu is rebuilt from the
 * new state.
 */
package com.talderex.group.fragment.photo;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.talderex.group.R;
import com.talderex.group.controller.TaskController;
import com.talderex.group.fragment.RefreshableFragment;
import com.talderex.group.utils.ImageUtils;
import com.talderex.group.utils.LogUtils;
import com.talderex.group.utils.StringUtils;
import com.talderex.group.view.EmptyViewHelper;
import com.talderex.model.lifestream.Media;
import com.talderex.ui.abs.AdvancedShareActionProvider;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageViewerFragment extends RefreshableFragment {
    private static final String TAG = ImageViewerFragment.class.getSimpleName();

    private static void debug(String msg) {
        LogUtils.v(TAG, msg);
    }

    private static void error(String msg) {
        LogUtils.e(TAG, msg);
    }

    /**
     * onCreate reads the Media back under the same key string, so the two literals must stay
     * identical.
     */
    public static ImageViewerFragment newInstance(Media media) {
        ImageViewerFragment fragment = new ImageViewerFragment();
        Bundle args = new Bundle();
        args.putParcelable("com.talderex.group.EXTRA_MEDIA", media);
        fragment.setArguments(args);
        return fragment;
    }

    private Media mMedia;

    /**
     * Holds the URI passed to displayImage and later handed to saveImage: the thumbnail at first,
     * then the full image once the original item is chosen.
     */
    private String mImageUri;

    private EmptyViewHelper mEmptyViewHelper;

    private PhotoView mImageView;

    /**
     * True only after the current load has completed; it is cleared at the start of every
     * displayImage call and decides whether the save item appears.
     */
    private boolean mImageLoaded;

    /**
     * True once a full-image load has started and not failed; while true, the original item is
     * left out of the menu.
     */
    private volatile boolean mOriginalMode;

    private AdvancedShareActionProvider mShareProvider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call onCreateOptionsMenu is never invoked, and neither menu item could
        // appear.
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        if (args != null) {
            // When there are no arguments mMedia stays null, and onCreateOptionsMenu returns early
            // on a null mMedia.
            mMedia = args.getParcelable("com.talderex.group.EXTRA_MEDIA");
        }
        if (DEBUG) {
            LogUtils.v(TAG, "onCreate() media=" + mMedia);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.fm_photo_single, null);

        mEmptyViewHelper = new EmptyViewHelper(parent);

        mImageView = (PhotoView) parent.findViewById(R.id.photo_image);
        // FIT_CENTER scales the whole image to fit inside the view while keeping its aspect ratio,
        // so nothing is cropped before the user zooms.
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // A tap on the photo hides or shows the action bar, giving an unobstructed view of the
        // image.
        mImageView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {

            @Override
            public void onPhotoTap(View view, float x, float y) {
                toggleActionBar();
            }
        });

        return parent;
    }

    private void toggleActionBar() {
        ActionBar actionBar = getActionBar();
        // When there is no action bar the tap does nothing.
        if (actionBar != null) {
            if (actionBar.isShowing())
                actionBar.hide();
            else
                actionBar.show();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (DEBUG) {
            LogUtils.v(TAG, "onActivityCreated()");
        }

        setActionBarTitle(R.string.page_title_photo_single);

        // Runs after the view from onCreateView exists, so displayImage can use mImageView and
        // mEmptyViewHelper.
        checkDataReady();
    }

    private void checkDataReady() {
        debug("checkDataReady() mMedia=" + mMedia);

        // Loading always begins with the thumbnail; an empty thumb shows the error text and no
        // load is started.
        String image = mMedia.thumb;
        if (StringUtils.isNotEmpty(image)) {
            mImageUri = image;
            displayImage(image, false);
        } else {
            showEmpty(R.string.error_photo_load_failed);
        }

        // Rebuilds the menu so the original item can be offered while the thumbnail is still
        // loading.
        invalidateMenu();
    }

    private void saveImage() {
        // Nothing is saved until an image URI has been set.
        if (StringUtils.isEmpty(mImageUri))
            return;

        if (DEBUG) {
            LogUtils.v(TAG, "doSaveImage() mOriginalMode=" + mOriginalMode + " mImageUri=" + mImageUri);
        }

        // The current URI is saved, so after the original item is chosen the full image is saved
        // rather than the thumbnail.
        TaskController.getInstance().doSaveImage(mImageUri, this);
    }

    private void displayImage(String imageUri, boolean originalMode) {
        debug("displayImage() mImageUri=" + imageUri);

        // restored if loading fails
        final boolean oldMode = mOriginalMode;
        // Both flags change before the load starts, so the menu rebuilt next drops the save item
        // for the whole load.
        mOriginalMode = originalMode;
        mImageLoaded = false;

        invalidateMenu();

        showProgress();

        // Only one of the two callbacks below runs per load; each one switches the view out of the
        // progress state and rebuilds the menu.
        ImageUtils.displayPhoto(imageUri, mImageView, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                debug("onLoadingFailed() " + failReason.getType().toString());
                showEmpty(R.string.error_photo_load_failed);
                // After a failed full-image load this puts the mode back to false, so the original
                // item reappears for another try.
                mOriginalMode = oldMode;
                invalidateMenu();
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                debug("onLoadingComplete() loadedImage=" + loadedImage);

                showContent();
                // Setting the flag before invalidateMenu lets the rebuilt menu include the save
                // item.
                mImageLoaded = true;
                invalidateMenu();
            }
        });

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The menu is built from scratch on every rebuild, so earlier items are cleared and none
        // are added twice.
        menu.clear();

        if (DEBUG) {
            LogUtils.v(TAG, "onCreateOptionsMenu() mMedia=" + mMedia);
        }

        if (mMedia == null)
            return;

        // original menu
        if (!mOriginalMode && StringUtils.isNotEmpty(mMedia.image)) {
            MenuItem item = menu.add(0, R.id.menu_original, 0, R.string.menu_photo_original);
            item.setIcon(R.drawable.ic_actionbar_photo_original);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }

        // save menu
        if (mImageLoaded) {
            MenuItem item = menu.add(0, R.id.menu_save, 0, R.string.menu_photo_save);
            item.setIcon(R.drawable.ic_actionbar_photo_save);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean handled;
        if (item.getItemId() == R.id.menu_original) {
            // The URI is switched before the load, so a later save targets the full image.
            mImageUri = mMedia.image;
            displayImage(mMedia.image, true);
            handled = true;
        } else if (item.getItemId() == R.id.menu_save) {
            saveImage();
            handled = true;
        } else
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        debug("onDestroy()");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void showProgress() {
        // Progress and empty states both hide the image view; showContent reverses this once a
        // load completes.
        mImageView.setVisibility(View.GONE);
        mEmptyViewHelper.showProgress();
    }

    private void showContent() {
        mEmptyViewHelper.hideProgress();
        mImageView.setVisibility(View.VISIBLE);
    }

    private void showEmpty(int resId) {
        mImageView.setVisibility(View.GONE);
        mEmptyViewHelper.showEmpty(resId);
    }
}
