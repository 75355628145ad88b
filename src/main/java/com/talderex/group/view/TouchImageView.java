package com.talderex.group.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * ImageView that shows its image fitted and centred, and lets the user zoom it with two fingers
 * (up to the max zoom) and drag it while zoomed. Single taps and long presses go to an
 * OnGestureDetectorListener.
 */
public class TouchImageView extends ImageView {

	public interface OnGestureDetectorListener {
		void onSingleTapConfirmed();

		void onLongPressed();
	}

	private static final float MIN_ZOOM = 1f;

	private Matrix mMatrix = new Matrix();
	private float mMaxZoom = 3f;
	private float mSaveScale = 1f;
	/** Scale and offsets that fit the image in the view at zoom 1. */
	private float mFitScale = 1f;
	private float mFitDx;
	private float mFitDy;
	private float mTransX;
	private float mTransY;
	private int mViewWidth;
	private int mViewHeight;
	private PointF mLast = new PointF();
	private boolean mDragging;

	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;
	private OnGestureDetectorListener mGestureListener;

	public TouchImageView(Context context) {
		super(context);
		initialize(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	private void initialize(Context context) {
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						float factor = detector.getScaleFactor();
						float newScale = mSaveScale * factor;
						if (newScale > mMaxZoom) {
							factor = mMaxZoom / mSaveScale;
						} else if (newScale < MIN_ZOOM) {
							factor = MIN_ZOOM / mSaveScale;
						}
						mSaveScale *= factor;
						// Zoom about the focus point: it stays where it is on screen.
						float fx = detector.getFocusX();
						float fy = detector.getFocusY();
						mTransX = fx - (fx - mTransX) * factor;
						mTransY = fy - (fy - mTransY) * factor;
						applyMatrix();
						return true;
					}
				});
		mGestureDetector = new GestureDetector(context,
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onSingleTapConfirmed(MotionEvent e) {
						if (mGestureListener != null) {
							mGestureListener.onSingleTapConfirmed();
						}
						return true;
					}

					@Override
					public void onLongPress(MotionEvent e) {
						if (mGestureListener != null) {
							mGestureListener.onLongPressed();
						}
					}
				});
		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mScaleDetector.onTouchEvent(event);
				mGestureDetector.onTouchEvent(event);
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					mLast.set(event.getX(), event.getY());
					mDragging = true;
					break;
				case MotionEvent.ACTION_MOVE:
					if (mDragging && !mScaleDetector.isInProgress()
							&& event.getPointerCount() == 1) {
						mTransX += event.getX() - mLast.x;
						mTransY += event.getY() - mLast.y;
						applyMatrix();
					}
					mLast.set(event.getX(), event.getY());
					break;
				case MotionEvent.ACTION_POINTER_UP:
					mDragging = false;
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					mDragging = false;
					break;
				}
				return true;
			}
		});
	}

	public void setMaxZoom(float maxZoom) {
		mMaxZoom = maxZoom;
	}

	public void setOnGestureDetectorListener(OnGestureDetectorListener listener) {
		mGestureListener = listener;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		fitImage();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mViewWidth = w;
		mViewHeight = h;
		fitImage();
	}

	/**
	 * Back to zoom 1 with the whole image fitted in the view and centred.
	 */
	private void fitImage() {
		Drawable drawable = getDrawable();
		if (drawable == null || mViewWidth == 0 || mViewHeight == 0
				|| drawable.getIntrinsicWidth() <= 0
				|| drawable.getIntrinsicHeight() <= 0) {
			return;
		}
		int bmWidth = drawable.getIntrinsicWidth();
		int bmHeight = drawable.getIntrinsicHeight();
		mFitScale = Math.min((float) mViewWidth / bmWidth, (float) mViewHeight
				/ bmHeight);
		mFitDx = (mViewWidth - mFitScale * bmWidth) / 2;
		mFitDy = (mViewHeight - mFitScale * bmHeight) / 2;
		mSaveScale = 1f;
		mTransX = mFitDx;
		mTransY = mFitDy;
		applyMatrix();
	}

	/**
	 * Keeps the zoomed image covering the view where it is larger than the view, and centred
	 * where it is smaller, then sets the matrix.
	 */
	private void applyMatrix() {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			return;
		}
		float scale = mFitScale * mSaveScale;
		float width = drawable.getIntrinsicWidth() * scale;
		float height = drawable.getIntrinsicHeight() * scale;
		if (width <= mViewWidth) {
			mTransX = (mViewWidth - width) / 2;
		} else {
			mTransX = Math.min(0, Math.max(mViewWidth - width, mTransX));
		}
		if (height <= mViewHeight) {
			mTransY = (mViewHeight - height) / 2;
		} else {
			mTransY = Math.min(0, Math.max(mViewHeight - height, mTransY));
		}
		mMatrix.reset();
		mMatrix.postScale(scale, scale);
		mMatrix.postTranslate(mTransX, mTransY);
		setImageMatrix(mMatrix);
	}
}
