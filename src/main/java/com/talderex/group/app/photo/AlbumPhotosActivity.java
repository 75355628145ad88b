/*
 * Shows the photos of one album. onCreate works out the album id from either a view-style intent
 * URI or the extras, and finishes if none is found. Otherwise it injects the views and puts an
 * AlbumPhotosFragment for that id in the container. doGetAlbumData loads the album through
 * TaskController behind a progress view and rebuilds the fragment from the result. The three show
 * helpers switch between progress, content and empty states by pairing EmptyViewHelper with the
 * container's visibility.
 */
package com.talderex.group.app.photo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.actionbarsherlock.app.ActionBar;
import com.talderex.group.BaseActivity;
import com.talderex.group.R;
import com.talderex.group.controller.TaskController;
import com.talderex.group.fragment.photo.AlbumPhotosFragment;
import com.talderex.group.utils.StringUtils;
import com.talderex.group.view.EmptyViewHelper;
import com.talderex.model.photo.Album;

import natalya.os.TaskExecutor;

public class AlbumPhotosActivity extends BaseActivity {
    
    /**
     * The only required input. mAlbum may stay null when the id came from a URI or a string extra.
     */
    private String mAlbumId;
    private Album mAlbum;
    private FragmentManager mFragmentManager;

    @InjectView(R.id.container) ViewGroup mContainer;
    @InjectView(R.id.root) ViewGroup mRoot;
    
    private EmptyViewHelper mEmptyViewHelper;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        
        {
            final Intent intent = getIntent();
            final String action = intent.getAction();
            // For ACTION_VIEW or the "com.talderex.shuo" action, the id is the URI's last path
            // segment; for example, a path ending in /album/123 gives "123". Any other action
            // prefers a parcelled Album and falls back to a plain id extra.
            if (Intent.ACTION_VIEW.equals(action) || 
                    "com.talderex.shuo".equals(action)) {
                final Uri uri = intent.getData();
                if (uri != null) {
                    mAlbumId = uri.getLastPathSegment();
                }
            } else {
                mAlbum = (Album) intent.getParcelableExtra("com.talderex.group.EXTRA_DATA");
                if (mAlbum != null) {
                    mAlbumId = mAlbum.id;
                } else {
                    mAlbumId = intent.getStringExtra("com.talderex.group.EXTRA_ID");
                }
            }
        }

        if (StringUtils.isEmpty(mAlbumId)) {
            finish();
        } else {
            mFragmentManager = getSupportFragmentManager();
            
            setContentView(R.layout.act_album_photos);
            hideProgressIndicator();
            setActionBar();
            // Injection must follow setContentView, since it looks up container and root in the
            // inflated layout. mRoot must be set before EmptyViewHelper is built on it.
            ButterKnife.inject(this);
            
            mEmptyViewHelper = new EmptyViewHelper(mRoot);
            
            showPhotosFragment();
        }
    }

    private void setActionBar() {
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(getString(R.string.page_title_album));
        ab.setIcon(R.drawable.logo);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels requests this activity started with itself as caller, so their callbacks don't
        // touch views after destruction.
        TaskController.getInstance().cancelByCaller(this);
    }
    
    private void doGetAlbumData() {
        TaskExecutor.TaskCallback<Album> callback = new TaskExecutor.SimpleTaskCallback<Album>() {

            @Override
            public void onTaskFailure(Throwable throwable, Bundle data) {
                super.onTaskFailure(throwable, data);
                showEmpty();
            }
            
            @Override
            public void onTaskSuccess(Album result, Bundle data, Object source) {
                super.onTaskSuccess(result, data, source);
                // Takes the id from the returned album and shows the fragment again. A null result
                // changes nothing on screen.
                mAlbum = result;
                if (mAlbum != null) {
                    mAlbumId = mAlbum.id;
                    showPhotosFragment();
                }
            }
        };
        
        TaskController.getInstance().doGetAlbum(mAlbumId, callback, this);
        // Progress is shown once the request is issued; the callback then switches to content or
        // the empty state.
        showProgressBar();
    }

    private void showPhotosFragment() {
        // Hides progress and reveals the container before the fragment is swapped in.
        // mFragmentManager must already be set in onCreate.
        showContent();
        
        final Fragment fragment = AlbumPhotosFragment.newInstance(
                1021, mAlbumId);
        mFragmentManager.beginTransaction()
            .replace(R.id.container, fragment)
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
        mEmptyViewHelper.showEmpty(R.string.empty_text);
        mContainer.setVisibility(View.GONE);
    }
}
