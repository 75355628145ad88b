package com.talderex.group.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * PhotoView (fitted image, pinch zoom up to setMaxZoom, drag within the image) that reports a
 * single tap and a long press to one listener.
 */
public class TouchImageView extends PhotoView {

	public interface OnGestureDetectorListener {
		void onSingleTapConfirmed();

		void onLongPressed();
	}

	public TouchImageView(Context context) {
		super(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMaxZoom(float maxZoom) {
		setMaximumScale(maxZoom);
	}

	public void setOnGestureDetectorListener(final OnGestureDetectorListener listener) {
		setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
			@Override
			public void onViewTap(View view, float x, float y) {
				listener.onSingleTapConfirmed();
			}
		});
		setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				listener.onLongPressed();
				return true;
			}
		});
	}
}
