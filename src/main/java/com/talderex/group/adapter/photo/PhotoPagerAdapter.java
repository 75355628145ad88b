/*
 * Pages through a list of photos with one zoomable view per page, showing a progress indicator
 * that gives way to the picture or to an error message. Each page can switch to its larger image:
 * setOriginalMode records the page in a sparse boolean map and reloads into the view the pager
 * last reported as primary. setPrimaryItem keeps that view in mCurrentView. instantiateItem and
 * destroyItem add and remove page views directly, so each page's key object is its own view.
 */
package com.talderex.group.adapter.photo;

import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talderex.group.GroupApplication;
import com.talderex.group.R;
import com.talderex.group.app.photo.PhotoPagerActivity;
import com.talderex.group.utils.ImageUtils;
import com.talderex.group.utils.LogUtils;
import com.talderex.group.utils.StringUtils;
import com.talderex.group.view.EmptyViewHelper;
import com.talderex.model.photo.Photo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class PhotoPagerAdapter extends PagerAdapter {

    public static final boolean DEBUG = GroupApplication.isDebug();
    public static final String TAG = PhotoPagerAdapter.class.getSimpleName();

    /**
     * Must be non-null; its size is the page count and its indexes are the page positions.
     */
    private List<Photo> mPhotos;
    private PhotoPagerActivity mPhotoPager;
    private int mCurrentPage;
    /**
     * Pages with no entry read as false, so every page starts on the normal image.
     */
    private SparseBooleanArray mOriginalStates;
    /**
     * Set from setPrimaryItem; stays null until the pager reports a primary item.
     */
    private ViewGroup mCurrentView;

    public PhotoPagerAdapter(PhotoPagerActivity context, List<Photo> photos) {
        mPhotoPager = context;
        mPhotos = photos;
        mOriginalStates = new SparseBooleanArray();
        if (DEBUG) {
            LogUtils.v(TAG, "PhotoPagerAdapter() photos.size=" + photos.size());
        }
    }

    public void setCurrentPage(int page) {
        mCurrentPage = page;
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public ViewGroup getCurrentView() {
        return mCurrentView;
    }

    public boolean isOriginalMode(int page) {
        return mOriginalStates.get(page);
    }

    /**
     * Reloads into mCurrentView whatever page is given, so callers should pass the page currently
     * shown. Before any primary view is known, only the flag is stored, and the larger image
     * appears when that page is next instantiated.
     */
    public void setOriginalMode(int page) {
        mOriginalStates.put(page, true);
        invalidateImage(page);
    }

    private void invalidateImage(int page) {
        if (mCurrentView != null) {
            displayImage(mCurrentView, page);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        if (DEBUG) {
            LogUtils.v(TAG, "destroyItem() position=" + position + " view=" + object);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated without a parent and then added to the container; the view itself is returned
        // as the page's key object.
        ViewGroup view = (ViewGroup) LayoutInflater.from(mPhotoPager).inflate(
                R.layout.list_item_photo_pager, null);
        if (DEBUG) {
            LogUtils.v(TAG, "instantiateItem() position=" + position + " view=" + view);
        }
        displayImage(view, position);
        container.addView(view);
        return view;
    }

    /**
     * Puts a page into its loading state without starting a load.
     */
    private void showProgress(ViewGroup view) {
        EmptyViewHelper emptyViewHelper = new EmptyViewHelper(mPhotoPager, view);
        PhotoView imageView = (PhotoView) view.findViewById(R.id.item_image);
        emptyViewHelper.showProgress();
        imageView.setVisibility(View.GONE);
    }

    private void displayImage(ViewGroup view, final int position) {
        EmptyViewHelper emptyViewHelper = new EmptyViewHelper(mPhotoPager, view);
        PhotoView imageView = (PhotoView) view.findViewById(R.id.item_image);
        // Lets the parent pager take over horizontal drags once the zoomed image reaches its edge.
        imageView.setAllowParentInterceptOnEdge(true);
        final Photo photo = mPhotos.get(position);
        String imageUri;
        // Pages in original mode load photo.large; all others load photo.image.
        if (isOriginalMode(position)) {
            imageUri = photo.large;
        } else {
            imageUri = photo.image;
        }
        if (DEBUG) {
            LogUtils.v(TAG, "displayImage() position=" + position
                    + " isOriginalMode=" + isOriginalMode(position));
            LogUtils.v(TAG, "displayImage() imageUri=" + imageUri);
        }
        displayImage(imageUri, imageView, emptyViewHelper, position);
    }

    private void displayImage(final String imageUri, final ImageView imageView,
            final EmptyViewHelper helper,
            final int position) {
        // The image stays hidden behind the progress view until the load completes. An empty URI
        // or a missing view shows the error message at once.
        if (!StringUtils.isEmpty(imageUri) && imageView != null) {
            helper.showProgress();
            imageView.setVisibility(View.GONE);
            ImageUtils.displayPhoto(imageUri, imageView, new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    if (DEBUG) {
                        LogUtils.v(TAG, "onLoadingStarted() position=" + position
                                + " imageUri=" + imageUri);
                        LogUtils.v(TAG, "onLoadingStarted() imageView=" + imageView);
                        LogUtils.v(TAG, "onLoadingStarted() view=" + view);
                    }
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    if (DEBUG) {
                        LogUtils.v(TAG, "onLoadingFailed() imageView=" + imageView);
                        LogUtils.v(TAG, "onLoadingFailed() view=" + view);
                        LogUtils.v(TAG, "onLoadingFailed() position=" + position
                                + " imageUri=" + imageUri + " failReason=" + failReason);
                    }
                    // On failure the message replaces the progress view and the image stays
                    // hidden.
                    helper.showEmpty(R.string.msg_photo_load_failed);
                    imageView.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (DEBUG) {
                        LogUtils.v(TAG, "onLoadingComplete() imageView=" + imageView);
                        LogUtils.v(TAG, "onLoadingComplete() view=" + view);
                        LogUtils.v(TAG, "onLoadingComplete() position=" + position
                                + " imageUri=" + imageUri);
                    }
                    helper.hideProgress();
                    imageView.setVisibility(View.VISIBLE);
                }

                // Cancellation only logs, so the page keeps showing progress until another load
                // runs.
                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    if (DEBUG) {
                        LogUtils.v(TAG, "onLoadingCancelled() position=" + position
                                + " imageUri=" + imageUri + " imageView=" + imageView);
                    }
                }
            });
        } else {
            helper.showEmpty(R.string.error_photo_load_failed);
        }
    }

    /**
     * Builds options for RGB_565 bitmaps, in-sample integer downscaling, disc and memory caching,
     * and a 500 ms fade-in.
     */
    private static DisplayImageOptions getImageOptions() {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        builder.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
        builder.cacheOnDisc(true);
        builder.cacheInMemory(true);
        builder.displayer(new FadeInBitmapDisplayer(500));
        return builder.build();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        if (DEBUG) {
            LogUtils.v(TAG, "setPrimaryItem() position=" + position + " object=" + object);
        }
        // A null object leaves the previous current view in place.
        if (object != null) {
            mCurrentView = (ViewGroup) object;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Matches because instantiateItem returns the page view itself.
        return view == object;
    }

    @Override
    public int getCount() {
        return mPhotos.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return super.getPageTitle(position);
    }

    @Override
    public float getPageWidth(int position) {
        return super.getPageWidth(position);
    }

}
