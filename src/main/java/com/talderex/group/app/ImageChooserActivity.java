/*
 * Lets the user pick a photo for upload. A loader queries the external media store, newest first,
 * into a grid whose thumbnails an ImageFetcher draws. Tapping a thumbnail, or returning from the
 * camera with request code 101, stores the file path in mPhotoUrl and loads it into the preview.
 * Tapping the send text returns that path as the result and finishes. The camera file URI is kept
 * in saved state, so it survives the activity being recreated while the camera is open.
 */
package com.talderex.group.app;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Images.Media;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.talderex.group.BaseActivity;
import com.talderex.group.R;
import com.talderex.group.adapter.ImageChooserAdapter;
import com.talderex.group.support.image.ImageFetcher;
import com.talderex.group.utils.FileUtils;
import com.talderex.group.utils.UIUtils;

/**
 * Picks a photo from external media or the camera and returns its file path as
 * "com.talderex.group.EXTRA_DATA".
 */
public class ImageChooserActivity extends BaseActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener,
        View.OnClickListener {

    /**
     * The only loader id that onCreateLoader and onLoaderReset handle.
     */
    private static final int LOADER_USER_PHOTOS_EXTERNAL = 1;
    private ImageChooserAdapter mAdapter;

    private static final Uri MEDIA_STORE_CONTENT_URI = Media.EXTERNAL_CONTENT_URI;
    /**
     * DATA is the column onItemClick reads as the photo's file path.
     */
    private static final String[] PHOTOS_PROJECTION = new String[] {

            Media._ID,
            Media.DISPLAY_NAME,
            Media.MINI_THUMB_MAGIC,
            Media.SIZE,
            Media.MIME_TYPE,
            Media.DATA,
            Media.BUCKET_DISPLAY_NAME,
            Media.BUCKET_ID,
    };
    /**
     * Newest first, so setSelection(0) after a load shows the most recent photos.
     */
    private static final String PHOTOS_ORDER_BY = Media.DATE_ADDED + " desc";

    @InjectView( R.id.gridview )
    GridView mGridView;
    @InjectView( R.id.footer )
    ViewGroup mFooter;
    @InjectView( R.id.camera )
    ImageView mCameraIcon;
    @InjectView( R.id.preview )
    ImageView mPreview;
    @InjectView( R.id.text )
    TextView mSendText;

    private ImageFetcher mImageFetcher;
    private Uri mCarmeraUri;
    /**
     * Path of the selected or captured photo. While it is empty, send finishes without setting a
     * result.
     */
    private String mPhotoUrl;

    /**
     * Lets a loader opt out of reloading when the media store changes. The only loader built here
     * passes true, so every change requeries.
     */
    static class MediaImageCursorLoader extends CursorLoader {

        private final boolean mRequeryOnChange;

        public MediaImageCursorLoader( Context context, Uri uri, String[] projection,
                String selection, String[] selectionArgs, String sortOrder, boolean requeryOnChange ) {

            super( context, uri, projection, selection, selectionArgs, sortOrder );
            mRequeryOnChange = requeryOnChange;
        }

        @Override
        public void onContentChanged() {
            if ( mRequeryOnChange ){
                super.onContentChanged( );
            }
        }
    }


    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        if ( savedInstanceState != null ){
            mCarmeraUri = savedInstanceState.getParcelable( "camera_uri" );
        }
        setContentView( R.layout.image_chooser );
        ButterKnife.inject( this );

        initActionBar();

        // The fetcher is given the image_thumb dimension in pixels, with a placeholder drawable
        // shown while an image loads.
        mImageFetcher = ImageFetcher.createDefault( this, getResources()
                .getDimensionPixelSize( R.dimen.image_thumb ) );
        mImageFetcher.setLoadingImage( R.drawable.default_image_day );
        mAdapter = new ImageChooserAdapter( this, mImageFetcher );
        mGridView.setAdapter( mAdapter );

        mGridView.setOnItemClickListener( this );
        // initLoader reuses an existing loader with this id, so a configuration change keeps the
        // loaded cursor instead of querying again.
        getSupportLoaderManager().initLoader( LOADER_USER_PHOTOS_EXTERNAL, null, this );

        mCameraIcon.setOnClickListener( this );
        mSendText.setOnClickListener( this );
    }

    @Override
    protected void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );
        outState.putParcelable( "camera_uri", mCarmeraUri );
    }

    private void initActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        getSupportActionBar().setTitle( R.string.upload_pic );
    }

    @Override
    public Loader<Cursor> onCreateLoader( int id, Bundle args ) {
        // Any id other than the photos loader yields null.
        CursorLoader cursorLoader = null;
        switch ( id ) {
        
            case LOADER_USER_PHOTOS_EXTERNAL:
                cursorLoader = new MediaImageCursorLoader( this, MEDIA_STORE_CONTENT_URI,
                        PHOTOS_PROJECTION, null, null, PHOTOS_ORDER_BY, true );
                break;
            default:

                break;
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished( Loader<Cursor> loader, Cursor data ) {
        // The loader owns the cursor and closes the old one itself, which is why swapCursor is
        // used here.
        mAdapter.swapCursor( data );
        mGridView.setSelection( 0 );
    }

    @Override
    public void onLoaderReset( Loader<Cursor> loader ) {
        switch ( loader.getId() ) {
            case LOADER_USER_PHOTOS_EXTERNAL:
                // Drops the adapter's cursor before the loader closes it.
                mAdapter.swapCursor( null );
                break;
            default:

                break;
        }
    }

    @Override
    public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
        // The item at that position is a Cursor, and its DATA column gives the photo's file path.
        Cursor cursor = (Cursor)parent.getItemAtPosition( position );
        String url = cursor.getString( cursor.getColumnIndex( Media.DATA ) );
        mPhotoUrl = url;
        showPreview(url);
    }

    @Override
    public void onClick( View v ) {
        if ( v.getId() == R.id.camera ){
            // A new target URI is made on each tap and kept in a field, so onActivityResult can
            // find the captured file.
            mCarmeraUri = FileUtils.getCameraMediaUri( this );
            UIUtils.showCameraForResult( this, mCarmeraUri );
        }else if ( v.getId() == R.id.text ){
            // With no selection, no result is set, so the caller receives RESULT_CANCELED.
            if ( !TextUtils.isEmpty( mPhotoUrl ) ){
                Intent data = new Intent();
                data.putExtra( "com.talderex.group.EXTRA_DATA", mPhotoUrl);
                setResult( RESULT_OK, data );
            }
            finish();
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // Results other than RESULT_OK are ignored, leaving any earlier selection in place.
        if ( resultCode == RESULT_OK ){
            switch ( requestCode ) {
                // camera capture request
                case 101:
                    // mCarmeraUri is null when no camera file could be made (FileUtils.getCameraMediaUri).
                    if ( mCarmeraUri != null ){
                        String url = String.valueOf( mCarmeraUri ).substring( 7 );
                        mPhotoUrl = url;
                        showPreview(url);
                    }
                    break;

                default:
                    break;
            }

        }
    }

    private void showPreview(String url){
        // Empty paths are ignored.
        if ( !TextUtils.isEmpty( url ) && mImageFetcher != null ) {
            mImageFetcher.loadImage( url, mPreview );
        }
    }


}
