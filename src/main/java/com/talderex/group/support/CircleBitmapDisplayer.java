/*
 * Wraps each loaded bitmap in a drawable that paints a circle filled through a bitmap shader.
 * onBoundsChange computes and stores the centre, the radius and the shader matrix, and draw only
 * paints the circle from those stored values. The radius starts at zero, so nothing appears until
 * bounds have been set.
 */
package com.talderex.group.support;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * Universal Image Loader displayer that shows the bitmap as a circle: the bitmap is scaled to cover
 * the view's bounds, centred, and clipped to the largest circle that fits them.
 */
public class CircleBitmapDisplayer implements BitmapDisplayer {

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        imageAware.setImageDrawable(new CircleDrawable(bitmap));
    }

    static class CircleDrawable extends Drawable {
        private final Bitmap mBitmap;
        private final BitmapShader mShader;
        private final Paint mPaint;
        private final Matrix mMatrix = new Matrix();
        private float mCenterX;
        private float mCenterY;
        private float mRadius;

        CircleDrawable(Bitmap bitmap) {
            mBitmap = bitmap;
            // CLAMP extends edge pixels instead of tiling, so any area outside the scaled bitmap
            // takes its border colour.
            mShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setShader(mShader);
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            int width = bounds.width();
            int height = bounds.height();
            mCenterX = bounds.left + width / 2f;
            mCenterY = bounds.top + height / 2f;
            // The smaller side sets the radius: bounds of 200 by 100 at 0,0 give a centre at
            // 100,50 and a radius of 50.
            mRadius = Math.min(width, height) / 2f;

            // Centre-crop: scale so the bitmap covers the bounds, then centre it.
            float scale = Math.max((float) width / mBitmap.getWidth(),
                    (float) height / mBitmap.getHeight());
            // Example: a 100 by 50 bitmap in 200 by 200 bounds at 0,0 gets scale max(2, 4) = 4 and
            // becomes 400 by 200, so dx = (200 - 400) / 2 = -100 and dy = 0; the overflow is
            // cropped evenly on both sides.
            float dx = bounds.left + (width - mBitmap.getWidth() * scale) / 2f;
            float dy = bounds.top + (height - mBitmap.getHeight() * scale) / 2f;
            // Scale comes first and the translation is added after it, so the offsets apply in
            // view pixels and are not scaled as well.
            mMatrix.setScale(scale, scale);
            mMatrix.postTranslate(dx, dy);
            mShader.setLocalMatrix(mMatrix);
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.drawCircle(mCenterX, mCenterY, mRadius, mPaint);
        }

        @Override
        public int getIntrinsicWidth() {
            return mBitmap.getWidth();
        }

        @Override
        public int getIntrinsicHeight() {
            return mBitmap.getHeight();
        }

        @Override
        public int getOpacity() {
            // Translucent because the area outside the circle is left unpainted.
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void setAlpha(int alpha) {
            mPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            mPaint.setColorFilter(cf);
        }
    }
}
