/*
 * Shows one photo full screen in the night theme. onCreate takes the photo from the intent in one
 * of three forms: an id from a view-style URI, a parcelled Photo, or an id string with an optional
 * Media extra. It finishes when it has neither an id nor a Media. Otherwise a Photo is turned into
 * a Media, a Media is shown as it is, and a bare id is fetched through TaskController. Every path
 * ends either in onMediaReady, which puts an ImageViewerFragment for that Media in the container,
 * or in showEmpty with the load-failed message.
 */
package com.talderex.group.app.photo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.talderex.group.R;
import com.talderex.group.controller.TaskController;
import com.talderex.group.fragment.photo.ImageViewerFragment;
import com.talderex.group.utils.LogUtils;
import com.talderex.group.utils.StringUtils;
import com.talderex.group.view.EmptyViewHelper;
import com.talderex.model.lifestream.Media;
import com.talderex.model.photo.Photo;

import natalya.os.TaskExecutor;

public class ImageViewerActivity extends BlackActivity {

    public static final String TAG = ImageViewerActivity.class
            .getSimpleName();

    @InjectView(R.id.container)
    ViewGroup mContainer;
    @InjectView(R.id.root)
    ViewGroup mRoot;
    
    private EmptyViewHelper mEmptyViewHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // Overlay lets the image draw beneath the action bar, whose background setActionBar sets.
        // Both features must be requested before super.onCreate.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        
        {
            String photoId = null;
            Photo photo = null;
            Media media = null;

            final Intent intent = getIntent();
            final String action = intent.getAction();
            if (Intent.ACTION_VIEW.equals(action) || 
                    "com.talderex.shuo".equals(action)) {
                final Uri uri = intent.getData();
                if (uri != null) {
                    photoId = uri.getLastPathSegment();
                }
            } else {
                photo = (Photo) intent.getParcelableExtra("com.talderex.group.EXTRA_DATA");
                if (photo != null) {
                    photoId = photo.id;
                } else {
                    // Media is read only in this branch, alongside the id string. When both are
                    // present, the Media wins below and no request is made.
                    photoId = intent.getStringExtra("com.talderex.group.EXTRA_ID");
                    media = (Media) intent.getParcelableExtra("com.talderex.group.EXTRA_MEDIA");
                }
            }
            if (DEBUG) {
                LogUtils.v(TAG, "onCreate() photoId=" + photoId);
                LogUtils.v(TAG, "onCreate() media=" + media);
            }
            
            // Continues if either one is present. For example, an intent with only a Media extra
            // and no id still opens the viewer.
            if (StringUtils.isEmpty(photoId) && media == null) {
                finish();
                return;
            }
            
            setContentView(R.layout.act_photo_single);
            // Must follow setContentView, and mRoot is needed for EmptyViewHelper just after.
            ButterKnife.inject(this);
            
            hideProgressIndicator();
            setActionBar();
            
            mEmptyViewHelper = new EmptyViewHelper(mRoot);
            
            // Order of priority: a parcelled Photo, then a Media, then a network load by id.
            if (photo != null) {
                onPhotoReady(photo);
            } else if (media != null) {
                onMediaReady(media);
            } else {
                getPhoto(photoId);
            }
            
        }
    }

    private void setActionBar() {
        final ActionBar ab = getSupportActionBar();
        ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.photo_overlay_enabled));
        ab.setDisplayShowHomeEnabled(false);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(R.string.page_title_photo_single);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so the zoom animations replace the default exit transition. This
        // also covers the early finish in onCreate.
        overridePendingTransition(R.anim.zoom_enter_2, R.anim.zoom_exit_2);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending requests for this caller so getPhoto's callbacks don't run against a
        // destroyed activity.
        TaskController.getInstance().cancelByCaller(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
    
    private void getPhoto(String photoId) {
        TaskExecutor.TaskCallback<Photo> callback = new TaskExecutor.SimpleTaskCallback<Photo>() {

            @Override
            public void onTaskFailure(Throwable throwable, Bundle data) {
                super.onTaskFailure(throwable, data);
                showEmpty();
            }
            
            @Override
            public void onTaskSuccess(Photo result, Bundle data, Object source) {
                super.onTaskSuccess(result, data, source);
                
                final Photo photo = result;
                // A successful but null result ends in the same empty state as a failure.
                if (photo != null) {
                    onPhotoReady(photo);
                } else {
                    showEmpty();
                }
            }
            
        };
        
        TaskController.getInstance().doGetPhoto(photoId, callback, this);
        showProgressBar();
        
    }
    
    private void onPhotoReady(Photo photo) {
        // A photo without an image can't be shown, so it goes to the empty state. Otherwise the
        // Media uses image as its thumb and large as its full image.
        if (photo != null && photo.image != null) {
            final Media media = new Media();
            media.thumb = photo.image;
            media.image = photo.large;
            onMediaReady(media);
        } else {
            showEmpty();
        }
    }
    
    private void onMediaReady(Media media) {
        // A load result can arrive after finish; returning here means no fragment is committed on
        // a closing activity.
        if (isFinishing()) {
            return;
        }
        
        showContent();
        
        final FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction();
        final Fragment fragment = ImageViewerFragment.newInstance(media);
        // commitAllowingStateLoss avoids an exception when a load completes after state has been
        // saved.
        ft.replace(R.id.container, fragment)
                .commitAllowingStateLoss();
    }
    
    private void showProgressBar() {
        mEmptyViewHelper.showProgress();
        mContainer.setVisibility(View.GONE);
    }

    private void showContent() {
        mEmptyViewHelper.hideProgress();
        mContainer.setVisibility(View.VISIBLE);
    }

    private void showEmpty() {
        mEmptyViewHelper.showEmpty(R.string.error_photo_load_failed);
        mContainer.setVisibility(View.GONE);
    }
}
