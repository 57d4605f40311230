/*
 * Draws a local image file that Universal Image Loader loads in the background, showing a shared
 * transparent placeholder until the bitmap arrives. The constructor starts the load. When it
 * finishes, the listener switches to the new bitmap, takes its size and asks the container view to
 * redraw. Cancelled loads are tried again with growing delays. setBitmap lets a caller set the
 * image and size directly.
 */
package com.galnovan.boxassistant.feedback;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.R;

public class PhotoDrawable extends Drawable {

	/**
	 * Shared by all instances. It is created once, at the size of the first instance that needs
	 * it.
	 */
	private static Bitmap mDefaultBitmap;
	private Bitmap mBitmap;

	private int mAlpha;
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	private int mWidth;
	private int mHeight;
	private SimpleImageLoadingListener mLoadingListener;
	private DisplayImageOptions mOptions;
	/**
	 * Counts cancelled loads; it sets both how many retries happen and how long each waits.
	 */
	private int mCancelledCount;
	private String mUrl;
	private View mContainer;

	public PhotoDrawable() {
	}

	/**
	 * pw and ph are the target decode size, and also the intrinsic size until a bitmap loads.
	 */
	PhotoDrawable(String path, int pw, int ph, View container) {
		mAlpha = 255;
		mUrl = "file:///" + path;
		mWidth = pw;
		mHeight = ph;
		mContainer = container;
		mCancelledCount = 0;

		// Turns off the disk cache, scales down by powers of two toward the target size, applies
		// the EXIF orientation and uses 2-byte RGB_565 pixels. The same default picture is shown
		// while loading, for an empty URI and on failure.
		mOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.default_picture) // resource or drawable
	                .showImageForEmptyUri(R.drawable.default_picture) // resource or drawable
	                .showImageOnFail(R.drawable.default_picture) // resource or drawable
	                .cacheOnDisk(false)
					.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
					.considerExifParams(true) 
	                .bitmapConfig(Bitmap.Config.RGB_565)
	                .build();
		
		mLoadingListener = new SimpleImageLoadingListener() {
			
			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				mBitmap = loadedImage;
				mWidth = mBitmap.getWidth();
				mHeight = mBitmap.getHeight();
				// postInvalidate may be called from any thread; the redraw makes the new bitmap
				// and size take effect.
				mContainer.postInvalidate();
				ALog.i("loading finished :" + imageUri);
				// Dropping the options and listener ends their use once there is a final result.
				mOptions = null;
				mLoadingListener = null;
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				mOptions = null;
				mLoadingListener = null;
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				// Tries at most twice more: after the first cancel it waits 1000 ms, after the
				// second 2000 ms, and after a third it stops.
				mCancelledCount ++;
				if (mCancelledCount < 3) {
					// try again after 1 or 2 second.
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						
						@Override
						public void run() {
							ImageLoader.getInstance().loadImage(mUrl, new ImageSize(mWidth, mHeight),
									mOptions, mLoadingListener);
						}
					}, mCancelledCount * 1000);
				}
			}
		};
		
		ImageLoader.getInstance().loadImage(mUrl, new ImageSize(mWidth, mHeight), mOptions, mLoadingListener);
		
		// until the image arrives, draw a shared transparent placeholder
		if (mBitmap == null) {
			if (mDefaultBitmap == null) {
				synchronized(PhotoDrawable.class) {
					if (mDefaultBitmap == null) {
						// The placeholder is an alpha-only bitmap cleared to fully transparent.
						mDefaultBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ALPHA_8);
						mDefaultBitmap.eraseColor(Color.TRANSPARENT);
					}
				}
			}
			mBitmap = mDefaultBitmap;
		}
	}

	@Override
	public void draw(Canvas canvas) {
		Rect r = getBounds();
		// Stretches the whole bitmap over the drawable's bounds, so the placeholder covers them
		// too.
		canvas.drawBitmap(mBitmap, null, r, mPaint);
	}
	
	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
	}
	
	@Override
	public int getOpacity() {
		// Always reports translucent, which covers both the transparent placeholder and images
		// drawn with a lowered alpha.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
		// Stored separately so that getAlpha can return it.
		mAlpha = alpha;
		mPaint.setAlpha(alpha);
	}
	
	@Override
	public void setFilterBitmap(boolean filter) {
		mPaint.setFilterBitmap(filter);
	}

	@Override
	public int getAlpha() {
		return mAlpha;
	}
	
	@Override
	public int getIntrinsicWidth() {
		return mWidth;
	}

	@Override
	public int getIntrinsicHeight() {
		return mHeight;
	}

	@Override
	public int getMinimumWidth() {
		return mWidth;
	}

	@Override
	public int getMinimumHeight() {
		return mHeight;
	}
	
	/**
	 * Replaces the drawn bitmap and takes its size. Passing null resets the intrinsic size to 0 by
	 * 0.
	 */
	public void setBitmap(Bitmap b) {
		mBitmap = b;
		if (mBitmap!=null) {
			mWidth = mBitmap.getWidth();
			mHeight = mBitmap.getHeight();
		} else {
			mHeight = 0;
			mWidth = 0;
		}
	}
	
	public Bitmap getBitmap() {
		return mBitmap;
	}
}
