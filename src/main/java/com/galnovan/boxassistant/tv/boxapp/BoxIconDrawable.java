/*
 * Draws a bitmap stretched over its bounds, with bitmap filtering. It reports a fixed intrinsic
 * size given at construction, so a layout keeps room for the icon whether or not the bitmap is set
 * yet. setBitmap swaps the image later and asks the host to redraw.
 */
package com.galnovan.boxassistant.tv.boxapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * A box app's icon drawn at a fixed size; empty while the icon has not arrived (null bitmap).
 */
class BoxIconDrawable extends Drawable {
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Bitmap mBitmap;
	private final int mWidth;
	private final int mHeight;

	BoxIconDrawable(Bitmap bitmap, int width, int height) {
		mBitmap = bitmap;
		mWidth = width;
		mHeight = height;
	}

	@Override
	public void draw(Canvas canvas) {
		if (mBitmap != null) {
			// A null source rect means the whole bitmap is scaled into the bounds.
			canvas.drawBitmap(mBitmap, null, getBounds(), mPaint);
		}
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		// Reported as TRANSLUCENT because the bitmap may have transparent pixels, and nothing at
		// all is drawn while it is null.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public int getIntrinsicWidth() {
		return mWidth;
	}

	@Override
	public int getIntrinsicHeight() {
		return mHeight;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
		// Only a redraw is needed, because the intrinsic size does not depend on the bitmap.
		invalidateSelf();
	}
}
