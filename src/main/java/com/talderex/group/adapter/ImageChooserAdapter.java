/*
 * Shows images from a MediaStore cursor as square tiles in a grid. The adapter starts with no
 * cursor. newView inflates a SquaredImageView that takes the shared layout params, and bindView
 * reads the file path from the DATA column and hands it to ImageFetcher for loading. setItemHeight
 * swaps those params, resizes the fetcher's images and refreshes the list, so tiles match the
 * column width the caller computes. The column count is only stored and returned.
 */
package com.talderex.group.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.talderex.group.R;
import com.talderex.group.support.image.ImageFetcher;
import com.talderex.ui.view.SquaredImageView;

public class ImageChooserAdapter extends CursorAdapter {
	public static final String TAG = ImageChooserAdapter.class.getSimpleName();
	private final Context mContext;
	private ImageFetcher mImageFetcher;
	private LayoutInflater mInflater;
	private int mItemHeight = 0;
	private AbsListView.LayoutParams mImageViewLayoutParams;
	private int mNumColumns = 0;

	@SuppressWarnings("deprecation")
	public ImageChooserAdapter(Context context, ImageFetcher imageFetcher) {
		// No cursor is given here, so the grid stays empty until a cursor is supplied through
		// CursorAdapter's own methods.
		super(context, null, true);
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mImageFetcher = imageFetcher;
		// Starts at MATCH_PARENT in both directions until setItemHeight supplies a fixed height.
		mImageViewLayoutParams = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
	}

	@Override
	public void bindView(View v, Context context, Cursor cursor) {
		final SquaredImageView imageView = (SquaredImageView) v;
		String img_data = cursor.getString(cursor
				.getColumnIndex(MediaStore.Images.Media.DATA));
		// Rows whose DATA value is null are never passed to the fetcher.
		if (img_data != null)
			mImageFetcher.loadImage(img_data, imageView);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final SquaredImageView imageView = (SquaredImageView) mInflater
				.inflate(R.layout.list_item_image_chooser, parent, false);
		imageView.setId(R.id.list_item);
		imageView.setLayoutParams(mImageViewLayoutParams);

		// Check the height matches our calculated column width
		if (imageView.getLayoutParams().height != mItemHeight) {
			imageView.setLayoutParams(mImageViewLayoutParams);
		}
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

		return imageView;
	}

	/**
	 * Sets the item height. Useful for when we know the column width so the
	 * height can be set to match.
	 */
	public void setItemHeight(int height) {
		// Repeating the current height returns early, which avoids a new params object, a fetcher
		// resize and a full list refresh.
		if (height == mItemHeight) {
			return;
		}
		mItemHeight = height;
		// Only views created by newView after this point pick up the new params; bindView does not
		// touch layout params on recycled views.
		mImageViewLayoutParams = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, mItemHeight);
		mImageFetcher.setImageSize(height);
		// Forces the grid to rebind its rows so that images are requested again at the new size.
		notifyDataSetChanged();
	}

	/**
	 * Stored only for callers; nothing in this adapter reads it.
	 */
	public void setNumColumns(int numColumns) {
		mNumColumns = numColumns;
	}

	public int getNumColumns() {
		return mNumColumns;
	}
}
